package launch;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ringtone.plugin.RingtonePlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;
import media.MediaStoreRows;

import static org.robolectric.Shadows.shadowOf;

/**
 * The plugin's start example (README, "Run the app"): puts the -Dfiles into the media store
 * stand-in (as ringtones too), attaches RingtonePlugin to the engine on a FragmentActivity, listens
 * on "billingChannel", calls -Dmethod on "plugins" with the JSON -Dargs and prints the replies,
 * stream events and started activities. An app activity started for a result runs, -Dtap clicks the
 * view of that id name in it, and its result goes back; other activities return at once (back).
 * <pre>mvn -q test -Dtest=PluginExample -Dmethod=searchMediaFiles -Dfiles=a.wav,b.wav</pre>
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        MediaStoreRows.register();
        for (String path : property("files").split(",")) {
            if (!path.isEmpty()) {
                final File file = new File(path).getAbsoluteFile();
                final ContentValues ringtone = new ContentValues();
                ringtone.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
                RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse(MediaStoreRows.add(file,
                        file.getName().replaceFirst("\\.[^.]*$", ""), URLConnection.guessContentTypeFromName(file.getName()),
                        0).getUri()), ringtone, null, null);
            }
        }
        final Engine engine = Engine.start(new RingtonePlugin());
        engine.invoke("billingChannel", "listen", null);
        engine.invoke("plugins", property("method"), new Gson().fromJson(property("args").isEmpty() ? "{}" : property("args"), Map.class));
        Engine.idle(1000);
        final ShadowActivity host = shadowOf(engine.getActivity());
        for (Intent intent; (intent = host.getNextStartedActivity()) != null; )
            engine.print("started " + intent + " " + intent.getExtras());
        for (ShadowActivity.IntentForResult started; (started = host.getNextStartedActivityForResult()) != null; ) {
            final Activity activity = started.intent.getComponent() == null ? null
                    : Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup().get();
            if (activity != null && !property("tap").isEmpty()) {
                Engine.idle(3000);
                activity.findViewById(activity.getResources().getIdentifier(property("tap"), "id",
                        activity.getPackageName())).performClick();
            }
            for (int i = 0; i < 100 && activity != null && !activity.isFinishing(); i++)
                Engine.idle(100);
            engine.print("returned from " + started.intent + (activity == null ? "" : " " + shadowOf(activity).getResultCode()));
            host.receiveResult(started.intent, activity == null ? Activity.RESULT_CANCELED : shadowOf(activity).getResultCode(),
                    activity == null ? null : shadowOf(activity).getResultIntent());
            Engine.idle(500);
        }
    }

    private static String property(String name) {
        final String value = System.getProperty(name, "");
        return value.startsWith("${") ? "" : value;
    }

    /** The host activity: passes its activity results to the engine's binding. */
    public static class Host extends FragmentActivity {
        Engine engine;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            engine.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The engine's part: routes a call on a channel name to its handler, passes activity results to
     * the binding's listeners, prints replies and stream events (and keeps the printed lines).
     */
    public static class Engine implements BinaryMessenger, ActivityPluginBinding {
        public final List<String> printed = new ArrayList<>();
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();
        private final Host host;

        private Engine(Host host) {
            this.host = host;
        }

        public static Engine start(RingtonePlugin plugin) {
            final Engine engine = new Engine(Robolectric.buildActivity(Host.class).setup().get());
            engine.host.engine = engine;
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(engine));
            plugin.onAttachedToActivity(engine);
            ShadowLooper.idleMainLooper();
            return engine;
        }

        /** Runs the main looper (and its clock) for about the given time, so background work can post its results. */
        public static void idle(long millis) throws InterruptedException {
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }

        public void invoke(String channel, String method, Object arguments) {
            handlers.get(channel).onMessage(new MethodCall(method, arguments), reply -> print(method + " -> "
                    + (reply == null ? "notImplemented" : ((List<?>) reply).size() == 1 ? "success " + ((List<?>) reply).get(0)
                    : "error " + ((List<?>) reply).get(0) + " " + ((List<?>) reply).get(1))));
        }

        public void print(String line) {
            System.out.println(line);
            printed.add(line);
        }

        boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(listeners)) {
                if (listener.onActivityResult(requestCode, resultCode, data))
                    return true;
            }
            return false;
        }

        @Override
        public void send(@NonNull String channel, Object message) {
            print(channel + " <- " + (message == null ? "endOfStream" : ((List<?>) message).get(0)));
        }

        @Override
        public void setMessageHandler(@NonNull String channel, BinaryMessageHandler handler) {
            handlers.put(channel, handler);
        }

        @NonNull
        @Override
        public Activity getActivity() {
            return host;
        }

        @Override
        public void addActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener) {
            listeners.remove(listener);
        }
    }
}
