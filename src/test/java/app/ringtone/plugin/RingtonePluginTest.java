package app.ringtone.plugin;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import com.android.billingclient.api.StoreForTests;
import com.galtalin.EditorActivity;
import com.galtalin.R;
import com.galtalin.ringtone.MediaFile;
import com.google.ads.mediation.pangle.PangleMediationAdapter;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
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

@RunWith(RobolectricTestRunner.class)
public class RingtonePluginTest {
    private RingtonePlugin plugin;
    private Engine engine;

    @Before
    public void setUp() {
        SubscriptionManager.instance = null;
        StoreForTests.clear();
        RingtonePlugin.channels.clear();
        MediaStoreRows.register();
        engine = Engine.start(plugin = new RingtonePlugin());
    }

    private static MediaFile add(String title, int isRingtone) throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".wav");
        Files.write(file.toPath(), new byte[44]);
        final MediaFile mediaFile = MediaStoreRows.add(file, title, "audio/wav", 1000);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, isRingtone);
        RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse(mediaFile.getUri()), values, null, null);
        return mediaFile;
    }

    /** Calls the method with key/value arguments and waits up to 2 s for its reply (null for none). */
    private String call(String method, Object... keyValues) throws Exception {
        final Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        engine.printed.clear();
        engine.invoke("plugins", method, arguments);
        return reply(method);
    }

    private String reply(String method) throws Exception {
        for (int i = 0; i < 40; i++) {
            for (String line : engine.printed)
                if (line.startsWith(method + " -> "))
                    return line.substring(method.length() + 4);
            Engine.idle(50);
        }
        return null;
    }

    @Test
    public void searchMediaFilesListsAudioByTitle() throws Exception {
        add("Song", 0);
        add("Alarm", 1);
        assertTrue(call("searchMediaFiles").matches("success \\[\\{\"ringtoneId\":2,\"title\":\"Alarm\".*\"title\":\"Song\".*]"));
    }

    @Test
    public void searchRingtoneFilesKeepsRingtonesTitledRingtone() throws Exception {
        add("My Ringtone", 1);
        add("ringtone", 1);
        add("Ringtone song", 0);
        assertEquals("success [{\"id\":0,\"title\":\"My Ringtone\",\"displayName\":\"My Ringtone\","
                + "\"fileUrl\":\"content://media/external/audio/media/1\",\"size\":44}]", call("searchRingtoneFiles"));
    }

    @Test
    public void openFileRepliesWithTheEditorsResult() throws Exception {
        final File wav = MediaStoreRows.writeSine(new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.wav"), 8000, 10, 5);
        assertNull(call("openFile", "mediaFile", new Gson().toJson(MediaStoreRows.add(wav, "a", "audio/wav", 10000)),
                "ringtone", null, "freeAudioLength", "5000", "defaultAudioLength", "30000", "start", "-1", "end", "-1"));
        final ShadowActivity.IntentForResult started = shadowOf(engine.getActivity()).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started.intent).setup().get();
        final RingtoneEditorFragment fragment = (RingtoneEditorFragment) editor.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < 200 && fragment.selection == null; i++)
            Engine.idle(50);
        editor.findViewById(R.id.confirm).performClick();
        shadowOf(engine.getActivity()).receiveResult(started.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        assertEquals("success {\"showBilling\":true,\"start\":0.0,\"end\":10000.0}", reply("openFile"));

        assertTrue(call("openFile", "mediaFile", "{}").startsWith("error error "));
    }

    @Test
    public void removeRingtoneDeletesFileAndRow() throws Exception {
        final MediaFile mediaFile = add("Old", 1);
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Old.wav");
        assertEquals("success " + file.getPath(), call("getFilePath", "uri", mediaFile.getUri()));
        assertEquals("success true", call("removeRingtone", "uri", mediaFile.getUri()));
        assertFalse(file.exists());
        assertEquals("success null", call("getFilePath", "uri", mediaFile.getUri()));
    }

    @Test
    public void setDefaultRingtoneStoresTheUri() throws Exception {
        final MediaFile mediaFile = add("Tone", 1);
        assertNull(call("setDefaultRingtone", "uri", mediaFile.getUri()));
        assertEquals(mediaFile.getUri(), Settings.System.getString(engine.getActivity().getContentResolver(),
                Settings.System.RINGTONE));
    }

    @Test
    public void shareFileOpensChooserWithStream() throws Exception {
        assertNull(call("shareFile", "uri", "content://media/external/audio/media/7", "mimeType", "audio/wav"));
        final Intent chooser = shadowOf(engine.getActivity()).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " audio/wav content://media/external/audio/media/7",
                chooser.getAction() + " " + send.getAction() + " " + send.getType() + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void renameFileSetsTitleAndName() throws Exception {
        final MediaFile mediaFile = add("Song", 0);
        assertNull(call("renameFile", "uri", mediaFile.getUri(), "name", "Renamed"));
        assertTrue(call("searchMediaFiles").contains("\"title\":\"Renamed\",\"displayName\":\"Renamed\""));
    }

    @Test
    public void settingsWritePermissionIsCheckedAndOpened() throws Exception {
        assertEquals("success true", call("checkSettingsWritePermission"));
        engine.getActivity().getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), "com.galtalin", AppOpsManager.MODE_ERRORED);
        assertEquals("success false", call("checkSettingsWritePermission"));

        assertNull(call("openSettingsWritePermission"));
        final ShadowActivity.IntentForResult started = shadowOf(engine.getActivity()).getNextStartedActivityForResult();
        assertEquals(102 + " " + Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.galtalin",
                started.requestCode + " " + started.intent.getAction() + " " + started.intent.getData());
        shadowOf(engine.getActivity()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("success true", reply("openSettingsWritePermission"));
    }

    @Test
    public void billingProductsPurchaseAndDetailsStayUnpaid() throws Exception {
        assertEquals("success [{\"productId\":\"weekly\",\"type\":\"subs\"}]", call("getBillingProductsList", "productId", "weekly"));
        assertNull(call("purchase", "productId", "weekly", "offerToken", "offer"));
        assertTrue(ShadowLog.getLogsForTag(SubscriptionManager.TAG).get(0).msg.contains("[weekly]"));
        assertTrue(StoreForTests.purchases().isEmpty());
        assertNull(call("getPurchaseDetails"));
        assertEquals("success " + StoreForTests.addPurchase("weekly", false, true).getOriginalJson(),
                call("getPurchaseDetails"));
    }

    @Test
    public void billingChannelSendsStateAtOnceAndOnChange() throws Exception {
        engine.invoke("billingChannel", "listen", null);
        assertEquals("billingChannel <- billing/false", engine.printed.get(0));
        StoreForTests.addPurchase("weekly", false, true);
        SubscriptionManager.getInstance().refreshSubscriptionStatus();
        Engine.idle(200);
        assertEquals("billingChannel <- billing/true", engine.printed.get(engine.printed.size() - 1));
    }

    @Test
    public void installReferrerWithoutStoreKeepsTheError() throws Exception {
        final String unsupported = "error FEATURE_NOT_SUPPORTED API not available on the current Play Store app.";
        assertEquals(unsupported, call("getInstallReferrer"));
        final Object client = plugin.referrerClient;
        assertEquals(unsupported, call("getInstallReferrer"));
        assertSame(client, plugin.referrerClient);
    }

    @Test
    public void installDateAndAppVersionComeFromPackageInfo() throws Exception {
        assertEquals("success " + engine.getActivity().getPackageManager().getPackageInfo("com.galtalin", 0).firstInstallTime,
                call("getInstallDate"));
        assertEquals("success 1.2.5", call("getAppVersion"));
    }

    @Test
    public void setConsentPassesItToPangle() throws Exception {
        assertNull(call("setConsent", "granted", true));
        assertEquals("1 1", PangleMediationAdapter.getPAConsent() + " " + PangleMediationAdapter.getGDPRConsent());
        call("setConsent", "granted", false);
        assertEquals("0 0", PangleMediationAdapter.getPAConsent() + " " + PangleMediationAdapter.getGDPRConsent());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertEquals("notImplemented", call("deleteEverything"));
    }
}
