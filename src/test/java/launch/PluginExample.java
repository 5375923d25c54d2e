package launch;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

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
 * stand-in (as ringtones too), attaches RingtonePlugin to the engine, listens on "billingChannel",
 * calls -Dmethod with the JSON -Dargs and prints replies, events and started activities. An app
 * activity started for a result runs (-Dtap clicks the view of that id) and returns its result once
 * it finishes (within 5 s); any other returns at once, as after back. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        MediaStoreRows.register();
        for (String path : property("files").split(",")) {
            final File file = new File(path).getAbsoluteFile();
            final ContentValues ringtone = new ContentValues();
            ringtone.put("is_ringtone", 1);
            if (!path.isEmpty())
                RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse(MediaStoreRows.add(file,
                        file.getName().replaceFirst("\\.[^.]*$", ""), URLConnection.guessContentTypeFromName(path), 0)
                        .getUri()), ringtone, null, null);
        }
        final Engine engine = Engine.start(new RingtonePlugin());
        engine.invoke("billingChannel", "listen", null);
        engine.invoke("plugins", property("method"), new Gson().fromJson(property("args"), Map.class));
        Engine.idle(1000);
        final ShadowActivity host = shadowOf(engine.host);
        for (Intent intent; (intent = host.getNextStartedActivity()) != null; )
            engine.print("started " + intent + " " + intent.getExtras());
        for (ShadowActivity.IntentForResult started; (started = host.getNextStartedActivityForResult()) != null; ) {
            Activity activity = null;
            if (started.intent.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), started.intent).setup().get();
                Engine.idle(3000);
                if (!property("tap").isEmpty())
                    activity.findViewById(activity.getResources().getIdentifier(property("tap"), "id", "com.galtalin")).performClick();
                // As the engine does, the result is handed on once the activity finishes (a save first runs in the background).
                for (int i = 0; i < 100 && !activity.isFinishing(); i++)
                    Engine.idle(50);
            }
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
            for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(engine.listeners))
                if (listener.onActivityResult(requestCode, resultCode, data))
                    return;
        }
    }

    /** The engine's part: routes calls by channel name, prints (and keeps) replies and stream events. */
    public static class Engine implements BinaryMessenger, ActivityPluginBinding {
        public final List<String> printed = new ArrayList<>();
        final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();
        Host host;

        public static Engine start(RingtonePlugin plugin) {
            final Engine engine = new Engine();
            engine.host = Robolectric.buildActivity(Host.class).setup().get();
            engine.host.engine = engine;
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(engine));
            plugin.onAttachedToActivity(engine);
            ShadowLooper.idleMainLooper();
            return engine;
        }

        /** Runs the main looper and its clock for about the given time, for background work to post back. */
        public static void idle(long millis) throws InterruptedException {
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }

        /** Replies come as [value], [code, message, details] for an error, null for not implemented. */
        public void invoke(String channel, String method, Object arguments) {
            handlers.get(channel).onMessage(new MethodCall(method, arguments), reply -> print(method + " -> "
                    + (reply == null ? "notImplemented" : ((List<?>) reply).size() == 1 ? "success " + ((List<?>) reply).get(0)
                    : "error " + ((List<?>) reply).get(0) + " " + ((List<?>) reply).get(1))));
        }

        void print(String line) {
            System.out.println(line);
            printed.add(line);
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
