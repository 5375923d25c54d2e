/*
 * Runs one decode of a MediaFile on a background thread and hands the outcome back through the
 * main-looper handler. Callers configure the task with the setters, then call start. Every outcome
 * clears running, and a success also caches the file and result, on the main thread. The callback
 * is read only when delivery happens, so setCallback must come before any result is posted.
 */
package t5;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galtalin.ringtone.MediaFile;

import audio.SoundFile;
import java.util.function.Consumer;

/**
 * Decodes the media file off the main thread and tells the callback on the main thread. Kept by
 * RetainedTasks: starting it again while it runs only changes who hears the result, and once it
 * has loaded a file, starting it for the same file hands over that result again.
 */
public class WaveformLoadTask {
    private static final String TAG = "WaveformLoadTask";

    /**
     * Wraps the decoded SoundFile, and start replays the cached instance for an equal file.
     */
    public static class Result {
        public final SoundFile audioData;

        public Result(SoundFile audioData) {
            this.audioData = audioData;
        }
    }

    public interface Callback {
        void onResult(Result result);

        void onFailed();

        void onOutOfMemory();
    }

    /**
     * Builds a Callback that forwards each method to its own argument. An argument that is null
     * fails only when its outcome is delivered.
     */
    public static Callback callback(Consumer<Result> onResult, Runnable onFailed, Runnable onOutOfMemory) {
        return new Callback() {
            @Override
            public void onResult(Result result) {
                onResult.accept(result);
            }

            @Override
            public void onFailed() {
                onFailed.run();
            }

            @Override
            public void onOutOfMemory() {
                onOutOfMemory.run();
            }
        };
    }

    /**
     * start and the posted lambdas are the only code that touches running, loadedFile and result,
     * so those fields stay on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaFile mediaFile;
    private long freeAudioLength;
    private long defaultAudioLength;
    /**
     * Read inside each posted lambda, so a callback set while decoding receives that decode's
     * outcome.
     */
    private volatile Callback callback;
    private MediaFile loadedFile;
    private Result result;
    private boolean running;

    public WaveformLoadTask setMediaFile(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
        return this;
    }

    public WaveformLoadTask setFreeAudioLength(long freeAudioLength) {
        this.freeAudioLength = freeAudioLength;
        return this;
    }

    public WaveformLoadTask setDefaultAudioLength(long defaultAudioLength) {
        this.defaultAudioLength = defaultAudioLength;
        return this;
    }

    public WaveformLoadTask setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /** Call on the main thread. */
    public WaveformLoadTask start() {
        if (running) {
            return this;
        }
        // The replay is posted rather than called directly, so the callback always fires after
        // start returns. A null mediaFile skips the cache and goes to a fresh decode.
        if (result != null && mediaFile != null && mediaFile.equals(loadedFile)) {
            final Result loaded = result;
            mainHandler.post(() -> callback.onResult(loaded));
            return this;
        }
        running = true;
        // Captured in a local so that a later setMediaFile cannot change what the thread decodes
        // or what loadedFile records.
        final MediaFile file = mediaFile;
        new Thread(() -> load(file), TAG).start();
        return this;
    }

    private void load(MediaFile file) {
        try {
            final Result loaded = new Result(SoundFile.load(file));
            mainHandler.post(() -> {
                // Cleared on the main thread in all three outcomes, so a start after delivery runs
                // again.
                running = false;
                loadedFile = file;
                result = loaded;
                callback.onResult(loaded);
            });
        } catch (OutOfMemoryError e) {
            mainHandler.post(() -> {
                running = false;
                callback.onOutOfMemory();
            });
        } catch (Exception e) {
            Log.w(TAG, "Can't load " + file, e);
            mainHandler.post(() -> {
                running = false;
                callback.onFailed();
            });
        }
    }
}
