package com.galtalin.audio;

import android.app.Activity;
import android.net.Uri;

import com.galtalin.ringtone.MediaFile;

import app.ringtone.MediaStoreUtils;
import audio.SoundFile;
import t5.WaveformLoadTask;

/**
 * Reads the file at a uri (or a plain path) into a SoundFile off the main thread, through the
 * editor's WaveformLoadTask, and tells the listener on the main thread unless cancelled.
 */
public class AudioLoader {
    public interface LoadListener {
        void onLoaded(SoundFile data);

        void onError();

        void onOutOfMemory();
    }

    private final WaveformLoadTask task;
    private LoadListener listener;
    private boolean cancelled;

    public AudioLoader(Activity activity, Uri uri, LoadListener listener) {
        this.listener = listener;
        this.task = new WaveformLoadTask()
                .setMediaFile(MediaFile.from(MediaStoreUtils.parseMediaUri(uri.toString())))
                .setCallback(WaveformLoadTask.callback(
                        result -> {
                            if (listening()) {
                                this.listener.onLoaded(result.audioData);
                            }
                        },
                        () -> {
                            if (listening()) {
                                this.listener.onError();
                            }
                        },
                        () -> {
                            if (listening()) {
                                this.listener.onOutOfMemory();
                            }
                        }));
    }

    private boolean listening() {
        return !cancelled && listener != null;
    }

    public void start() {
        task.start();
    }

    /** The load runs to its end, but the listener no longer hears of it. */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }

    public void release() {
        listener = null;
    }
}
