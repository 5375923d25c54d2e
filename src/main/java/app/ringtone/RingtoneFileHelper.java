package app.ringtone;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import java.util.function.Function;

public abstract class RingtoneFileHelper {

    /**
     * "Song.mp3" gives "Song"; a name with no dot stays as it is.
     */
    @NonNull
    public static String removeExtension(@NonNull String name) {
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * "Song.mp3" gives "mp3"; null when the name has no extension.
     */
    @Nullable
    public static String getExtension(@NonNull String name) {
        final int dot = name.lastIndexOf('.');
        return (dot > 0 && dot < name.length() - 1) ? name.substring(dot + 1) : null;
    }

    /**
     * Opens the uri in the given mode, applies the function to its descriptor and closes it;
     * null when it can't be opened.
     */
    @Nullable
    public static Object useFileDescriptor(@NonNull Uri uri, @NonNull String mode, @NonNull Function function) {
        try (ParcelFileDescriptor descriptor = open(uri, mode)) {
            return function.apply(descriptor);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes the ringtone's file and its media store row.
     */
    public static void deleteRingtone(@NonNull Uri uri) {
        final File file = MediaStoreUtils.resolveFile(uri, true);
        if (file != null)
            file.delete();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            AppContext.get().getContentResolver().delete(uri, null, null);
    }

    private static ParcelFileDescriptor open(Uri uri, String mode) throws Exception {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
        final File file = MediaStoreUtils.resolveFile(uri, false);
        if (file != null)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        return AppContext.get().getContentResolver().openFileDescriptor(uri, mode);
    }
}
