package viewport;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Animates a zoom amount from 0 to the amount given to startZoom over the short animation time.
 * computeZoom is true while a frame has a new amount, including the frame that reaches the end.
 */
public class ZoomAnimator {
    private final Interpolator interpolator = new DecelerateInterpolator();
    private final long durationMillis;
    private boolean finished = true;
    private double currentZoom;
    private double endZoom;
    private long startTime;

    public ZoomAnimator(Context context) {
        durationMillis = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void startZoom(double endZoom) {
        this.startTime = SystemClock.elapsedRealtime();
        this.endZoom = endZoom;
        this.currentZoom = 0;
        this.finished = false;
    }

    public void forceFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean computeZoom() {
        if (finished) {
            return false;
        }
        final long elapsed = SystemClock.elapsedRealtime() - startTime;
        if (elapsed >= durationMillis) {
            finished = true;
            currentZoom = endZoom;
            return true;
        }
        currentZoom = endZoom * interpolator.getInterpolation(elapsed * 1f / durationMillis);
        return true;
    }

    public double getCurrentZoom() {
        return currentZoom;
    }
}
