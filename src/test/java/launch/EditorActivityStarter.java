/*
 * Builds the editor's launch intent and then drives the editor screen under Robolectric. intent
 * sets the screen size, registers the media store rows and adds the chosen or generated WAV as a
 * row. It then builds the intent from a bare caller activity. afterStart waits until the editor
 * fragment has its audio and waveform peaks, then plays, drags the end marker to 4 s or saves, as
 * -Dtap says. play and waitFor poll the main looper and are shared with MainActivityStarter.
 */
package launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.galtalin.EditorActivity;
import com.galtalin.R;
import com.galtalin.ringtone.MediaFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import editor.RingtoneEditorFragment;
import media.MediaStoreRows;

/**
 * EditorActivity on the WAV given as -Dfile=... (a 20 s sine under target/ when none), in the media
 * store stand-in, 5 s free length, 30 s default. -Dtap=play presses play and prints the button's icon
 * until the range has played, -Dtap=marker drags the end marker to 4 s, -Dtap=save drags it there and
 * saves the range, printing the result.
 */
public class EditorActivityStarter implements Starter {
    @Override
    public Intent intent(Context context) throws Exception {
        // Fixes the device configuration at 480 by 800 dp, so the waveform has a known width.
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        MediaStoreRows.register();
        final String path = System.getProperty("file", "");
        // A value still beginning with ${, an unresolved property reference, counts as no file.
        final File file = path.isEmpty() || path.startsWith("${")
                ? MediaStoreRows.writeSine(new File("target/editor-sine.wav").getAbsoluteFile(), 22050, 2, 20, 3)
                : new File(path).getAbsoluteFile();
        // The regex drops only the last extension, so "bells.mp3.wav" becomes "bells.mp3".
        final MediaFile mediaFile = MediaStoreRows.add(file, file.getName().replaceFirst("\\.[^.]*$", ""), "audio/wav", 0);
        final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        return EditorActivity.createIntent(caller, mediaFile, null, 5000, 30000, -1, -1);
    }

    @Override
    public void afterStart(Activity activity) throws Exception {
        // The editor fragment is taken to be the activity's first fragment.
        final RingtoneEditorFragment fragment = (RingtoneEditorFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().getFragments().get(0);
        // The activity finishing also ends the wait, and the method then returns without drawing
        // or tapping.
        waitFor(() -> fragment.audioData != null || activity.isFinishing());
        if (activity.isFinishing())
            return;
        final View waveform = activity.findViewById(R.id.waveform);
        // Draws the waveform once off screen. The next wait polls the middle column's top peak
        // until it is nonzero and takes that as the peaks being loaded.
        waveform.draw(new Canvas(Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888)));
        waitFor(() -> fragment.waveformView.peakLoader.topPeaks[waveform.getWidth() / 2] != 0);
        final String tap = System.getProperty("tap", "");
        if (tap.equals("play"))
            play(activity, R.drawable.ic_pause);
        if (tap.equals("marker") || tap.equals("save")) {
            final View marker = activity.findViewById(R.id.endMarker);
            // The drag starts at the marker's current x and ends at the x that timeToX gives for
            // 4000 ms.
            final float from = (float) fragment.endMarker.getMarkerPointer();
            final float to = (float) fragment.waveformView.timeToX(4000);
            // DOWN is sent at the start x; MOVE and UP are sent at the target x.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
                marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? from : to, 0, 0));
        }
        if (tap.equals("save")) {
            activity.findViewById(R.id.setRingtone).performClick();
            // The activity finishing is taken as the save being done, after which its result code
            // and extras are printed.
            waitFor(activity::isFinishing);
            System.out.println("== result " + org.robolectric.Shadows.shadowOf(activity).getResultCode() + " "
                    + org.robolectric.Shadows.shadowOf(activity).getResultIntent().getExtras());
        }
        // An always-true condition still runs one 20 ms idle pass, which flushes posted work
        // before the screen is shown.
        waitFor(() -> true);
    }

    /** Presses play and prints when the play button shows pause, and when it shows play again (within 30 s). */
    static void play(Activity activity, int pauseIcon) throws Exception {
        final ImageView play = activity.findViewById(R.id.play);
        // Compares constant states because two drawables loaded from one resource are different
        // objects.
        final Condition pause = () -> play.getDrawable().getConstantState()
                .equals(activity.getDrawable(pauseIcon).getConstantState());
        play.performClick();
        waitFor(pause);
        System.out.println("== play icon: " + (pause.holds() ? "pause" : "play"));
        // Up to three 10-second waits, about 30 s in all, for the icon to turn back to play.
        for (int i = 0; i < 3 && pause.holds(); i++)
            waitFor(() -> !pause.holds());
        System.out.println("== play icon: " + (pause.holds() ? "pause" : "play"));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms, idling the main looper, for up to 10 s. A timeout returns silently, so
     * callers check the state themselves afterwards.
     */
    static void waitFor(Condition condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        // The do-while idles at least once, even when the condition already holds.
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        } while (!condition.holds() && System.currentTimeMillis() < end);
    }
}
