package editor;

import android.os.Bundle;

/**
 * The played part of the sound: its start and end times in ms and the pixels they were last
 * drawn at. Inactive until times are set, and again after clear().
 */
public class Selection {
    private double start;
    private double end;
    private double startPixel = -1;
    private double endPixel = -1;
    private boolean active;

    public void setTimes(double start, double end) {
        this.start = start;
        this.end = end;
        this.active = true;
    }

    public void setPixels(double startPixel, double endPixel) {
        this.startPixel = startPixel;
        this.endPixel = endPixel;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    public double getStartPixel() {
        return startPixel;
    }

    public double getEndPixel() {
        return endPixel;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True when the selection is active and lies wholly inside [min, max].
     */
    public boolean isWithin(double min, double max) {
        return active && start >= min && end <= max && start <= end;
    }

    public void clear() {
        start = 0;
        end = 0;
        startPixel = -1;
        endPixel = -1;
        active = false;
    }

    public void saveState(Bundle state) {
        state.putBoolean("selectionActive", active);
        state.putDouble("selectionStart", start);
        state.putDouble("selectionEnd", end);
    }

    public void restoreState(Bundle state) {
        if (state != null && state.getBoolean("selectionActive")) {
            setTimes(state.getDouble("selectionStart"), state.getDouble("selectionEnd"));
        }
    }
}
