package media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.galtalin.ringtone.MediaFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import audio.SoundFile;

/** Test helper: registers the media provider stand-in and adds audio files to it. */
public final class MediaStoreRows {
    private MediaStoreRows() {
    }

    public static void register() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds a row for the file and returns it as the app reads it. */
    public static MediaFile add(File file, String title, String mimeType, long durationMs) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.DURATION, durationMs);
        final Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return MediaFile.initialize(ContentUris.parseId(uri), title, file.getName(), null, mimeType, uri.toString(),
                file.length(), durationMs);
    }

    /** A 16-bit WAV, each channel alike: a sine of the given frequency, its amplitude rising linearly to full scale. */
    public static File writeSine(File file, int sampleRate, int channels, double seconds, double frequency) throws IOException {
        final short[] samples = new short[(int) (sampleRate * seconds) * channels];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (32767 * (i + 1.0) / samples.length * Math.sin(2 * Math.PI * frequency * (i / channels) / sampleRate));
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            new SoundFile(null, "audio/wav", sampleRate, channels, samples).writeWav(out, 0, seconds * 1000);
        }
        return file;
    }
}
