package app.ringtone.plugin;

import S4.d_2;
import S4.e_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.r_2;
import androidx.lifecycle.s_2;
import androidx.lifecycle.u_2;

import c6.a_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.google.ads.mediation.pangle.PangleMediationAdapter;
import com.galtalin.EditorActivity;
import com.galtalin.ringtone.MediaFile;
import com.galtalin.ringtone.Ringtone;

import g6.i_2;
import g6.k_2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.billing.SubscriptionManager;

import permission.PermissionState;

import app.ringtone.MediaStoreUtils;
import app.ringtone.RingtoneFileHelper;

/**
 * Bridges calls on the "plugins" method channel to media, ringtone, billing, install-referrer and
 * consent actions, and streams billing state on "billingChannel".
 */
public class RingtonePlugin implements a_2, i_2.c_2, d6.a_2, k_2, g6.c_2.d_2 {
  public i_2 channel;
  public final d_2 gson = new e_2().b();
  public d6.c_2 activityBinding;
  /**
   * Static, so listeners from every plugin instance share one map and all get each billing
   * broadcast.
   */
  public static final Map<Object, g6.c_2.b_2> channels = new HashMap<>();
  /**
   * Keyed by method name, so a second openFile or openSettingsWritePermission call before the
   * activity returns replaces the first result, and the first never gets a reply.
   */
  public final Map<String, i_2.d_2> pendingResults = new HashMap<>();
  public List<ProductDetails> products;
  public h2.a_2 referrerClient;
  /**
   * Callers of getInstallReferrer wait here while the referrer connection is being set up.
   */
  public final List<i_2.d_2> pendingCallbacks = new ArrayList<>(1);
  public h2.d_2 referrerDetails = null;
  public Q.d_2 referrerError = null;

  @Override
  public void t(a_2.b_2 binding) {
    new g6.c_2(binding.b(), "billingChannel").d(this);
    channel = new i_2(binding.b(), "plugins");
    channel.e(this);
  }

  @Override
  public void u(a_2.b_2 binding) {
    channel.e(null);
    // The referrer client is created only on the first getInstallReferrer call, so it may still be
    // null here.
    if (null != referrerClient) referrerClient.a();
  }

