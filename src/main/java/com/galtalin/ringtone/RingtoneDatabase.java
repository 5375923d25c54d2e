package com.galtalin.ringtone;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.ringtone.AppContext;
import app.ringtone.MediaStoreUtils;

/**
 * The older version's ringtone store: the ringtones are the media store's audio rows.
 */
public class RingtoneDatabase {
    private final RingtoneDao ringtoneDao = new RingtoneDao();

    public RingtoneDao getRingtoneDao() {
        return ringtoneDao;
    }

    public static class RingtoneDao {
        /** The audio row with this id as a Ringtone, or null when there is none. */
        public Ringtone findById(long id) {
            final Uri uri = ContentUris.withAppendedId(MediaStoreUtils.getAudioContentUri(), id);
            try (Cursor cursor = AppContext.get().getContentResolver().query(uri, new String[]{
                    MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE},
                    null, null, null)) {
                return cursor != null && cursor.moveToFirst()
                        ? new Ringtone(id, cursor.getString(0), cursor.getString(1), uri.toString(), cursor.getLong(2))
                        : null;
            }
        }
    }
}
