/*
 * Gives the play and pause icon resource ids short constant names.
 */
package n5;

import com.galtalin.R;

public final class Drawables {
    public static final int icPlay = R.drawable.ic_play;
    public static final int icPause = R.drawable.ic_pause;

    private Drawables() {
    }
}
