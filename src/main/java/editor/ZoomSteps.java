package editor;

/**
 * The zoom levels of the waveform, as seconds per tick in ascending order. A smaller number of
 * seconds per tick is a higher zoom: ceilStep goes one level up (zooms in), floorStep one level
 * down (zooms out). Values within a millionth of a step count as that step, so widths that went
 * through viewport arithmetic still match.
 */
public final class ZoomSteps {
    private static final double[] STEPS = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1200, 1800, 3600};
    private static final double TOLERANCE = 1E-6;

    private ZoomSteps() {
    }

    public static boolean isStep(double scale) {
        for (double step : STEPS) {
            if (same(step, scale)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next higher zoom level: the largest step below scale, or 0 when there is none.
     */
    public static double ceilStep(double scale) {
        for (int i = STEPS.length - 1; i >= 0; i--) {
            if (STEPS[i] < scale && !same(STEPS[i], scale)) {
                return STEPS[i];
            }
        }
        return 0;
    }

    /**
     * The next lower zoom level: the smallest step above scale, or 0 when there is none.
     */
    public static double floorStep(double scale) {
        for (double step : STEPS) {
            if (step > scale && !same(step, scale)) {
                return step;
            }
        }
        return 0;
    }

    /**
     * The step between from and to (both included) closest to to, or -1 when none lies there.
     * findStep(x, x) is x itself when x is a step.
     */
    public static double findStep(double from, double to) {
        final double min = Math.min(from, to);
        final double max = Math.max(from, to);
        double found = -1;
        for (double step : STEPS) {
            if ((step >= min || same(step, min)) && (step <= max || same(step, max))
                    && (found == -1 || Math.abs(step - to) < Math.abs(found - to))) {
                found = step;
            }
        }
        return found;
    }

    private static boolean same(double step, double scale) {
        return Math.abs(step - scale) <= step * TOLERANCE;
    }
}
