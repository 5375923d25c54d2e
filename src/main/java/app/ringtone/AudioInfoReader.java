/*
 * Reads basic format facts from an audio file: MIME type, duration in microseconds, channel count
 * and sample rate. A content Uri is opened read-only through RingtoneFileHelper, and its file
 * descriptor is handed to a MediaExtractor. The extractor scans the tracks for the first one whose
 * MIME type starts with "audio/". Each field stays null when the track format lacks its key. The
 * whole result is null when there is no audio track or the source cannot be read.
 */
package app.ringtone;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Objects;

public abstract class AudioInfoReader {

    public static class AudioInfo {
        public final String mimeType;
        public final Long durationUs;
        public final Integer channelCount;
        public final Integer sampleRate;

        public AudioInfo(@Nullable String mimeType, @Nullable Long durationUs,
                         @Nullable Integer channelCount, @Nullable Integer sampleRate) {
            this.mimeType = mimeType;
            this.durationUs = durationUs;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
        }

        @Nullable
        public Integer getChannelCount() {
            return channelCount;
        }

        /**
         * Counts samples across all channels. For example, 44100 Hz, 2 channels and 3000000 µs
         * give 44100 * 2 * 3000000 / 1E6 = 264600. Any missing field gives 0.
         */
        public long getSampleCount() {
            if (sampleRate != null && channelCount != null && durationUs != null)
                return (long)(sampleRate * channelCount * durationUs / 1E6);
            else
                return 0;
        }

        @Nullable
        public String getMimeType() {
            return mimeType;
        }

        @Nullable
        public Integer getSampleRate() {
            return sampleRate;
        }
    }

    @Nullable
    public static AudioInfo readAudioInfo(@NonNull Uri audioFileUri) {
        return (AudioInfo)RingtoneFileHelper.useFileDescriptor(audioFileUri, "r",
                result -> readAudioInfoFromDescriptor(((ParcelFileDescriptor)result).getFileDescriptor()));
    }

    @Nullable
    public static AudioInfo readAudioInfoFromDescriptor(@NonNull FileDescriptor fileDescriptor) {
        final MediaExtractor extractor = new MediaExtractor();
        try {
            // An IOException here or in any later step returns null through the catch. The finally
            // block releases the extractor on every path.
            extractor.setDataSource(fileDescriptor);

            // Locate the first audio track
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final MediaFormat trackFormat = extractor.getTrackFormat(i);
                if (trackFormat.containsKey(MediaFormat.KEY_MIME)) {
                    String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                    if (Objects.requireNonNull(mime).startsWith("audio/")) {
                        format = trackFormat;
                        // Only the first audio track is selected; any later audio tracks are
                        // ignored.
                        extractor.selectTrack(i);
                        break;
                    }
                }
            }

            if (format != null) {
                String mimeType = format.getString(MediaFormat.KEY_MIME);

                Long duration = null;
                if (format.containsKey(MediaFormat.KEY_DURATION))
                    duration = format.getLong(MediaFormat.KEY_DURATION);

                Integer channelCount = null;
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                Integer sampleRate = null;
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                return new AudioInfo(mimeType, duration, channelCount, sampleRate);
            } else {
                return null;
            }
        } catch (IOException ignore) {
            return null;
        } finally {
            extractor.release();
        }
    }

    public static double computeRate(int sampleCount, int sampleRate, int channelCount) {
        // Converts an interleaved sample count to milliseconds. For example, 88200 samples, 2
        // channels and 44100 Hz give 88200 / 2 * 1000 / 44100 = 1000. The 1.0 factor forces double
        // arithmetic so the divisions do not truncate.
        return sampleCount * 1.0 / channelCount * 1000.0 / sampleRate; // duration in milliseconds
    }
}
