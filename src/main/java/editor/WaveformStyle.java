package editor;

import com.galtalin.view.waveform.WaveformPainter;

import app.ringtone.UiUtils;

/**
 * Sizes and y positions of the waveform's parts. The view is split into a top band with the time
 * ticks and their labels (down to getMajorPaint()), the waveform area and a bottom band where the
 * markers' handles sit (from getMinorPaint()). setHeight recomputes them for a new view height.
 */
public class WaveformStyle {
    private final float padding = UiUtils.dpToPx(16.0F);
    private final float tickSpacing = UiUtils.dpToPx(80.0F);
    private float majorY;
    private float minorY;
    private float labelY;
    private float tickTop;
    private float centerY;
    private float halfHeight;
    private float waveHeight;
    private float waveformOffset;

    public float getPadding() {
        return padding;
    }

    public float getTickSpacing() {
        return tickSpacing;
    }

    /** Bottom of the tick band. */
    public float getMajorPaint() {
        return majorY;
    }

    /** Top of the markers' band. */
    public float getMinorPaint() {
        return minorY;
    }

    /** Baseline of the tick labels. */
    public float getLabelPaint() {
        return labelY;
    }

    public float getTickTop() {
        return tickTop;
    }

    public float getTickBottom() {
        return majorY;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getHalfHeight() {
        return halfHeight;
    }

    public float getWaveHeight() {
        return waveHeight;
    }

    public float getWaveformOffset() {
        return waveformOffset;
    }

    /**
     * The marker labels take one text line under the tick band, so the waveform is moved down by
     * half of it (waveformOffset) and loses that line from its height.
     */
    public void setHeight(int height, WaveformPainter painter) {
        final float textHeight = painter.getTextHeight();
        majorY = textHeight + UiUtils.dpToPx(8.0F);
        minorY = Math.max(majorY, height - UiUtils.dpToPx(24.0F));
        labelY = majorY - UiUtils.dpToPx(4.0F);
        tickTop = majorY - UiUtils.dpToPx(6.0F);
        centerY = (majorY + minorY) / 2;
        halfHeight = Math.max(0, (minorY - majorY - textHeight) / 2);
        waveformOffset = textHeight / 2;
        waveHeight = Math.max(0, 2 * halfHeight - UiUtils.dpToPx(4.0F));
        painter.setBands(majorY, minorY);
    }
}
