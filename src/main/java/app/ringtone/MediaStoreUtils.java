package app.ringtone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtalin.ringtone.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and updates audio rows of Android's media store.
 */
public abstract class MediaStoreUtils {

    private static final String[] AUDIO_COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION};

    public static Uri getAudioContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * The audio files that match the selection (all of them for null), in title order.
     */
    @NonNull
    public static List<MediaFile> queryAudioFiles(@Nullable String selection) {
        final List<MediaFile> files = new ArrayList<>();
        try (Cursor cursor = resolver().query(getAudioContentUri(), AUDIO_COLUMNS, selection, null,
                MediaStore.Audio.Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                files.add(MediaFile.initialize(id, cursor.getString(1), cursor.getString(2), null,
                        cursor.getString(3), getAudioContentUri().buildUpon().appendPath(String.valueOf(id)).toString(),
                        cursor.getLong(4), cursor.getLong(5)));
            }
        }
        return files;
    }

    /**
     * The file behind a file: or media store uri; with mustExist, null unless the file exists.
     */
    @Nullable
    public static File resolveFile(@NonNull Uri uri, boolean mustExist) {
        File file = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            file = new File(uri.getPath());
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = resolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    file = new File(cursor.getString(0));
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        return (file != null && mustExist && !file.exists()) ? null : file;
    }

    public static int updateTitleAndName(@NonNull Uri uri, String title, String name) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        return resolver().update(uri, values, null, null);
    }

    /**
     * A uri string as it is, or a plain path as a file: uri.
     */
    @Nullable
    public static Uri parseMediaUri(@Nullable String fileUrl) {
        if (fileUrl == null)
            return null;
        final Uri uri = Uri.parse(fileUrl);
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(fileUrl));
    }

    /**
     * The display name when a row under contentUri has it, else null.
     */
    @Nullable
    public static String queryDisplayName(@NonNull Uri contentUri, @NonNull String name) {
        return queryValue(contentUri, MediaStore.MediaColumns.DISPLAY_NAME, name);
    }

    /**
     * The value when a row under contentUri has it in this column, else null.
     */
    @Nullable
    public static String queryValue(@NonNull Uri contentUri, @NonNull String column, @NonNull String value) {
        try (Cursor cursor = resolver().query(contentUri, new String[]{column}, column + " = ?", new String[]{value}, null)) {
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
        }
    }

    public static boolean isFileOrContentScheme(@Nullable Uri uri) {
        return uri != null && (ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()));
    }

    private static ContentResolver resolver() {
        return AppContext.get().getContentResolver();
    }
}
