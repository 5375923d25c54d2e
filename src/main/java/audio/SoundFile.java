/*
 * Loads an audio media file fully into memory as 16-bit PCM and serves it to the editor. load
 * resolves the media uri to a file on disk and tries readWav first. Anything that is not a plain
 * 16-bit PCM WAV falls back to decode. The samples, their rate and channel count sit in one
 * Format, which converts times to frame indexes and computes waveform peaks for drawing. writeWav
 * copies a range of those samples out as a new WAV file.
 */
package audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.galtalin.ringtone.MediaFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import app.ringtone.AudioInfoReader;
import app.ringtone.MediaStoreUtils;

/**
 * A media file decoded to 16-bit PCM: interleaved samples, their rate and channel count. A plain
 * PCM WAV is read directly; other formats go through MediaExtractor and MediaCodec.
 */
public class SoundFile {
    /** Samples per frame of the older editor's frame-based positions. */
    public static final int SAMPLES_PER_FRAME = 1024;

    private final MediaFile ringtone;
    private final String mimeType;
    private final Format format;

    public SoundFile(MediaFile ringtone, String mimeType, int sampleRate, int channelCount, short[] samples) {
        this.ringtone = ringtone;
        this.mimeType = mimeType;
        this.format = new Format(sampleRate, channelCount, samples);
    }

    /**
     * Reads the media file; throws when it can't be found or holds no audio that can be decoded.
     */
    @NonNull
    public static SoundFile load(@NonNull MediaFile mediaFile) throws IOException {
        // With mustExist, resolveFile gives null for a missing file, so a missing file and a uri
        // with no file path both end in FileNotFoundException.
        final File file = MediaStoreUtils.resolveFile(Uri.parse(mediaFile.getUri()), true);
        if (file == null) {
            throw new FileNotFoundException(mediaFile.getUri());
        }
        // readWav returns null for anything it cannot handle, which sends the file to the codec
        // path instead.
        final SoundFile wav = readWav(mediaFile, file);
        return wav != null ? wav : decode(mediaFile, file);
    }

    /** A 16-bit PCM WAV file, or null when the file is something else. */
    private static SoundFile readWav(MediaFile mediaFile, File file) throws IOException {
        final byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            final byte[] head = new byte[12];
            // A WAV starts with "RIFF", a 4-byte size, then "WAVE"; a short read or other tags
            // mean this is not a WAV.
            if (in.read(head) != 12 || !"RIFF".equals(new String(head, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                return null;
            }
            // The whole file is read into one array sized by its length, with the 12 header bytes
            // already read copied in front.
            bytes = new byte[(int) file.length()];
            System.arraycopy(head, 0, bytes, 0, 12);
            int read = 12;
            // read may return fewer bytes than asked, so this loops until the array is full or the
            // stream ends.
            for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0; ) {
                read += n;
            }
        }
        // RIFF fields are little-endian, and chunks start right after the 12-byte header.
        final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(12);
        int channels = 0;
        int sampleRate = 0;
        // Each chunk is a 4-byte id and a 4-byte size followed by its body; the loop stops once
        // fewer than 8 bytes remain for a chunk header.
        while (buffer.remaining() >= 8) {
            final String id = new String(bytes, buffer.position(), 4, "US-ASCII");
            buffer.position(buffer.position() + 4);
            final int size = buffer.getInt();
            final int start = buffer.position();
            if ("fmt ".equals(id)) {
                // The fmt body holds the format tag, channels and sample rate, then 6 bytes of
                // byte rate and block align (skipped), then bits per sample.
                final int audioFormat = buffer.getShort() & 0xFFFF;
                channels = buffer.getShort();
                sampleRate = buffer.getInt();
                buffer.position(buffer.position() + 6);
                final int bits = buffer.getShort();
                // Only uncompressed PCM (tag 1) at 16 bits with at least one channel is read here;
                // anything else goes to the decoder.
                if (audioFormat != 1 || bits != 16 || channels < 1) {
                    return null;
                }
            } else if ("data".equals(id) && sampleRate > 0) {
                // The declared size is capped by the bytes left in the file, then halved since
                // each sample is 2 bytes: size 10 with 8 bytes left gives 4 samples.
                final int length = Math.min(size, buffer.remaining()) / 2;
                // Cut down to whole frames: 5 samples in stereo keep 4.
                final short[] samples = new short[length - length % channels];
                // The short view starts at the current position, the data chunk's body, and keeps
                // the buffer's little-endian order.
                buffer.asShortBuffer().get(samples);
                return new SoundFile(mediaFile, "audio/wav", sampleRate, channels, samples);
            }
            // Chunk bodies are padded to even length, so an odd size skips one extra byte; the min
            // stops at the end of the buffer.
            buffer.position(Math.min(buffer.limit(), start + size + (size & 1)));
        }
        return null;
    }

