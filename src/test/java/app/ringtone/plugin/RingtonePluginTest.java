/*
 * Drives RingtonePlugin through the example launcher's Engine. A test invokes a method on the
 * plugins channel with a key/value map and reads the answer from the engine's printed lines of the
 * form "method -> result". setUp resets all shared state before starting a fresh engine: the
 * subscription singleton, the test store's purchases and response code, the plugin's static
 * channel registry and the media store rows. As a result, no test sees another test's purchases or
 * rows. Methods that start an activity for a result answer only after the test feeds that result
 * back, so call returns null for them and reply is polled again later.
 */
package app.ringtone.plugin;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.android.billingclient.api.StoreForTests;
import com.galtalin.EditorActivity;
import com.galtalin.R;
import com.google.ads.mediation.pangle.PangleMediationAdapter;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.billing.SubscriptionManager;
import editor.RingtoneEditorFragment;
import launch.PluginExample.Engine;
import media.MediaStoreRows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each call on "plugins" and the "billingChannel" stream, through the start example's engine. */
@RunWith(RobolectricTestRunner.class)
public class RingtonePluginTest {
    /**
     * The sine WAVs are written here, and the media store rows point at these files.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    private RingtonePlugin plugin;
    private Engine engine;

    @Before
    public void setUp() {
        // Cleared so that no SubscriptionManager from an earlier test carries its status into this
        // one.
        SubscriptionManager.instance = null;
        StoreForTests.clear();
        // channels is static and outlives each plugin, so without this an earlier test's
        // registrations would remain.
        RingtonePlugin.channels.clear();
        MediaStoreRows.register();
        engine = Engine.start(plugin = new RingtonePlugin());
    }

    /** A 1 s WAV row; isRingtone as the media store flags it. */
    private String add(String title, int isRingtone) throws Exception {
        // Writes the WAV, registers it as a row under title, and keeps its content uri, which is
        // what plugin methods take as uri. The is_ringtone flag is then set through the content
        // resolver, not at insertion.
        final String uri = MediaStoreRows.add(MediaStoreRows.writeSine(new File(dir, title + ".wav"), 8000, 1, 1, 5),
                title, "audio/wav", 1000).getUri();
        final ContentValues values = new ContentValues();
        values.put("is_ringtone", isRingtone);
        RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse(uri), values, null, null);
        return uri;
    }

    /** Calls with key/value arguments; the reply within 2 s, or null. */
    private String call(String method, Object... keyValues) throws Exception {
        final Map<String, Object> arguments = new HashMap<>();
        // Arguments come in pairs, key then value; an odd count reads past the array's end and
        // throws.
        for (int i = 0; i < keyValues.length; i += 2)
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        // Cleared first so that reply cannot match an earlier answer from the same method.
        engine.printed.clear();
        engine.invoke("plugins", method, arguments);
        return reply(method);
    }

    private String reply(String method) throws Exception {
        // Polls up to 40 rounds, idling 50 ms between them (about 2 s), and returns the text after
        // the first matching "method -> " prefix; the +4 skips " -> ".
        for (int i = 0; i < 40; Engine.idle(50), i++)
            for (String line : engine.printed)
                if (line.startsWith(method + " -> "))
                    return line.substring(method.length() + 4);
        // Null means no answer yet, as with methods that are waiting on an activity result.
        return null;
    }

    @Test
    public void searchRingtoneFilesKeepsRingtonesTitledRingtone() throws Exception {
        // Of the three rows, only My Ringtone is expected; both the lowercase ringtone title and
        // the unflagged row are left out.
        add("My Ringtone", 1);
        add("ringtone", 1);
        add("Ringtone song", 0);
        assertEquals("success [{\"id\":0,\"title\":\"My Ringtone\",\"displayName\":\"My Ringtone\",\"fileUrl\":"
                + "\"content://media/external/audio/media/1\",\"size\":16044}]", call("searchRingtoneFiles"));
    }

    @Test
    public void openFileRepliesWithTheEditorsResult() throws Exception {
        final Object[] args = {"mediaFile", new Gson().toJson(MediaStoreRows.add(MediaStoreRows.writeSine(
                new File(dir, "a.wav"), 8000, 1, 1, 5), "a", "audio/wav", 1000)),
                "ringtone", null, "freeAudioLength", "500", "defaultAudioLength", "30000", "start", "-1", "end", "-1"};
        // No answer yet: openFile starts the editor for a result and answers only when that result
        // returns.
        assertNull(call("openFile", args));
        final IntentForResult started = shadowOf(engine.getActivity()).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started.intent).setup().get();
        final RingtoneEditorFragment fragment = (RingtoneEditorFragment) editor.getSupportFragmentManager().getFragments().get(0);
        // Waits up to 200 × 50 ms (10 s) for the editor fragment to load the audio before
        // confirming.
        for (int i = 0; i < 200 && fragment.audioData == null; i++)
            Engine.idle(50);
        editor.findViewById(R.id.confirm).performClick();
        // Passes the editor's own result code and intent back to the launching activity, which is
        // what produces the plugin's answer.
        shadowOf(engine.getActivity()).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // start and end of -1 come back as the whole range of the 1 s row, 0.0 to 1000.0.
        assertEquals("success {\"showBilling\":true,\"start\":0.0,\"end\":1000.0}", reply("openFile"));
        // backing out of the editor
        assertNull(call("openFile", args));
        shadowOf(engine.getActivity()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled editor still answers with success, carrying null.
        assertEquals("success null", reply("openFile"));

        // A media file JSON with no fields fails inside the plugin and comes back as an error
        // reply rather than no reply.
        assertTrue(call("openFile", "mediaFile", "{}").startsWith("error error "));
    }

    @Test
    public void removeRingtoneDeletesFileAndRow() throws Exception {
        final String uri = add("Old", 1);
        // The content uri resolves to the WAV's path in the cache directory; after removal, the
        // same call yields null.
        assertEquals("success " + new File(dir, "Old.wav"), call("getFilePath", "uri", uri));
        assertEquals("success true", call("removeRingtone", "uri", uri));
        assertFalse(new File(dir, "Old.wav").exists());
        assertEquals("success null", call("getFilePath", "uri", uri));
    }

    @Test
    public void setDefaultRingtoneStoresTheUri() throws Exception {
        final String uri = add("Tone", 1);
        assertEquals("success true", call("setDefaultRingtone", "uri", uri));
        // The system ringtone setting holds the content uri string itself.
        assertEquals(uri, Settings.System.getString(engine.getActivity().getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void shareFileOpensChooserWithStream() throws Exception {
        assertEquals("success true", call("shareFile", "uri", "content://media/external/audio/media/7", "mimeType", "audio/wav"));
        // The started activity is a chooser, and its EXTRA_INTENT is the SEND intent carrying the
        // uri as its stream.
        final Intent send = shadowOf(engine.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.SEND audio/wav content://media/external/audio/media/7",
                send.getAction() + " " + send.getType() + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void searchMediaFilesListsAudioByTitleAfterRenameFile() throws Exception {
        // Song is renamed to Zoo before Alarm is added, so Alarm gets row id 2, and the list
        // orders Alarm before Zoo by title.
        assertEquals("success true", call("renameFile", "uri", add("Song", 0), "name", "Zoo"));
        add("Alarm", 1);
        assertTrue(call("searchMediaFiles").matches("success \\[\\{\"ringtoneId\":2,\"title\":\"Alarm\".*\"title\":\"Zoo\",\"displayName\":\"Zoo\".*]"));
    }

    @Test
    public void settingsWritePermissionIsCheckedAndOpened() throws Exception {
        assertEquals("success true", call("checkSettingsWritePermission"));
        // Denying the write-settings app op turns the check to false.
        engine.getActivity().getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), "com.galtalin", AppOpsManager.MODE_ERRORED);
        assertEquals("success false", call("checkSettingsWritePermission"));

        assertNull(call("openSettingsWritePermission"));
        final IntentForResult started = shadowOf(engine.getActivity()).getNextStartedActivityForResult();
        assertEquals("102 android.settings.action.MANAGE_WRITE_SETTINGS package:com.galtalin",
                started.requestCode + " " + started.intent.getAction() + " " + started.intent.getData());
        // Result code 0 is RESULT_CANCELED; the answer reports the permission state, which is
        // still denied.
        shadowOf(engine.getActivity()).receiveResult(started.intent, 0, null);
        assertEquals("success false", reply("openSettingsWritePermission"));
    }

    @Test
    public void billingStaysUnpaidUntilTheStoreHoldsAPurchase() throws Exception {
        // Listening on billingChannel prints the current status at once, unpaid because the store
        // is empty.
        engine.invoke("billingChannel", "listen", null);
        assertEquals("billingChannel <- billing/false", engine.printed.get(0));
        assertEquals("success [{\"productId\":\"weekly\",\"type\":\"subs\"}]", call("getBillingProductsList", "productId", "weekly"));
        // purchase gives no answer within 2 s and adds nothing to the store; the purchase details
        // stay null while no purchase exists.
        assertNull(call("purchase", "productId", "weekly", "offerToken", "offer"));
        assertTrue(StoreForTests.purchases().isEmpty());
        assertNull(call("getPurchaseDetails"));

        // A purchased (not pending), acknowledged purchase; the details now echo its original
        // JSON.
        final String json = StoreForTests.addPurchase("weekly", false, true).getOriginalJson();
        assertEquals("success " + json, call("getPurchaseDetails"));
        // The status on billingChannel changes only after this refresh; the idle lets the
        // resulting event be printed.
        SubscriptionManager.getInstance().refreshSubscriptionStatus();
        Engine.idle(200);
        assertEquals("billingChannel <- billing/true", engine.printed.get(engine.printed.size() - 1));
    }

    @Test
    public void installReferrerWithoutStoreKeepsTheError() throws Exception {
        final String unsupported = "error FEATURE_NOT_SUPPORTED API not available on the current Play Store app.";
        assertEquals(unsupported, call("getInstallReferrer"));
        // The second call must reuse the same referrer client and report the same error.
        final Object client = plugin.referrerClient;
        assertEquals(unsupported, call("getInstallReferrer"));
        assertSame(client, plugin.referrerClient);
    }

    @Test
    public void installDateAndAppVersionComeFromPackageInfo() throws Exception {
        // The install date is the package's firstInstallTime, in milliseconds.
        assertEquals("success " + engine.getActivity().getPackageManager().getPackageInfo("com.galtalin", 0).firstInstallTime,
                call("getInstallDate"));
        assertEquals("success 1.2.5", call("getAppVersion"));
    }

    @Test
    public void setConsentAndUnknownMethods() throws Exception {
        assertEquals("success true", call("setConsent", "granted", true));
        // Granting consent sets both of the mediation adapter's consent values to 1.
        assertEquals("1 1", PangleMediationAdapter.getPAConsent() + " " + PangleMediationAdapter.getGDPRConsent());
        // A method the plugin does not handle answers notImplemented, not an error.
        assertEquals("notImplemented", call("deleteEverything"));
    }
}
