package launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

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
 * and shows its waveform once loaded.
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
                ? MediaStoreRows.writeSine(new File("target/legacy-sine.wav").getAbsoluteFile(), 22050, 20, 3)
                : new File(path).getAbsoluteFile();
        return intent.putExtra("BaseFragment.ARG_SECTION_NUMBER", Integer.parseInt(section))
                .putExtra("fileUrl", file.getPath()).putExtra("title", file.getName().replaceFirst("\\.[^.]*$", ""));
    }

    @Override
    public void afterStart(Activity activity) throws Exception {
        final WaveformView waveform = activity.findViewById(R.id.waveformView);
        if (waveform == null)
            return;
        EditorActivityStarter.waitFor(() -> waveform.soundFile != null || activity.isFinishing());
        if (!activity.isFinishing())
            waveform.draw(new Canvas(Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888)));
        EditorActivityStarter.waitFor(() -> activity.isFinishing() || waveform.peakLoader.topPeaks[waveform.getWidth() / 2] != 0);
    }
}
