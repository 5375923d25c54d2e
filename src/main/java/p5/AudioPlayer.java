package p5;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;

import com.galtalin.ringtone.MediaFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import audio.SoundFile;

/**
 * Plays a range of a SoundFile's PCM with an AudioTrack on a thread of its own. A range set while
 * playing takes effect at once: playback goes on from the new start.
 */
public class AudioPlayer implements MediaPlayback {
    /** How far the written audio may run ahead of the played position, in ms. */
    private static final long AHEAD_MS = 200;
    private static final long CHUNK_MS = 50;

    private PlayerListener listener;
    private volatile SoundFile audioData;
    private volatile int rangeStartMs;
    private volatile int rangeEndMs;
    private volatile int rangeVersion;
    private volatile boolean playing;
    private Thread thread;

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /** Stops playback; the range is kept until a new one is set. */
    public void setAudioData(SoundFile audioData) {
        stop();
        this.audioData = audioData;
    }

    public void setPlaybackRange(int startMs, int endMs) {
        this.rangeStartMs = startMs;
        this.rangeEndMs = endMs;
        this.rangeVersion++;
    }

    /** Plays the file read whole (a WAV directly, other formats decoded). */
    public void setFile(File file) {
        try {
            setAudioData(SoundFile.load(MediaFile.from(Uri.fromFile(file))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The range in the older editor's frames of getSamplesPerFrame() samples, taken as
     * sampleRate x ms / samplesPerFrame: turned back to ms here. Needs the audio data set first.
     */
    public void setRange(int startFrame, int endFrame) {
        final SoundFile sound = audioData;
        setPlaybackRange((int) ((long) startFrame * sound.getSamplesPerFrame() / sound.getSampleRate()),
                (int) ((long) endFrame * sound.getSamplesPerFrame() / sound.getSampleRate()));
    }

    /** Stops playback; true when it was playing. */
    public boolean pause() {
        final boolean wasPlaying = playing;
        stop();
        return wasPlaying;
    }

    /** Plays the range again from its start, as the editor does after a pause. */
    public void resume() {
        play();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    public void togglePlayback() {
        if (playing) {
            stop();
        } else {
            play();
        }
    }

    /** Does nothing without audio data or while playing. */
    public synchronized void play() {
        if (playing || audioData == null) {
            return;
        }
        playing = true;
        thread = new Thread(this::playRange, "AudioPlayer");
        thread.start();
    }

    /** Waits for the playing thread to end. */
    public void stop() {
        final Thread running;
        synchronized (this) {
            playing = false;
            running = thread;
            thread = null;
        }
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void playRange() {
        final SoundFile sound = audioData;
        final SoundFile.Format format = sound.getFormat();
        final int channels = format.getChannelCount();
        final int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        final int bufferSize = Math.max(AudioTrack.getMinBufferSize(format.getSampleRate(), channelConfig,
                AudioFormat.ENCODING_PCM_16BIT), (int) (format.getSampleRate() * CHUNK_MS / 1000) * channels * 2);
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, format.getSampleRate(), channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        notifyPlaying(true);
        try {
            track.play();
            int version = -1;
            int start = 0;
            int frame = 0;
            int end = 0;
            long startedAt = 0;
            while (playing) {
                if (version != rangeVersion) {
                    version = rangeVersion;
                    start = rangeStartMs;
                    frame = format.frameAt(start);
                    startedAt = now();
                }
                end = format.frameAt(rangeEndMs);
                final long playedMs = start + now() - startedAt;
                final long writtenMs = (long) frame * 1000 / format.getSampleRate();
                if (frame >= end && playedMs >= writtenMs) {
                    break;
                }
                if (frame < end && writtenMs - playedMs < AHEAD_MS) {
                    final int count = Math.min(end - frame, (int) (format.getSampleRate() * CHUNK_MS / 1000));
                    track.write(format.getSamples(), frame * channels, count * channels);
                    frame += count;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (listener != null) {
                    listener.onRangeChanged(this, start, Math.min(playedMs, writtenMs));
                }
            }
            track.stop();
        } finally {
            track.release();
            synchronized (this) {
                if (thread == Thread.currentThread()) {
                    thread = null;
                }
                playing = false;
            }
            notifyPlaying(false);
        }
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }

    private void notifyPlaying(boolean isPlaying) {
        if (listener != null) {
            listener.onPlayingChanged(this, isPlaying);
        }
    }
}
