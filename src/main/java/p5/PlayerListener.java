package p5;

/**
 * Told by a player from its playing thread: when it starts or stops, and where it is while it plays.
 */
public interface PlayerListener {
    void onPlayingChanged(MediaPlayback mediaPlayer, boolean playing);

    /** start is where the played range began, end the position reached, both in ms. */
    void onRangeChanged(MediaPlayback mediaPlayer, double start, double end);
}