  @Override
  public void f(g6.h_2 call, i_2.d_2 result) {
    if (call.a.equals("searchMediaFiles")) {
      // The query runs on a new thread and the list comes back through the activity's lifecycle; a
      // null list gets no reply.
      runAsync(() -> MediaStoreUtils.queryAudioFiles(null)).f((androidx.fragment.app.r_2) activityBinding.i(), (list) -> {
        if (null != list) result.a(gson.r(list));
      });
    } else if (call.a.equals("searchRingtoneFiles")) {
      runAsync(() -> {
        final List<Ringtone> ringtones = new ArrayList<>();
        try {
          if (null != activityBinding.i()) {
            final RingtoneManager ringtoneManager = new RingtoneManager(activityBinding.i());
            ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
            final Cursor cursor = ringtoneManager.getCursor();

            if (null != cursor) {
              while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                final String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                final String prefix = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                final File file = MediaStoreUtils.resolveFile(Uri.parse(prefix + "/" + id), false);
                final long size = null != file ? file.length() : 0;

                // Only titles containing "Ringtone" are kept, and the match is case-sensitive.
                if (title.contains("Ringtone")) {
                  ringtones.add(new Ringtone(0L, title, title, prefix + "/" + id, size));
                }
              }
            }
          }
        } catch (Throwable ignored) {
        }

        return ringtones;
      }).f((androidx.fragment.app.r_2) activityBinding.i(), (list) -> {
        if (null != list) result.a(gson.r(list));
      });
    } else if (call.a.equals("openFile")) {
      // The result is answered later in onActivityResult under request code 101.
      pendingResults.put(call.a, result);
      final String mediaFileJson = call.a("mediaFile");
      final String ringtoneJson = call.a("ringtone");
      // These numbers arrive as strings, so a missing or non-numeric value throws here.
      final long freeAudioLength = Long.valueOf((String) call.a("freeAudioLength"));
      final long defaultAudioLength = Long.valueOf((String) call.a("defaultAudioLength"));
      final double start = Double.valueOf((String) call.a("start"));
      final double end = Double.valueOf((String) call.a("end"));
      final MediaFile mediaFile = gson.j(mediaFileJson, MediaFile.class);
      final Ringtone ringtone = gson.j(ringtoneJson, Ringtone.class);
      final Intent intent = EditorActivity.createIntent(activityBinding.i(), mediaFile, ringtone, freeAudioLength, defaultAudioLength, start, end);
      activityBinding.i().startActivityForResult(intent, 101);
    } else if (call.a.equals("removeRingtone")) {
      final String ringtoneUri = call.a("uri");
      final Uri uri = Uri.parse(ringtoneUri);
      RingtoneFileHelper.deleteRingtone(uri);
      result.a(true);
    } else if (call.a.equals("setDefaultRingtone")) {
      final String ringtoneUri = call.a("uri");
      final Uri uri = Uri.parse(ringtoneUri);
      RingtoneManager.setActualDefaultRingtoneUri(activityBinding.i().getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
    } else if (call.a.equals("shareFile")) {
      final Intent intent = new Intent(Intent.ACTION_SEND);
      final Uri uri = Uri.parse(call.a("uri"));
      intent.setData(uri);
      intent.setType(call.a("mimeType"));
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activityBinding.i().startActivity(Intent.createChooser(intent, "Share"));
    } else if (call.a.equals("renameFile")) {
      final Uri uri = Uri.parse(call.a("uri"));
      final String name = call.a("name");
      MediaStoreUtils.updateTitleAndName(uri, name, name);
    } else if (call.a.equals("getFilePath")) {
      final Uri uri = Uri.parse(call.a("uri"));
      final File file = MediaStoreUtils.resolveFile(uri, false);
      if (null != file) result.a(file.getPath());
      else result.a(null);
    } else if (call.a.equals("checkSettingsWritePermission")) {
      Settings.System.canWrite(activityBinding.i());
      result.a(PermissionState.canWriteSettings());
    } else if (call.a.equals("openSettingsWritePermission")) {
      pendingResults.put(call.a, result);
      final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
      // The "package:" URI opens the write-settings screen for this app only.
      intent.setData(Uri.parse("package:" + activityBinding.i().getPackageName()));
      activityBinding.i().startActivityForResult(intent, 102);
    } else if (call.a.equals("getBillingProductsList")) {
      SubscriptionManager.getInstance().fetchProducts(call.a("productId")).f((androidx.fragment.app.r_2) activityBinding.i(), (list) -> {
        if (null != list) {
          // Cached for the purchase call, which searches only this list, so products stays null
          // until this call has returned.
          products = (List<ProductDetails>) list;
          result.a(gson.r(products.stream().map((row) -> {
            // Cut the raw JSON out of the product's toString() output
            String json = row.toString().replaceAll("ProductDetails\\{jsonString='", "");
            // The index - 1 also drops the closing quote, e.g. "{"a":1}', parsedJson=..." becomes
            // "{"a":1}".
            int index = json.indexOf(", parsedJson=");
            if (index > 0) {
              json = json.substring(0, index - 1);
            }
            return gson.i(json, new ParsedMapToken(this));
          }).collect(Collectors.toList())));
        }
      });
    } else if (call.a.equals("purchase")) {
      final String productId = call.a("productId");
      final String offerToken = call.a("offerToken");
      // An unknown productId starts no billing flow and gets no reply.
      final ProductDetails product = products.stream().filter((x) -> x.getProductId().equals(productId)).findFirst().orElse(null);
      if (null != product) {
        final C3.u_2 productDetails =
            C3.u_2.s(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offerToken).build());
        SubscriptionManager.getInstance().launchBillingFlow(
            activityBinding.i(),
            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetails).build());
      }
    } else if (call.a.equals("getPurchaseDetails")) {
      SubscriptionManager.getInstance().getCurrentSubscription().f((androidx.fragment.app.r_2) activityBinding.i(), (x) -> {
        if (null != x) result.a(((Purchase) x).getOriginalJson());
      });
    } else if (call.a.equals("getInstallReferrer")) {
      getInstallReferrer(result);
    } else if (call.a.equals("getInstallDate")) {
      try {
        Context context1 = activityBinding.i();
        PackageInfo packageInfo = context1.getPackageManager().getPackageInfo(context1.getPackageName(), 0);
        result.a(packageInfo.firstInstallTime);
      } catch (Exception e) {
        result.b("Failed to load app install date", null, e);
      }
    } else if (call.a.equals("getAppVersion")) {
      try {
        Context context1 = activityBinding.i();
        PackageInfo packageInfo = context1.getPackageManager().getPackageInfo(context1.getPackageName(), 0);
        result.a(packageInfo.versionName.trim());
      } catch (PackageManager.NameNotFoundException e) {
        // Thrown instead of being returned as an error reply on the result.
        throw new IllegalStateException("App not installed");
      }
    } else if (call.a.equals("setConsent")) {
      // A missing "granted" unboxes null and throws.
      boolean granted = (Boolean) call.a("granted");

      Log.d("PluginsPlugin", "Pangle setConsent called with granted: " + granted);
      PangleMediationAdapter.setPAConsent(granted ? 1 : 0);
      Log.d("PluginsPlugin", "Pangle setPAConsent completed with:" + granted);
      PangleMediationAdapter.setGDPRConsent(granted ? 1 : 0);
      Log.d("PluginsPlugin", "Pangle setGDPRConsent completed with:" + granted);
    } else {
      // Methods not listed above are reported as not implemented.
      result.c();
    }
  }

  public static void forwardReferrerResponse(RingtonePlugin plugin, int responseCode) {
    plugin.onReferrerResponse(responseCode);
  }

  public static void broadcastBillingState(String state) {
    for (g6.c_2.b_2 channel : channels.values()) channel.a(state);
  }

  /**
   * If neither details nor an error are stored yet, nothing is sent.
   */
  public final synchronized void replyWithReferrer(i_2.d_2 result) {
    if (null != referrerDetails) {
      Map<String, Object> reply = new HashMap<>();
      reply.put("installReferrer", this.referrerDetails.d());
      reply.put("referrerClickTimestampSeconds", this.referrerDetails.f());
      reply.put("installBeginTimestampSeconds", this.referrerDetails.b());
      reply.put("referrerClickTimestampServerSeconds", this.referrerDetails.g());
      reply.put("installBeginTimestampServerSeconds", this.referrerDetails.c());
      reply.put("installVersion", this.referrerDetails.e());
      reply.put("googlePlayInstantParam", this.referrerDetails.a());
      result.a(reply);
    } else if (null != this.referrerError) {
      result.b((String) this.referrerError.a, (String) this.referrerError.b, null);
    }
  }

  /**
   * Every queued caller gets the same stored outcome, and then the queue is emptied.
   */
  public final synchronized void flushPendingReplies() {
    this.pendingCallbacks.forEach((result) -> replyWithReferrer(result));
    this.pendingCallbacks.clear();
  }

  public interface ResultCallable {
    Object call();
  }

  /**
   * Starts a new thread for each call; the caller observes the returned object for the value.
   */
  public final r_2 runAsync(ResultCallable task) {
    u_2 liveData = new s_2();
    new Thread(() -> liveData.j(task.call())).start();
    return liveData;
  }

  @Override
  public void g(d6.c_2 binding) {
    h(binding);
  }

  @Override
  public void b() {
    e();
  }

  @Override
  public void h(d6.c_2 binding) {
    activityBinding = binding;
    // Registers for activity results so request codes 101 and 102 come back to this plugin.
    activityBinding.e(this);
    SubscriptionManager.getInstance().connect();
    // Each state change goes to all listeners as "billing/" plus the state.
    SubscriptionManager.getInstance().getSubscriptionState().f((androidx.fragment.app.r_2) activityBinding.i(), (state) -> broadcastBillingState("billing/" + state));
  }

  @Override
  public void d(Object id, g6.c_2.b_2 channel) {
    channels.put(id, channel);
    // A new listener gets the current state at once; a null state is sent as "billing/false".
    broadcastBillingState("billing/" + Boolean.TRUE.equals(SubscriptionManager.getInstance().getSubscriptionState().e()));
  }

  @Override
  public void j(Object id) {
    channels.remove(id);
  }

  @Override
  public void e() {
    if (activityBinding != null) activityBinding.c(this);
    activityBinding = null;

    // Streams are ended and dropped, and pending results are cleared without a reply.
    for (g6.c_2.b_2 channel : channels.values()) channel.c();
    channels.clear();
    pendingResults.clear();
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // For 101 only RESULT_OK is handled; a cancelled editor leaves the stored result in the map.
    if (resultCode == Activity.RESULT_OK && requestCode == 101) {
      final i_2.d_2 result = pendingResults.get("openFile");
      pendingResults.remove("openFile");

      if (null != result && null != data) {
        Map<String, Object> map = new HashMap<>();
        map.put("ringtone", data.getParcelableExtra("ringtone"));
        map.put("showBilling", data.getBooleanExtra("showBilling", false));
        // -1 stands for a missing start or end extra.
        map.put("start", data.getDoubleExtra("start", -1));
        map.put("end", data.getDoubleExtra("end", -1));
        result.a(gson.r(map));
        return true;
      }
    } else if (requestCode == 102) {
      final i_2.d_2 result = pendingResults.get("openSettingsWritePermission");
      pendingResults.remove("openSettingsWritePermission");

      if (null != result) {
        result.a(Boolean.TRUE);
        return true;
      }
    }

    return false;
  }

  /**
   * A stored outcome is sent at once; otherwise the caller is queued and a connection starts
   * unless one is already in progress.
   */
  public final synchronized void getInstallReferrer(i_2.d_2 result) {
    if (hasReferrerResult()) replyWithReferrer(result);
    else {
      this.pendingCallbacks.add(result);
      if (!isReferrerConnecting()) {
        this.referrerClient = h2.a_2.c(activityBinding.i()).a();
        this.referrerClient.d(new h2.c_2() {
          @Override
          public void a(int responseCode) {
            forwardReferrerResponse(RingtonePlugin.this, responseCode);
          }

          @Override
          public void b() {
          }
        });
      }
    }
  }

  /**
   * The outcome is stored for good, so later calls reuse it without reconnecting, even after the
   * transient -1.
   */
  public final synchronized void onReferrerResponse(int responseCode) {
    switch (responseCode) {
      case -1:
        this.referrerError = new Q.d_2(
            "SERVICE_DISCONNECTED",
            "Play Store service is not connected now - potentially transient state.");
        break;
      case 0:
        try {
          this.referrerDetails = this.referrerClient.b();
        } catch (RemoteException exception) {
          this.referrerError = new Q.d_2("BAD_STATE", "Result is null.");
        }
        break;
      case 1:
        this.referrerError = new Q.d_2(
            "SERVICE_UNAVAILABLE", "Connection couldn't be established.");
        break;
      case 2:
        this.referrerError = new Q.d_2(
            "FEATURE_NOT_SUPPORTED", "API not available on the current Play Store app.");
        break;
      case 3:
        this.referrerError = new Q.d_2(
            "DEVELOPER_ERROR", "General errors caused by incorrect usage.");
        break;
      case 4:
        this.referrerError = new Q.d_2(
            "PERMISSION_ERROR", "App is not allowed to bind to the Service.");
        break;
      default:
        this.referrerError =
            new Q.d_2("UNKNOWN_ERROR", "InstallReferrerClient returned unknown response code.");
    }

    // Queued callers are answered before the client is closed.
    flushPendingReplies();
    this.referrerClient.a();
  }

  public final synchronized boolean isReferrerConnecting() {
    // A client exists but no outcome has arrived yet.
    return this.referrerClient != null && !hasReferrerResult();
  }

  public final synchronized boolean hasReferrerResult() {
    return this.referrerDetails != null || this.referrerError != null;
  }
}
