package editor;

/**
 * The view a Marker moves on: maps times to x pixels and back and moves, redraws and scrolls for
 * the marker.
 */
public interface ViewportDelegate {
    double timeToX(double time);

    double xToTime(double x, boolean clamp);

    /**
     * Moves the marker to x as far as the track allows; false when its position is unchanged.
     */
    boolean moveMarker(Marker marker, double x);

    void refresh();

    void scrollTo(double dx);

    double getContainerWidth();

    double getTrackWidth();

    double getStartTime();

    double getEndTime();
}
