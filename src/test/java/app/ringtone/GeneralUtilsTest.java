/*
 * Pins down edge cases in GeneralUtils. clampToLong truncates toward zero and rejects NaN, while
 * clampDouble lets NaN through. closeQuietly skips nulls and swallows IOException but no other
 * exception. A dialog dismissed from a worker thread closes only once the main looper runs.
 */
package app.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GeneralUtilsTest {

    @Test
    public void clampsTruncateTowardZeroAndKeepNaN() {
        // 2.9 becomes 2 and -2.9 becomes -2, so the conversion truncates rather than floors; 1e30
        // is capped at the upper bound of 10.
        assertEquals(2, GeneralUtils.clampToLong(2.9, 0, 10));
        assertEquals(-2, GeneralUtils.clampToLong(-2.9, -10, 10));
        assertEquals(10, GeneralUtils.clampToLong(1e30, 0, 10));
        assertEquals(0, GeneralUtils.clampToLong(-5, 0, 10));
        // NaN is not pulled to either bound; a NumberFormatException is expected instead.
        assertThrows(NumberFormatException.class, () -> GeneralUtils.clampToLong(Double.NaN, 0, 1));
        assertEquals(3, GeneralUtils.clampDouble(5, 0, 3), 0);
        assertTrue(Double.isNaN(GeneralUtils.clampDouble(Double.NaN, 0, 3)));
    }

    @Test
    public void closeQuietlySkipsNullsAndSwallowsOnlyIOException() {
        boolean[] closed = new boolean[1];
        // The second closeable's IOException is swallowed and the third is still closed, so one
        // failure does not stop the rest.
        GeneralUtils.closeQuietly(null, () -> {
            throw new IOException();
        }, () -> closed[0] = true);
        assertTrue(closed[0]);
        Closeable failing = () -> {
            throw new IllegalStateException();
        };
        assertThrows(IllegalStateException.class, () -> GeneralUtils.closeQuietly(failing));
    }

    @Test
    public void dismissFromAnotherThreadIsPostedToTheMainThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog shown = new AlertDialog.Builder(activity).setMessage("a").show();
        Thread worker = new Thread(() -> GeneralUtils.dismissDialogOnMainThread(shown));
        worker.start();
        worker.join();
        // Right after the worker ends, the dialog is still showing because the dismissal was only
        // posted; idling the main looper runs it.
        assertTrue(shown.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        // A null dialog must be accepted without throwing.
        GeneralUtils.dismissDialogIfAttached(null);
    }
}
