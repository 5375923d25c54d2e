/*
 * Runs the ringtone editor end to end under Robolectric on a sine WAV registered through
 * MediaStoreRows. start() launches EditorActivity for a file with a free length limit and an
 * optional start–end range. It returns once the RingtoneEditorFragment has decoded audio and
 * loaded peaks, or once the activity is finishing. Results that arrive later are awaited by
 * waitFor, which alternates short sleeps with main-looper idles for up to 10 seconds. Tests then
 * drive the markers, play button, zoom controls, gestures and save or confirm buttons, and check
 * the views, fragment fields, activity result and saved media row.
 */
package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galtalin.EditorActivity;
import com.galtalin.R;
import com.galtalin.ringtone.MediaFile;
import com.galtalin.ringtone.Ringtone;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.billing.SubscriptionPrefs;
import app.ringtone.TimeFormatter;
import audio.SoundFile;
import media.MediaStoreRows;

/** The editor's jobs as a user runs them, on a 20 s sine WAV in the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    private File wav;
    private MediaFile mediaFile;
    private ActivityController<EditorActivity> controller;
    private RingtoneEditorFragment fragment;
    /**
     * Stays null until the save test stores a returned ringtone; start() then opens the editor on
     * that ringtone.
     */
    private Ringtone ringtone;

    @Before
    public void setUp() throws Exception {
        MediaStoreRows.register();
        // 8000 Hz, one channel, 20 s; the sample indices and byte sizes in the save test depend on
        // these values.
        wav = MediaStoreRows.writeSine(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sine.wav"), 8000, 1, 20, 5);
        mediaFile = MediaStoreRows.add(wav, "sine", "audio/wav", 20000);
    }

    /**
     * free is the free length in ms; start and end of −1 let the editor choose its range, which in
     * these tests covers the whole 20 s.
     */
    private EditorActivity start(MediaFile file, long free, double start, double end) {
        final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        controller = Robolectric.buildActivity(EditorActivity.class,
                EditorActivity.createIntent(caller, file, ringtone, free, 30000, start, end)).setup();
        fragment = (RingtoneEditorFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        // Either outcome ends the wait: the decode succeeded, or the editor gave up and is
        // finishing, as it does for an undecodable file.
        waitFor(() -> fragment.audioData != null || controller.get().isFinishing());
        if (fragment.audioData != null) {
            // A draw asks the peak loader for the visible peaks; its answer redraws and reports the markers.
            final View view = fragment.waveformView;
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            // A zero in the middle column means the peaks for the view have not arrived yet.
            waitFor(() -> fragment.waveformView.peakLoader.topPeaks[view.getWidth() / 2] != 0);
        }
        return controller.get();
    }

    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s; the condition is checked once more after the loop, so a timeout
        // fails with "timed out".
        final long end = System.currentTimeMillis() + 10000;
        do {
            try {
                // Sleeps before each check so other threads get time; idling the looper then runs
                // whatever they posted to it.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
        assertTrue("timed out", condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void touch(View view, int action, float x) {
        final MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private boolean showsIcon(int drawable) {
        final ImageView play = controller.get().findViewById(R.id.play);
        // Drawables are compared by constant state, because each getDrawable call can return a
        // different object.
        return play.getDrawable().getConstantState()
                .equals(ContextCompat.getDrawable(controller.get(), drawable).getConstantState());
    }

    @Test
    public void loadsAndShowsTheWaveform() {
        start(mediaFile, 30000, -1, -1);
        assertEquals(20000, fragment.waveformView.getEndTime(), 0);
        assertTrue(shows(R.id.waveform));
        assertEquals("00:00.000", text(R.id.startTime));
        assertEquals("00:20.000", text(R.id.endTime));
        // The sine's level rises over time: its peaks grow from left to right.
        final short[] top = fragment.waveformView.peakLoader.topPeaks;
        // Peaks are indexed by pixel column across the waveform width; the loudest peak in the
        // first quarter is compared with the loudest in the last.
        final int quarter = (int) fragment.waveformView.layout.waveformWidth / 4;
        int first = 0;
        int last = 0;
        for (int i = 0; i < quarter; i++) {
            first = Math.max(first, top[i]);
            last = Math.max(last, top[3 * quarter + i]);
        }
        assertTrue(first > 0 && last > 2 * first);
    }

    @Test
    public void draggingAMarkerMovesItsTimeAndLabel() {
        start(mediaFile, 30000, -1, -1);
        final View end = controller.get().findViewById(R.id.endMarker);
        final float x = (float) fragment.endMarker.getMarkerPointer();
        // The track width in pixels spans the 20000 ms file, so moving left by 5000 × pixelsPerMs
        // takes the end from 20000 to about 15000 ms.
        final double pixelsPerMs = fragment.waveformView.getTrackWidth() / 20000;
        touch(end, MotionEvent.ACTION_DOWN, x);
        touch(end, MotionEvent.ACTION_MOVE, x - (float) (5000 * pixelsPerMs));
        touch(end, MotionEvent.ACTION_UP, x - (float) (5000 * pixelsPerMs));
        ShadowLooper.idleMainLooper();
        // The tolerance is one pixel expressed in ms.
        assertEquals(15000, fragment.endMarker.getTime(), 1 / pixelsPerMs);
        assertEquals(TimeFormatter.formatMinutes((long) fragment.endMarker.getTime()), text(R.id.endTime));
        // The end marker can't be dragged before the start marker.
        touch(end, MotionEvent.ACTION_DOWN, 0);
        touch(end, MotionEvent.ACTION_MOVE, -1000);
        touch(end, MotionEvent.ACTION_UP, -1000);
        ShadowLooper.idleMainLooper();
        // Dragged far to the left, the end stops at the start marker's time, here 0.
        assertEquals(fragment.startMarker.getTime(), fragment.endMarker.getTime(), 0);
        assertEquals("00:00.000", text(R.id.endTime));
        touch(end, MotionEvent.ACTION_DOWN, 0);
        // Cancel ends the drag just as an up event does.
        touch(end, MotionEvent.ACTION_CANCEL, 0);
        assertFalse(fragment.endMarker.isDragging());
    }

    @Test
    public void playsAndStopsTheRange() throws Exception {
        // 22050 Hz stereo: the player's buffer must be a whole number of frames.
        start(MediaStoreRows.add(MediaStoreRows.writeSine(new File(wav.getParent(), "stereo.wav"), 22050, 2, 20, 5),
                "stereo", "audio/wav", 20000), 30000, -1, -1);
        controller.get().findViewById(R.id.play).performClick();
        assertTrue(fragment.player.isPlaying());
        // The icon and the selection update after playback starts, hence the wait; the selection's
        // start stays at the range start, 0.
        waitFor(() -> showsIcon(R.drawable.ic_pause) && fragment.waveformView.selection.getEnd() > 0);
        assertEquals(0, fragment.waveformView.selection.getStart(), 0);
        controller.get().findViewById(R.id.play).performClick();
        assertFalse(fragment.player.isPlaying());
        waitFor(() -> showsIcon(R.drawable.ic_play));
    }

    @Test
    public void zoomsInAndOutByStep() {
        start(mediaFile, 30000, -1, -1);
        final double fitted = fragment.waveformView.getTrackWidth();
        final double[] widths = new double[3];
        final int[] buttons = {R.id.zoomIn, R.id.zoomIn, R.id.zoomOut};
        for (int i = 0; i < buttons.length; i++) {
            controller.get().findViewById(buttons[i]).performClick();
            // Idles one simulated second, then calls computeScroll and updateLayout so the width
            // read reflects the finished zoom.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            fragment.waveformView.computeScroll();
            fragment.waveformView.updateLayout();
            widths[i] = fragment.waveformView.getTrackWidth();
        }
        // Two zoom-ins widen the track step by step; one zoom-out returns it to the first step's
        // width.
        assertTrue(fitted < widths[0] && widths[0] < widths[1]);
        assertEquals(widths[0], widths[2], 0.01);
        // A zoom step is a whole number of seconds per tick.
        final double secondsPerTick = fragment.waveformView.style.getTickSpacing() * 20 / widths[1];
        assertTrue(ZoomSteps.isStep(secondsPerTick));
    }

    @Test
    public void pinchZoomsByTheSpreadSinceItsStart() {
        start(mediaFile, 30000, -1, -1);
        final var view = fragment.waveformView;
        // c is the view's centre; the pointers sit at c ± d·c, so their spread is d times the view
        // width.
        final float c = view.getWidth() / 2f;
        final MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.y = b.y = view.getHeight() / 2f;
        // A first-pointer down starts the gesture; the loop then adds the second pointer at d = 1
        // and moves both outward.
        touch(view, MotionEvent.ACTION_DOWN, 0);
        // Three times wider from 5.6 s a tick: the step nearest 1.7 s, 2, not on to 1.
        for (float d = 1; d < 3.7f; d += 0.2f) {
            a.x = c - d * c;
            b.x = c + d * c;
            // ACTION_POINTER_2_DOWN encodes a down of the pointer at index 1.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, d == 1 ? MotionEvent.ACTION_POINTER_2_DOWN : MotionEvent.ACTION_MOVE,
                    2, new int[]{0, 1}, new MotionEvent.PointerCoords[]{a, b}, 0, 1, 1, 0, 0, 0, 0));
        }
        view.updateLayout();
        // Seconds per tick after the pinch, computed with the same formula as in
        // zoomsInAndOutByStep.
        assertEquals(2, view.style.getTickSpacing() * 20 / view.getTrackWidth(), 0.01);
    }

    @Test
    public void tapInsideTheRangeSeeksThere() {
        start(mediaFile, 30000, -1, -1);
        // 8000 ms lies inside the default whole-file range.
        final double x = fragment.waveformView.timeToX(8000);
        touch(fragment.waveformView, MotionEvent.ACTION_UP, (float) x);
        controller.get().findViewById(R.id.play).performClick();
        waitFor(() -> fragment.waveformView.selection.isActive());
        fragment.player.stop();
        // The tolerance is one pixel expressed in ms.
        assertEquals(8000, fragment.waveformView.selection.getStart(), 20000 / fragment.waveformView.getTrackWidth());
    }

    @Test
    public void savesTheRangeAsARingtoneAndReturnsIt() throws Exception {
        // A 1000–4000 ms range is 3 s, within the 5000 ms free length, so the set button is shown.
        final EditorActivity activity = start(mediaFile, 5000, 1000, 4000);
        assertEquals("00:01.000", text(R.id.startTime));
        assertEquals("00:04.000", text(R.id.endTime));
        assertTrue(shows(R.id.setRingtone));
        activity.findViewById(R.id.setRingtone).performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertFalse(result.getBoolean("showBilling"));
        assertEquals(1000, result.getDouble("start"), 0);
        assertEquals(4000, result.getDouble("end"), 0);
        final Uri uri = Uri.parse(((Ringtone) result.getParcelable("ringtone")).getFileUrl());
        try (Cursor row = activity.getContentResolver().query(uri,
                new String[]{"_display_name", "is_ringtone", "mime_type", "_size"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("sine Ringtone.wav", row.getString(0));
            assertEquals(1, row.getInt(1));
            assertEquals("audio/x-wav", row.getString(2));
            // 44 header bytes + 3 s × 8000 samples/s × 2 bytes per 16-bit mono sample = 48044
            // bytes.
            assertEquals(44 + 3 * 8000 * 2, row.getLong(3));
        }
        // The WAV written back holds exactly the samples of the range read.
        final short[] saved = SoundFile.load(MediaFile.from(uri)).getFormat().getSamples();
        final short[] read = SoundFile.load(mediaFile).getFormat().getSamples();
        // Samples 8000 to 32000 are 1 s to 4 s at 8000 Hz mono.
        assertTrue(Arrays.equals(Arrays.copyOfRange(read, 8000, 32000), saved));
        // Saved again over it, 2 s: the ringtone returned has the size written.
        ringtone = result.getParcelable("ringtone");
        final EditorActivity again = start(mediaFile, 5000, 1000, 3000);
        again.findViewById(R.id.setRingtone).performClick();
        waitFor(again::isFinishing);
        final String updated = new Gson().toJson((Ringtone) shadowOf(again).getResultIntent().getParcelableExtra("ringtone"));
        // The 2 s save gives 44 + 2 × 8000 × 2 = 32044 bytes, the only change expected in the
        // returned ringtone's JSON.
        assertEquals(new Gson().toJson(ringtone).replace("48044", "32044"), updated);
    }

    @Test
    public void overTheFreeLengthConfirmAsksForBilling() {
        SubscriptionPrefs.setHasAnySubscriptions(true);
        // With a subscription the 5000 ms limit does not apply, so the whole 20 s range can be
        // set.
        start(mediaFile, 5000, -1, -1);
        assertTrue(shows(R.id.setRingtone));
        assertFalse(shows(R.id.confirm));
        // Tears down the first activity before start() replaces controller with a new one.
        controller.pause().stop().destroy();

        SubscriptionPrefs.setHasAnySubscriptions(false);
        final EditorActivity activity = start(mediaFile, 5000, -1, -1);
        assertFalse(shows(R.id.setRingtone));
        // Without a subscription the 20 s range is over the limit, so the hint and Confirm replace
        // the set button.
        assertTrue(shows(R.id.hint) && shows(R.id.confirm));
        assertEquals("Free ringtones are up to 5 seconds long. Confirm to get longer ones.", text(R.id.hint));
        activity.findViewById(R.id.confirm).performClick();
        assertTrue(activity.isFinishing());
        final Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Confirm finishes with RESULT_OK, showBilling true and the current 0–20000 ms range.
        assertTrue(result.getBoolean("showBilling"));
        assertEquals(0, result.getDouble("start"), 0);
        assertEquals(20000, result.getDouble("end"), 0);
    }

    @Test
    public void aFileThatCannotBeDecodedLeavesTheEditor() throws Exception {
        final File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.mp3");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not audio".getBytes("US-ASCII"));
        }
        // start() returns once the activity is finishing, because decoding never fills audioData.
        assertTrue(start(MediaStoreRows.add(bad, "bad", "audio/mpeg", 0), 5000, -1, -1).isFinishing());
        assertEquals(null, fragment.audioData);
        assertNotEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void rotationKeepsTheMarkers() {
        start(mediaFile, 30000, -1, -1);
        // The end marker moves to 9 s so the restored value differs from the default 20 s.
        fragment.endMarker.setTime(9000);
        controller.recreate();
        // Picks the editor fragment by type, rather than taking index 0 as start() does.
        fragment = (RingtoneEditorFragment) controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RingtoneEditorFragment).findFirst().get();
        waitFor(() -> fragment.audioData != null);
        assertEquals(0, fragment.startMarker.getTime(), 0);
        assertEquals(9000, fragment.endMarker.getTime(), 0);
    }
}
