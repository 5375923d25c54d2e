package viewport;

import android.widget.OverScroller;

/**
 * The current speed of a running fling, for the edge glow it runs into.
 */
public final class VelocityCurve {
    private VelocityCurve() {
    }

    public static float getCurrentVelocity(OverScroller scroller) {
        return scroller.getCurrVelocity();
    }
}
