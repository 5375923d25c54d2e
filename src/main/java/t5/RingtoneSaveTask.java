/*
 * The setters gather the ringtone, the sound, the media file and the range. start() copies them
 * into locals before handing the work to the cached pool, so later setter calls do not affect a
 * save in flight. The background step either rewrites an existing ringtone's file or inserts a new
 * media store row. Both paths go through write(), which streams the WAV and then records its size
 * and duration. Errors are logged and become a null result, and a null result delivers nothing to
 * the activity.
 */
package t5;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.galtalin.ringtone.MediaFile;
import com.galtalin.ringtone.Ringtone;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import app.ringtone.AppContext;
import app.ringtone.AsyncTaskRunner;
import app.ringtone.MediaStoreUtils;
import app.ringtone.RetainedTasks;
import app.ringtone.RingtoneFileHelper;
import app.ringtone.RingtoneNaming;
import audio.SoundFile;
import editor.RingtoneEditorFragment;

/**
 * Writes the range of the sound as a 16-bit PCM WAV ringtone into the media store, off the main
 * thread: over the given ringtone's file when there is one, else as a new ringtone named after the
 * media file. Then tells the activity (RingtoneActionListener), through RetainedTasks so that a
 * rotation in between does not lose it.
 */
public class RingtoneSaveTask implements RetainedTasks.Hosted {
    private static final String TAG = "RingtoneSaveTask";

    /**
     * Set through setHost; the completion callback passes its result to host.deliver.
     */
    private RetainedTasks host;
    private Ringtone ringtone;
    private SoundFile audioData;
    private MediaFile mediaFile;
    private double startMs;
    private double endMs;
    /**
     * Blocks a second save while one runs; it is set in start() and cleared when the background
     * work completes.
     */
    private boolean running;

    @Override
    public void setHost(RetainedTasks host) {
        this.host = host;
    }

    public RingtoneSaveTask setRingtone(Ringtone ringtone) {
        this.ringtone = ringtone;
        return this;
    }

    public RingtoneSaveTask setAudioData(SoundFile audioData) {
        this.audioData = audioData;
        return this;
    }

    public RingtoneSaveTask setMediaFile(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
        return this;
    }

    public RingtoneSaveTask setRange(double startMs, double endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
        return this;
    }

    /** Call on the main thread; does nothing while a save runs. */
    public RingtoneSaveTask start() {
        if (running) {
            return this;
        }
        running = true;
        // The background work reads only these copies, so changing the fields afterwards cannot
        // alter this save.
        final Ringtone existing = ringtone;
        final SoundFile sound = audioData;
        final String title = mediaFile != null ? mediaFile.getTitle() : null;
        final double start = startMs;
        final double end = endMs;
        AsyncTaskRunner.executeOnCachedPool(() -> {
            try {
                // An existing ringtone is overwritten in place; otherwise a new one is created
                // from the media file's title, which is null when no media file was set.
                return existing != null ? update(existing, sound, start, end) : create(title, sound, start, end);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Can't save the ringtone", e);
                return null;
            }
        }, saved -> {
            // The flag is cleared before delivery, even after a failure, so that start() can run
            // again.
            running = false;
            final Ringtone result = (Ringtone) saved;
            if (result != null) {
                host.deliver((FragmentActivity activity) -> {
                    // The hosting activity must implement RingtoneActionListener, or this cast
                    // throws ClassCastException.
                    final RingtoneEditorFragment.RingtoneActionListener listener =
                            (RingtoneEditorFragment.RingtoneActionListener) activity;
                    if (existing != null) {
                        listener.onRingtoneUpdated(result, start, end);
                    } else {
                        listener.onRingtoneCreated(result, start, end);
                    }
                });
            }
        });
        return this;
    }

    /** A new ringtone named after the title; also the older editor's RingtoneExporter saves with it. */
    public static Ringtone create(String title, SoundFile sound, double start, double end) throws IOException {
        final ContentResolver resolver = AppContext.get().getContentResolver();
        // The name gets a wav extension and is made unique; the name without its extension becomes
        // the title.
        final String name = RingtoneNaming.makeUniqueFileName(title, "wav");
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, RingtoneFileHelper.removeExtension(name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
        // From Android 10 onward, the store places the file by relative path. Earlier versions
        // need an absolute DATA path in the public Ringtones directory, which is created if it is
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        // The row is inserted before any audio exists; write() then fills its file through the
        // returned uri.
        final Uri uri = resolver.insert(MediaStoreUtils.getAudioContentUri(), values);
        final long size = write(resolver, uri, "w", sound, start, end);
        // The id is parsed from the last path segment of the inserted row's uri.
        return new Ringtone(ContentUris.parseId(uri), RingtoneFileHelper.removeExtension(name), name, uri.toString(), size);
    }

    /** Writes over the ringtone's file; the ringtone with the size written. */
    public static Ringtone update(Ringtone ringtone, SoundFile sound, double start, double end) throws IOException {
        // Mode wt truncates the old file, so a shorter range leaves none of the old bytes behind.
        return ringtone.withSize(write(AppContext.get().getContentResolver(), RingtoneNaming.getRingtoneUri(ringtone), "wt",
                sound, start, end));
    }

    /** Writes the WAV and, for a media store row, its size and duration. */
    private static long write(ContentResolver resolver, Uri uri, String mode, SoundFile sound, double start, double end)
            throws IOException {
        final long size;
        // The try block closes the stream, so the row is updated only after the whole WAV is
        // written and closed.
        try (OutputStream out = resolver.openOutputStream(uri, mode)) {
            size = sound.writeWav(out, start, end);
        }
        // A uri with any other scheme, such as file, gets the WAV but no column update.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.SIZE, size);
            // The duration is truncated to whole ms. For example, a start of 1000.4 and an end of
            // 6000.9 give 5000.
            values.put(MediaStore.Audio.AudioColumns.DURATION, (long) (end - start));
            resolver.update(uri, values, null, null);
        }
        return size;
    }
}