    private static SoundFile decode(MediaFile mediaFile, File file) throws IOException {
        // MediaExtractor splits the file into encoded samples, and MediaCodec turns them into PCM.
        final MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(file.getPath());
            MediaFormat format = null;
            // Takes the first track whose mime starts with audio/ and selects it, so
            // readSampleData reads only that track.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                final String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + file);
            }
            final String mime = format.getString(MediaFormat.KEY_MIME);
            // These are the container's values; the decoder may replace them when it reports
            // INFO_OUTPUT_FORMAT_CHANGED.
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Input feeding and output draining share one loop. Each dequeue waits up to 10000
            // microseconds, and a negative index just means nothing is ready yet, so the loop
            // tries again.
            while (!outputDone) {
                if (!inputDone) {
                    final int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        final int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged end-of-stream tells the codec to flush.
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The sample goes in with its presentation time, then advance moves
                            // the extractor to the next sample.
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                final int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    sampleRate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    final ByteBuffer data = codec.getOutputBuffer(out);
                    // Copies only the slice from info.offset of info.size bytes, which holds the
                    // valid PCM, before the buffer goes back to the codec.
                    final byte[] chunk = new byte[info.size];
                    data.position(info.offset);
                    data.get(chunk);
                    pcm.write(chunk, 0, chunk.length);
                    codec.releaseOutputBuffer(out, false);
                    // Output ends only when the codec passes the end-of-stream flag back, after
                    // all queued input has been decoded.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // Decoder output is taken as 16-bit samples in native byte order; an odd trailing byte
            // is dropped by the division.
            final short[] samples = new short[pcm.size() / 2];
            ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
            // Trimmed to whole frames, as the WAV path does.
            return new SoundFile(mediaFile, mime, sampleRate, channels,
                    Arrays.copyOf(samples, samples.length - samples.length % channels));
        } catch (RuntimeException e) {
            // Codec and extractor failures come as runtime exceptions; they are reported as
            // IOException like the other load failures.
            throw new IOException("Can't decode " + file, e);
        } finally {
            // Both are native resources and are released on every path, including the throw when
            // there is no audio track.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    public int getSampleRate() {
        return format.sampleRate;
    }

    public long getDurationMs() {
        // Frames times 1000 over the rate: 44100 frames at 44100 Hz give 1000 ms. Integer division
        // rounds down.
        return format.getFrameCount() * 1000L / format.sampleRate;
    }

    /** The media file this sound was read from. */
    public MediaFile getRingtone() {
        return ringtone;
    }

    public Format getFormat() {
        return format;
    }

    public AudioInfoReader.AudioInfo getInfo() {
        // The duration goes in as milliseconds times 1000, a count of microseconds.
        return new AudioInfoReader.AudioInfo(mimeType, getDurationMs() * 1000, format.channelCount, format.sampleRate);
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    /**
     * Writes the frames from startMs to endMs as a 16-bit PCM WAV file; returns the bytes written.
     */
    public long writeWav(OutputStream out, double startMs, double endMs) throws IOException {
        // Times become frame indexes clamped to the sound; to is raised to at least from, so an
        // end before the start writes an empty data chunk.
        final int from = format.frameAt(startMs);
        final int to = Math.max(from, format.frameAt(endMs));
        // Two bytes per sample per channel: 1000 stereo frames give 4000 bytes.
        final int dataSize = (to - from) * format.channelCount * 2;
        final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 header bytes that follow
        // plus the data.
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataSize).put("WAVE".getBytes("US-ASCII"));
        // A 16-byte fmt chunk: PCM tag 1, channels, rate, byte rate (rate times channels times 2),
        // block align (channels times 2) and 16 bits.
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) format.channelCount)
                .putInt(format.sampleRate).putInt(format.sampleRate * format.channelCount * 2)
                .putShort((short) (format.channelCount * 2)).putShort((short) 16);
        header.put("data".getBytes("US-ASCII")).putInt(dataSize);
        out.write(header.array());
        final ByteBuffer data = ByteBuffer.allocate(dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // Frame indexes become sample indexes by multiplying by channelCount; the short view
        // writes them little-endian into the array.
        data.asShortBuffer().put(format.samples, from * format.channelCount, (to - from) * format.channelCount);
        out.write(data.array());
        return 44L + dataSize;
    }

