/*
 * Launches one screen under Robolectric. The -Dscreen name picks the activity class, and an
 * optional Starter found by naming convention supplies the intent and drives the screen after
 * setup. The view tree's visible ids and texts are then printed, and the decor view is drawn at
 * 480 by 800 into target/<screen>.png.
 */
package launch;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README, "Run the app"): launches one screen under Robolectric the way the
 * system would, prints its visible texts and view ids and saves a PNG of its window under target/.
 * <pre>mvn -q test -Dtest=Launch -Dscreen=AdActivity</pre>
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // AdActivity when -Dscreen is not given.
        final String screen = System.getProperty("screen", "AdActivity");
        final Class<? extends Activity> type = activityClass(screen);
        final Starter starter = starter(screen);
        // A starter builds the intent when one exists; otherwise a plain explicit intent for the
        // class is used.
        final Intent intent = starter != null ? starter.intent(RuntimeEnvironment.getApplication())
                : new Intent(RuntimeEnvironment.getApplication(), type);
        final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the tasks posted during setup before the starter acts on the screen.
        ShadowLooper.idleMainLooper();
        if (starter != null)
            starter.afterStart(activity);
        show(activity, screen);
    }

    static Starter starter(String screen) throws ReflectiveOperationException {
        try {
            // Uses only the part after the last dot, so "com.galtalin.EditorActivity" finds
            // launch.EditorActivityStarter, which needs a public no-argument constructor.
            return (Starter) Class.forName("launch." + screen.substring(screen.lastIndexOf('.') + 1) + "Starter")
                    .getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            // No starter class means the screen launches with the default intent.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(String screen) throws ClassNotFoundException {
        // The name is tried as given, then under three packages; the first that loads wins, so
        // "MainActivity" resolves to com.galtalin.MainActivity.
        for (String name : new String[]{screen, "com.galtalin." + screen, "com.galtalin.billing." + screen,
                "com.galtalin.view." + screen}) {
            try {
                return (Class<? extends Activity>) Class.forName(name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(screen);
    }

    /** Prints the screen's visible texts and view ids and saves target/<name>.png. */
    static void show(Activity activity, String name) throws Exception {
        final View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(root, activity.getResources(), "");
        // The exact measure specs match the bitmap, so the whole window fills the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ must already exist, because FileOutputStream does not create directories.
        final File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }

    private static void print(View view, Resources res, String indent) {
        // A hidden view and all of its children are skipped.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // If an id has no resource entry, the view is printed without an id.
                id = " #" + res.getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        final String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither id nor text is not printed, but its children still are, indented two
        // spaces deeper per level.
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), res, indent + "  ");
        }
    }
}
