package launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.galtalin.MainActivity;
import com.galtalin.R;
import com.galtalin.view.waveform.WaveformView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import media.MediaStoreRows;

import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity on the section given as -Dsection=... (About when none). Section 3, the older editor,
 * opens -Dfile=... (a 20 s sine WAV under target/ when none) with its storage permissions granted,
 * and shows its waveform once loaded. -Dtap=play presses play as EditorActivityStarter does;
 * -Dtap=yes or -Dtap=no sets the range as a ringtone and taps that answer in the saved dialog.
 */
public class MainActivityStarter implements Starter {
    @Override
    public Intent intent(Context context) throws Exception {
        final Intent intent = new Intent(context, MainActivity.class);
        final String section = System.getProperty("section", "");
        if (section.isEmpty() || section.startsWith("${"))
            return intent;
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        MediaStoreRows.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        final String path = System.getProperty("file", "");
        final File file = path.isEmpty() || path.startsWith("${")
                ? MediaStoreRows.writeSine(new File("target/legacy-sine.wav").getAbsoluteFile(), 22050, 2, 20, 3)
                : new File(path).getAbsoluteFile();
        return intent.putExtra("BaseFragment.ARG_SECTION_NUMBER", Integer.parseInt(section))
                .putExtra("fileUrl", file.getPath()).putExtra("title", file.getName().replaceFirst("\\.[^.]*$", ""));
    }

    @Override
    public void afterStart(Activity activity) throws Exception {
        shown(activity);
        final String tap = System.getProperty("tap", "");
        if (tap.equals("play"))
            EditorActivityStarter.play(activity, R.drawable.icon_edit_pause);
        if (tap.equals("yes") || tap.equals("no")) {
            // Set as ringtone, then the saved dialog's Yes (button2) or No (button1).
            activity.findViewById(R.id.save).performClick();
            final FragmentManager fragments = ((AppCompatActivity) activity).getSupportFragmentManager();
            EditorActivityStarter.waitFor(() -> fragments.findFragmentByTag("dialog") != null);
            fragments.findFragmentByTag("dialog").getView()
                    .findViewById(tap.equals("yes") ? R.id.button2 : R.id.button1).performClick();
            shown(activity);
        }
    }

    /** Waits for the editor's sound and draws its waveform once loaded. */
    private static void shown(Activity activity) throws Exception {
        if (activity.findViewById(R.id.waveformView) == null)
            return;
        EditorActivityStarter.waitFor(() -> activity.isFinishing()
                || ((WaveformView) activity.findViewById(R.id.waveformView)).soundFile != null);
        final WaveformView waveform = activity.findViewById(R.id.waveformView);
        if (!activity.isFinishing())
            waveform.draw(new Canvas(Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888)));
        EditorActivityStarter.waitFor(() -> activity.isFinishing() || waveform.peakLoader.topPeaks[waveform.getWidth() / 2] != 0);
    }
}
