package p5;

/**
 * Something that plays a range of a sound; PlayerListener hears from it.
 */
public interface MediaPlayback {
    boolean isPlaying();
}
