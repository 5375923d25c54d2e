/*
 * Holds the metadata and uri string of one audio entry, and passes it between Android components
 * as a Parcelable. Instances come only from the two static factories or from a Parcel, because the
 * no-argument constructor is private. from keeps just a uri, while initialize fills every field.
 * isPersisted tells the two apart by whether ringtoneId was set. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order.
 */
package com.galtalin.ringtone;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Objects;

import app.ringtone.MediaStoreUtils;

@Keep
public class MediaFile implements Parcelable {

    /**
     * Stays null until an id arrives through initialize or a Parcel, and isPersisted tests exactly
     * this.
     */
    private Long ringtoneId;

    private String title;
    private String displayName;
    private String artist;

    private String mimeType;
    /**
     * Defaults to an empty string for instances built by from or the private constructor.
     * initialize and the Parcel constructor overwrite it with whatever value they are given.
     */
    private String uri = "";

    private long size;
    private long duration;

    private MediaFile() {
    }

    /**
     * Returns null, not an empty instance, when MediaStoreUtils.isFileOrContentScheme rejects the
     * uri. Otherwise only uri is set and ringtoneId stays null.
     */
    public static MediaFile from(Uri uri) {
        if (MediaStoreUtils.isFileOrContentScheme(uri)) {
            MediaFile mediaFile = new MediaFile();
            mediaFile.uri = uri.toString();
            return mediaFile;
        }
        return null;
    }

    public static MediaFile initialize(Long ringtoneId, String title, String displayName,
                                       String artist, String mimeType, String uri,
                                       long size, long duration) {
        MediaFile mediaFile = new MediaFile();
        mediaFile.ringtoneId = ringtoneId;
        mediaFile.title = title;
        mediaFile.displayName = displayName;
        mediaFile.artist = artist;
        mediaFile.mimeType = mimeType;
        mediaFile.uri = uri;
        mediaFile.size = size;
        mediaFile.duration = duration;
        return mediaFile;
    }

    /**
     * Compares id, title, display name, mime type and uri, and leaves out artist, size and
     * duration. Two entries that differ only in those three fields are equal, and hashCode hashes
     * the same five fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaFile mediaFile = (MediaFile) o;
        return Objects.equals(ringtoneId, mediaFile.ringtoneId) &&
                Objects.equals(title, mediaFile.title) &&
                Objects.equals(displayName, mediaFile.displayName) &&
                Objects.equals(mimeType, mediaFile.mimeType) &&
                uri.equals(mediaFile.uri);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Long getRingtoneId() {
        return ringtoneId;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ringtoneId, title, displayName, mimeType, uri);
    }

    public boolean isPersisted() {
        return ringtoneId != null;
    }

    @Override
    public String toString() {
        return "MediaFile{" +
                "ringtoneId=" + ringtoneId +
                ", title='" + title + '\'' +
                ", displayName='" + displayName + '\'' +
                ", artist='" + artist + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", uri='" + uri + '\'' +
                ", size=" + size +
                ", duration=" + duration +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A flag byte comes before the id because writeLong cannot encode null: 0 means no id, and
        // 1 means a long follows.
        if (ringtoneId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(ringtoneId);
        }
        dest.writeString(title);
        dest.writeString(displayName);
        dest.writeString(mimeType);
        dest.writeString(uri);
        dest.writeLong(size);
        dest.writeLong(duration);
        // Artist is written last even though it is declared earlier, and the Parcel constructor
        // also reads it last. A new field must be added at the same position on both sides.
        dest.writeString(artist);
    }

    public MediaFile(Parcel in) {
        if (in.readByte() == 0) {
            ringtoneId = null;
        } else {
            ringtoneId = in.readLong();
        }
        title = in.readString();
        displayName = in.readString();
        mimeType = in.readString();
        uri = in.readString();
        size = in.readLong();
        duration = in.readLong();
        artist = in.readString();
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };
}
