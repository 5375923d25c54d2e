/*
 * Checks AudioInfo's sample count, which is zero when the duration is null, and computeRate's
 * results for a normal case and for a zero last argument.
 */
package app.ringtone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioInfoReaderTest {

    @Test
    public void countsSamplesAndComputesTheDurationFromThem() {
        assertEquals(88_200, new AudioInfoReader.AudioInfo("audio/raw", 1_000_000L, 2, 44_100).getSampleCount());
        assertEquals(0, new AudioInfoReader.AudioInfo("audio/raw", null, 2, 44_100).getSampleCount());
        // Expects 1000.0 from 88,200, 44,100 and 2, matching 88,200 / (44,100 × 2) × 1000, and
        // infinity rather than an exception when the last argument is 0.
        assertEquals(1000.0, AudioInfoReader.computeRate(88_200, 44_100, 2), 1e-9);
        assertEquals(Double.POSITIVE_INFINITY, AudioInfoReader.computeRate(10, 44_100, 0), 0);
    }
}