    /**
     * The PCM data: interleaved 16-bit samples of channelCount channels at sampleRate.
     */
    public static class Format {
        private final int sampleRate;
        private final int channelCount;
        private final short[] samples;

        Format(int sampleRate, int channelCount, short[] samples) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.samples = samples;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public short[] getSamples() {
            return samples;
        }

        public int getFrameCount() {
            // A frame holds one sample per channel; integer division ignores a partial frame.
            return samples.length / channelCount;
        }

        /** The frame at a time in ms, kept inside the sound. */
        public int frameAt(double ms) {
            // ms times rate over 1000, rounded, then clamped to 0..frameCount, so the end of the
            // sound is a valid result: 500 ms at 8000 Hz gives frame 4000.
            return (int) Math.max(0, Math.min(getFrameCount(), Math.round(ms * sampleRate / 1000d)));
        }

        /**
         * For each of the first width view columns, the highest (top) and lowest (bottom) sample
         * of the frames that column covers, scaled so full scale is halfHeight. The whole sound
         * spans trackWidth pixels, and column 0 is at trackOffset on it; columns past the sound
         * get 0.
         */
        public void computePeaks(short[] top, short[] bottom, int width, float halfHeight,
                                 double trackWidth, double trackOffset) {
            final int frames = getFrameCount();
            for (int i = 0; i < width && i < top.length && i < bottom.length; i++) {
                // Column i covers track pixels trackOffset+i to trackOffset+i+1, mapped in
                // proportion to frames: 1000 frames over trackWidth 100 put column 0 at offset 0
                // on frames 0 to 10. A non-positive trackWidth yields -1, so every column is
                // blank.
                final int from = trackWidth > 0 ? (int) Math.floor((trackOffset + i) / trackWidth * frames) : -1;
                if (from < 0 || from >= frames) {
                    top[i] = 0;
                    bottom[i] = 0;
                    continue;
                }
                // At least one frame per column, so when zoomed past one frame per pixel each
                // column still shows the frame under it; capped at the end of the sound.
                final int to = Math.max(from + 1,
                        Math.min(frames, (int) Math.floor((trackOffset + i + 1) / trackWidth * frames)));
                // Starting from the opposite extremes makes the first sample replace both.
                int max = Short.MIN_VALUE;
                int min = Short.MAX_VALUE;
                // Scans every channel of those frames, so one peak covers all channels.
                for (int s = from * channelCount; s < to * channelCount; s++) {
                    max = Math.max(max, samples[s]);
                    min = Math.min(min, samples[s]);
                }
                // Full scale 32768 maps to halfHeight: a peak of 16384 with halfHeight 50 gives
                // 25.
                top[i] = (short) Math.round(max / 32768f * halfHeight);
                bottom[i] = (short) Math.round(min / 32768f * halfHeight);
            }
        }
    }
}
