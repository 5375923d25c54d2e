/*
 * Checks the rules the editor's jobs rest on, each test on its own objects built from literal
 * values, so the tests share no state and can run in any order. The zoom test pins how scales snap
 * to fixed steps, and the selection test pins when a range counts as inside a span and how it
 * round-trips through a Bundle. The peak test traces the highest and lowest level per display
 * column for mono and stereo, and the WAV test checks the bytes written for a time range.
 */
package editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import audio.SoundFile;

/** The rules the editor's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    @Test
    public void zoomStepsGoUpAndDownOneLevel() {
        assertTrue(ZoomSteps.isStep(5));
        // A value off by one ten-millionth still counts as the step 5, so the comparison has a
        // tolerance.
        assertTrue(ZoomSteps.isStep(5.0000001));
        assertFalse(ZoomSteps.isStep(4));
        // Zooming in goes to fewer seconds per tick, zooming out to more; 0 past either end.
        assertEquals(5, ZoomSteps.ceilStep(5.55), 0);
        // Because 5.0000001 is taken as the step 5, zooming in moves one level to 2 rather than
        // staying at 5.
        assertEquals(2, ZoomSteps.ceilStep(5.0000001), 0);
        assertEquals(0, ZoomSteps.ceilStep(1), 0);
        assertEquals(10, ZoomSteps.floorStep(5), 0);
        assertEquals(0, ZoomSteps.floorStep(3600), 0);
        // findStep: the step between both scales nearest to the second, -1 when there is none.
        assertEquals(5, ZoomSteps.findStep(5, 5), 0);
        // Equal scales that are not themselves a step leave nothing between them.
        assertEquals(-1, ZoomSteps.findStep(5.55, 5.55), 0);
        // Between 5 and 1.6 the step nearest 1.6 is 2.
        assertEquals(2, ZoomSteps.findStep(5, 1.6), 0);
        assertEquals(10, ZoomSteps.findStep(5, 11), 0);
        // No step lies between 5.5 and 5.9.
        assertEquals(-1, ZoomSteps.findStep(5.5, 5.9), 0);
    }

    @Test
    public void selectionIsWithinOnlyWhileActiveAndSurvivesSavedState() {
        final Selection selection = new Selection();
        // A new selection is inactive, and an inactive one is within no span, however wide.
        assertFalse(selection.isActive() || selection.isWithin(0, 1000));
        selection.setTimes(100, 200);
        assertTrue(selection.isWithin(0, 300));
        // The whole selection must lie inside the span; 150..300 cuts off 100..150.
        assertFalse(selection.isWithin(150, 300));
        assertFalse(selection.isWithin(0, 150));
        final Bundle state = new Bundle();
        selection.saveState(state);
        // Clearing after the save shows that the restored values come from the Bundle, not from
        // this object.
        selection.clear();
        assertFalse(selection.isActive() || selection.isWithin(0, 300));
        final Selection restored = new Selection();
        restored.restoreState(state);
        assertEquals(100, restored.getStart(), 0);
        assertEquals(200, restored.getEnd(), 0);
        assertTrue(restored.isActive());
    }

    @Test
    public void peaksAreTheHighestAndLowestLevelOfEachColumn() {
        final short[] samples = {0, 16384, -16384, 32767, -32768, 0, 8192, -8192};
        final SoundFile.Format mono = new SoundFile(null, "audio/wav", 8000, 1, samples).getFormat();
        final short[] top = new short[4];
        final short[] bottom = new short[4];
        // With the 8 frames spread over 4 columns, each column covers two frames; the pair (0,
        // 16384) peaks at half of full scale, giving 50 of 100 on top and 0 below.
        mono.computePeaks(top, bottom, 4, 100, 4, 0);
        assertArrayEquals(new short[]{50, 100, 0, 25}, top);
        assertArrayEquals(new short[]{0, -50, -100, -25}, bottom);
        // One frame a column, scrolled by six: the last two columns lie past the sound.
        mono.computePeaks(top, bottom, 4, 100, 8, 6);
        // Frame 6 is 8192 and frame 7 is -8192, a quarter of full scale each; with one frame a
        // column, top and bottom are equal.
        assertArrayEquals(new short[]{25, -25, 0, 0}, top);
        assertArrayEquals(new short[]{25, -25, 0, 0}, bottom);
        // Both channels of a stereo frame count for its column.
        final SoundFile.Format stereo = new SoundFile(null, "audio/wav", 8000, 2, samples).getFormat();
        // Two stereo frames a column: frames 0 and 1 hold 0, 16384, -16384 and 32767, so the top
        // is 100 and the bottom -50.
        stereo.computePeaks(top, bottom, 2, 100, 2, 0);
        assertArrayEquals(new short[]{100, 25}, new short[]{top[0], top[1]});
        assertArrayEquals(new short[]{-50, -100}, new short[]{bottom[0], bottom[1]});
    }

    @Test
    public void wavHoldsTheFramesOfTheRange() throws Exception {
        final short[] samples = new short[2 * 1000];
        for (int i = 0; i < samples.length; i++) {
            // i * 7 - 5000 gives every sample a distinct value, at most 8993, which fits a short.
            samples[i] = (short) (i * 7 - 5000);
        }
        final SoundFile sound = new SoundFile(null, "audio/wav", 1000, 2, samples);
        // 2000 samples over 2 channels are 1000 frames, which at 1000 Hz last 1000 ms.
        assertEquals(1000, sound.getDurationMs());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 250 ms to 500 ms at 1000 Hz: frames 250..499, 2 channels of 2 bytes.
        assertEquals(44 + 250 * 4, sound.writeWav(out, 250, 500));
        final byte[] wav = out.toByteArray();
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // Byte 22 of the standard WAV header holds the channel count.
        assertEquals(2, wav[22]);
        for (int i = 0; i < 500; i++) {
            // Frame 250 starts at sample 500; each sample is read back little-endian from the data
            // that follows the 44-byte header.
            assertEquals(samples[500 + i], (short) ((wav[44 + 2 * i] & 0xFF) | (wav[45 + 2 * i] << 8)));
        }
        // A range past the sound's end is cut at the end.
        assertEquals(44 + 100 * 4, sound.writeWav(new ByteArrayOutputStream(), 900, 5000));
    }
}
