/*
 * Checks Viewport.zoomAt, which scales the span about an anchor point and shifts the result back
 * into range. Zooms that would leave the allowed range return false and change nothing. The test
 * also checks that Viewport, PointD and MediaFile survive a Parcel round trip, written one after
 * another into one parcel.
 */
package com.galtalin.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.galtalin.util.PointD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewportTest {

    private static Viewport viewport(double l, double t, double r, double b) {
        Viewport v = new Viewport();
        v.set(l, t, r, b);
        return v;
    }

    @Test
    public void zoomKeepsTheAnchorInPlace() {
        Viewport v = new Viewport();
        assertTrue(v.zoomAt(new PointD(0.5, 0), 0.5));
        // Keeping x = 0.5 fixed while halving the span gives 0.5 − 0.75 = −0.25 and 0.5 + 0.25 =
        // 0.75; these numbers hold only if a default Viewport spans −1..1 on both axes.
        assertEquals(viewport(-0.25, -0.5, 0.75, 0.5), v);
    }

    @Test
    public void zoomFallsBackToTheCentreShiftsIntoRangeAndRefusesInvalidSpans() {
        Viewport v = viewport(-0.5, -0.5, 0.5, 0.5);
        // The anchor (5, 5) lies outside the viewport, so the zoom is taken about its centre (0,
        // 0), which halves −0.5..0.5 to −0.25..0.25.
        assertTrue(v.zoomAt(new PointD(5, 5), 0.5));
        assertEquals(viewport(-0.25, -0.25, 0.25, 0.25), v);

        Viewport edge = viewport(0, -0.5, 1, 0.5);
        // Scaling by 1.5 about x = 0.9 gives −0.45..1.05; the overshoot past 1 shifts the whole
        // span left by 0.05, to −0.5..1.0, and keeps its width.
        assertTrue(edge.zoomAt(new PointD(0.9, 0), 1.5));
        assertEquals(-0.5, edge.xMin, 1e-9);
        assertEquals(1.0, edge.xMax, 1e-9);

        Viewport full = new Viewport();
        // Factor 2 would widen the full viewport past its range and factor 0 would collapse it;
        // both return false and leave it equal to a new Viewport.
        assertFalse(full.zoomAt(new PointD(0, 0), 2));
        assertFalse(full.zoomAt(new PointD(0, 0), 0));
        assertEquals(new Viewport(), full);
    }

    @Test
    public void parcelsViewportPointAndMediaFile() {
        Parcel p = Parcel.obtain();
        viewport(-0.5, -1, 0.25, 1).writeToParcel(p, 0);
        new PointD(1.5, -2).writeToParcel(p, 0);
        com.galtalin.ringtone.MediaFile file = com.galtalin.ringtone.MediaFile.initialize(
                7L, "Song", "Song.mp3", "Artist", "audio/mpeg", "content://media/external/audio/media/7", 10, 20);
        file.writeToParcel(p, 0);
        com.galtalin.ringtone.MediaFile.initialize(null, "T", "T.wav", null, "audio/wav", "file:///t.wav", 1, 2)
                .writeToParcel(p, 0);
        // Reads must follow the write order, because the four objects lie back to back in one
        // parcel.
        p.setDataPosition(0);
        assertEquals(viewport(-0.5, -1, 0.25, 1), Viewport.CREATOR.createFromParcel(p));
        assertEquals(new PointD(1.5, -2), PointD.CREATOR.createFromParcel(p));
        com.galtalin.ringtone.MediaFile back = com.galtalin.ringtone.MediaFile.CREATOR.createFromParcel(p);
        assertEquals(file, back);
        assertEquals(file.toString(), back.toString());
        // The second file, built with null as its first argument, reads back as not persisted but
        // keeps its uri.
        com.galtalin.ringtone.MediaFile unsaved = com.galtalin.ringtone.MediaFile.CREATOR.createFromParcel(p);
        assertFalse(unsaved.isPersisted());
        assertEquals("file:///t.wav", unsaved.getUri());
        p.recycle();
    }
}
