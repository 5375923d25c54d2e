/*
 * Drives the older waveform editor inside MainActivity, opened as section 3 with a file path and
 * title in the launch extras, on a sine WAV written to the cache directory. setUp registers the
 * media store rows and grants storage permissions before any activity starts. waitFor sleeps and
 * idles the main looper in turns for up to 10 s, then asserts the condition. playing reads the
 * play button's drawable against the pause icon. The tests cover loading, playback across pause
 * and resume, saving a trimmed range as a ringtone row, leaving through Up, the model cache, and
 * taps on the waveform.
 */
package com.galtalin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalin.view.dialogs.RingtoneSavedDialog;
import com.galtalin.view.waveform.EndMarker;
import com.galtalin.view.waveform.WaveformView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import media.MediaStoreRows;

/** The older editor, MainActivity's section 3, on a 6 s sine WAV given by its path. */
@RunWith(RobolectricTestRunner.class)
public class OlderEditorTest {
    private ActivityController<MainActivity> controller;
    private File wav;

    @Before
    public void setUp() throws Exception {
        MediaStoreRows.register();
        // Granted up front so that the section's permission check passes without a rationale or a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        wav = MediaStoreRows.writeSine(new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.wav"), 8000, 1, 6, 5);
    }

    private MainActivity open(String path) {
        // fileUrl is a plain path here, not a content uri; the title extra becomes the activity
        // title.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("BaseFragment.ARG_SECTION_NUMBER", 3).putExtra("fileUrl", path)
                .putExtra("title", "Song")).setup();
        return controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each 20 ms sleep and idle and stops at the 10 s deadline;
        // the final assert turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private boolean playing() {
        // Compared through constant state because separate getDrawable calls give different
        // drawable objects for the same icon.
        return ((ImageView) controller.get().findViewById(R.id.play)).getDrawable().getConstantState()
                .equals(controller.get().getDrawable(R.drawable.icon_edit_pause).getConstantState());
    }

    @Test
    public void loadsPlaysPausesSavesTheRangeAndLeaves() throws Exception {
        MainActivity activity = open(wav.getPath());
        WaveformView waveform = activity.findViewById(R.id.waveformView);
        waitFor(() -> waveform.soundFile != null);
        assertEquals("Song", activity.getTitle());
        // Once loaded, the end label shows the whole 6 s clip.
        assertEquals("00:06.000", ((TextView) activity.findViewById(R.id.time_end)).getText().toString());
        activity.findViewById(R.id.play).performClick();
        waitFor(this::playing);
        // Pausing the activity stops playback, and resuming starts it again.
        controller.pause();
        waitFor(() -> !playing());
        controller.resume();
        waitFor(this::playing);

        ((EndMarker) activity.findViewById(R.id.end_marker)).setTime(2000);
        // The end marker was just set to 2000 ms; the refresh comes before the save, and the 2 s
        // size check below relies on it.
        waveform.refresh();
        activity.findViewById(R.id.save).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof RingtoneSavedDialog);
        // The saved row is found through its is_ringtone flag.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.SIZE}, MediaStore.Audio.AudioColumns.IS_RINGTONE + " = 1", null, null)) {
            assertTrue(row.moveToFirst());
            // 2 s of 8000 Hz mono 16-bit PCM after the 44-byte header
            assertEquals(44 + 32000, row.getLong(0));
        }
        // Yes opens the saved ringtone in the editor.
        activity.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.button2).performClick();
        // The reopened clip is the saved one: its title carries the Ringtone suffix and it is 2 s
        // long.
        waitFor(() -> ((WaveformView) activity.findViewById(R.id.waveformView)).soundFile != null);
        assertEquals("Song Ringtone", activity.getTitle());
        assertEquals("00:02.000", ((TextView) activity.findViewById(R.id.time_end)).getText().toString());
        // Up stops playback, leaves no cached model under the original path, and finishes.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(playing());
        assertNull(activity.getModelCache().get(wav.getPath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsAnUnmodifiedSoundAndLeavesOnALoadError() throws Exception {
        MainActivity activity = open(wav.getPath());
        // While open, the sound is cached under its path; after Up with no edits, it stays cached
        // under its file uri.
        waitFor(() -> activity.getModelCache().get(wav.getPath()) != null);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNotNull(activity.getModelCache().get(Uri.fromFile(wav).toString()));
        assertTrue(activity.isFinishing());

        // A missing file fails to load, and the activity finishes on its own.
        MainActivity failed = open(new File(wav.getParent(), "missing.wav").getPath());
        waitFor(failed::isFinishing);
    }

    @Test
    public void seeksToTheTappedTimeAndDrawsAgainOnceReattached() throws Exception {
        WaveformView waveform = open(wav.getPath()).findViewById(R.id.waveformView);
        waitFor(() -> waveform.soundFile != null);
        double[] seek = {-1};
        waveform.setMarkersPositionListener(new WaveformView.MarkersPositionListener() {
            public void onMarkersChanged() {
            }

            public void onSeek(double ms) {
                seek[0] = ms;
            }
        });
        // A tap 100 px into the view (6 s over 288 px after 16 px of padding), the view 200 px
        // from the screen's left edge.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 100, 0);
        // Shifting x by -200 turns the 300 px screen position into 100 px in the view; 100 − 16 of
        // padding is 84 px, and 84 × 6000 / 288 ms per px gives 1750 ms.
        up.offsetLocation(-200, 0);
        assertTrue(waveform.onTouchEvent(up));
        // Allows 1 ms for rounding.
        assertEquals(1750, seek[0], 1);

        // After the view is detached and attached again, the test waits for a nonzero peak at
        // index 160 of topPeaks.
        ViewGroup parent = (ViewGroup) waveform.getParent();
        parent.removeView(waveform);
        parent.addView(waveform, 0);
        waitFor(() -> waveform.peakLoader.topPeaks[160] != 0);
    }
}
