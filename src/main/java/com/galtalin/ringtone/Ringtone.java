/*
 * Holds one ringtone's fields as final values that can cross component boundaries through a
 * Parcel. writeToParcel and the Parcel constructor must keep one field order (id, title, display
 * name, file url, size), because a Parcel carries no field names.
 */
package com.galtalin.ringtone;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * A saved ringtone: its media store id, names, the uri of its file and its size in bytes.
 */
@Keep
public class Ringtone implements Parcelable {

    private final long id;
    private final String title;
    private final String displayName;
    private final String fileUrl;
    private final long size;

    public Ringtone(long id, String title, String displayName, String fileUrl, long size) {
        this.id = id;
        this.title = title;
        this.displayName = displayName;
        this.fileUrl = fileUrl;
        this.size = size;
    }

    /**
     * Reads in writeToParcel's order, so adding a field means adding it at the same position in
     * both.
     */
    protected Ringtone(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readLong());
    }

    public String getTitle() {
        return title;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /** The same ringtone with its file's new size. */
    public Ringtone withSize(long size) {
        // All fields are final, so a size change yields a new object and the old one keeps its old
        // size.
        return new Ringtone(id, title, displayName, fileUrl, size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(displayName);
        dest.writeString(fileUrl);
        dest.writeLong(size);
    }

    public static final Creator<Ringtone> CREATOR = new Creator<Ringtone>() {
        @Override
        public Ringtone createFromParcel(Parcel in) {
            return new Ringtone(in);
        }

        @Override
        public Ringtone[] newArray(int size) {
            return new Ringtone[size];
        }
    };
}
