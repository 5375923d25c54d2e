package viewport;

import android.view.ScaleGestureDetector;

/**
 * The horizontal and vertical distance between the fingers of a pinch.
 */
public final class ScaleSpanMeasure {
    private ScaleSpanMeasure() {
    }

    public static float getCurrentSpanX(ScaleGestureDetector detector) {
        return detector.getCurrentSpanX();
    }

    public static float getCurrentSpanY(ScaleGestureDetector detector) {
        return detector.getCurrentSpanY();
    }
}
