package com.galtalin.audio;

import android.util.Log;

import com.galtalin.MainActivity;
import com.galtalin.ringtone.Ringtone;
import com.galtalin.view.dialogs.RingtoneSavedDialog;

import java.io.File;
import java.io.IOException;

import app.ringtone.AsyncTaskRunner;
import app.ringtone.RingtoneFileHelper;
import audio.SoundFile;
import t5.RingtoneSaveTask;

/**
 * The older editor's save: writes the range of the sound as a WAV ringtone off the main thread,
 * with RingtoneSaveTask's writer (over the ringtone's file when there is one, else as a new
 * ringtone named after the title, or the file when there is no title), then asks through
 * RingtoneSavedDialog whether to open it.
 */
public class RingtoneExporter {
    private static final String TAG = "RingtoneExporter";

    private MainActivity activity;
    private Ringtone ringtone;
    private SoundFile model;
    private File file;
    private String title;
    private double start;
    private double end;
    private boolean cancelled;

    public RingtoneExporter setActivity(MainActivity activity) {
        this.activity = activity;
        return this;
    }

    public RingtoneExporter setRingtone(Ringtone ringtone) {
        this.ringtone = ringtone;
        return this;
    }

    public RingtoneExporter setModel(SoundFile model) {
        this.model = model;
        return this;
    }

    public RingtoneExporter setFile(File file) {
        this.file = file;
        return this;
    }

    public RingtoneExporter setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Marker times in ms. */
    public RingtoneExporter setRange(double start, double end) {
        this.start = start;
        this.end = end;
        return this;
    }

    public void start() {
        final Ringtone existing = ringtone;
        final SoundFile sound = model;
        final String name = title != null ? title : RingtoneFileHelper.removeExtension(file.getName());
        final double from = start;
        final double to = end;
        AsyncTaskRunner.executeOnCachedPool(() -> {
            try {
                return existing != null ? RingtoneSaveTask.update(existing, sound, from, to)
                        : RingtoneSaveTask.create(name, sound, from, to);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Can't save the ringtone", e);
                return null;
            }
        }, saved -> {
            if (saved != null && !cancelled && activity != null) {
                RingtoneSavedDialog.showSavedDialog(((Ringtone) saved).getFileUrl(), activity);
            }
        });
    }

    /** The save runs to its end, but its dialog is not shown. */
    public void cancel() {
        cancelled = true;
    }

    public void release() {
        activity = null;
    }
}
