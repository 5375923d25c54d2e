/*
 * Gives short constant names to view resource ids: the selection panel, the waveform, the two
 * markers and their times, and the play, set-ringtone, hint, confirm and zoom controls.
 */
package n5;

import com.galtalin.R;

public final class Ids {
    public static final int selectionPanel = R.id.selectionPanel;
    public static final int waveform = R.id.waveform;
    public static final int startMarker = R.id.startMarker;
    public static final int endMarker = R.id.endMarker;
    public static final int startTime = R.id.startTime;
    public static final int endTime = R.id.endTime;
    public static final int play = R.id.play;
    public static final int setRingtone = R.id.setRingtone;
    public static final int hint = R.id.hint;
    public static final int confirm = R.id.confirm;
    public static final int zoomIn = R.id.zoomIn;
    public static final int zoomOut = R.id.zoomOut;

    private Ids() {
    }
}
