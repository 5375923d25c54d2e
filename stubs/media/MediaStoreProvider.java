// Stands in for Android's media provider (authority "media", MediaStore.Audio), which Robolectric
// lacks: audio rows in SQLite and their files. Registered by tests and the start example with
// Robolectric.setupContentProvider, never by the app.
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                        + " _display_name TEXT, mime_type TEXT, is_ringtone INTEGER DEFAULT 0, _size INTEGER DEFAULT 0,"
                        + " duration INTEGER DEFAULT 0, title_key TEXT GENERATED ALWAYS AS (lower(title)) VIRTUAL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The row id of .../audio/media/<id>, or -1 for the whole table. */
    private static long rowId(Uri uri) {
        final String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    /** The rows live on the external volume; the internal one (the system's own sounds) holds none. */
    private static String where(Uri uri, String selection) {
        if (MediaStore.VOLUME_INTERNAL.equals(uri.getPathSegments().get(0)))
            return "0";
        if (rowId(uri) < 0)
            return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    /** The selection's arguments, and the row id last where the uri names one. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (rowId(uri) < 0 || MediaStore.VOLUME_INTERNAL.equals(uri.getPathSegments().get(0)))
            return selectionArgs;
        final int count = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] args = new String[count + 1];
        if (count > 0)
            System.arraycopy(selectionArgs, 0, args, 0, count);
        args[count] = String.valueOf(rowId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query("audio", projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
    }

    /**
     * Like the real provider, a row without _data gets a file under external storage, in its
     * relative_path (Music/ when none) and named by its _display_name.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final ContentValues row = new ContentValues(values);
        final String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        row.remove(MediaStore.MediaColumns.RELATIVE_PATH);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            final File dir = new File(Environment.getExternalStorageDirectory(),
                    relativePath != null ? relativePath : Environment.DIRECTORY_MUSIC);
            dir.mkdirs();
            row.put(MediaStore.MediaColumns.DATA, new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        final long id = helper.getWritableDatabase().insert("audio", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("audio", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("audio", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The row's file, created when opened for writing. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
