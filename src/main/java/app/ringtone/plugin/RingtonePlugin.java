/*
 * Bridges a Flutter engine to Android media, ringtone, billing, install-referrer and ad-consent
 * features. Calls on the "plugins" method channel are dispatched by name in onMethodCall, and
 * billing subscription state is pushed to every listener of the "billingChannel" event stream.
 * Calls that launch another activity park their Result in pendingResults, keyed by method name,
 * and onActivityResult picks it up by request code: 101 for the editor and 102 for the
 * write-settings screen. Install-referrer requests queue their Results until one connection
 * answers, and the cached details or error then serve every later call. Most handlers use the
 * activity binding, so onAttachedToActivity must have run first.
 */
package app.ringtone.plugin;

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

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.google.ads.mediation.pangle.PangleMediationAdapter;
import com.galtalin.EditorActivity;
import com.galtalin.ringtone.MediaFile;
import com.galtalin.ringtone.Ringtone;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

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

public class RingtonePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener, EventChannel.StreamHandler {
  public MethodChannel channel;
  public final Gson gson = new GsonBuilder().create();
  public ActivityPluginBinding activityBinding;
  /**
   * Static, so these sinks are shared by every plugin instance; they are keyed by the listen id
   * Flutter passes to onListen, and broadcastBillingState writes to each one.
   */
  public static final Map<Object, EventChannel.EventSink> channels = new HashMap<>();
  /**
   * Holds at most one Result per method name, so a second openFile or openSettingsWritePermission
   * call made before the first returns replaces the earlier entry.
   */
  public final Map<String, MethodChannel.Result> pendingResults = new HashMap<>();
  /**
   * Set by getBillingProductsList; purchase searches only this list, so products must have been
   * fetched before buying.
   */
  public List<ProductDetails> products;
  public InstallReferrerClient referrerClient;
  /**
   * Results of getInstallReferrer calls that arrived while the referrer connection had not yet
   * answered.
   */
  public final List<MethodChannel.Result> pendingCallbacks = new ArrayList<>(1);
  /**
   * Together with referrerError this caches the single connection answer; nothing resets either
   * field, so the first answer is kept for the life of the plugin.
   */
  public ReferrerDetails referrerDetails = null;
  public Pair referrerError = null;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    // Both channels use the same binary messenger: stream listeners receive billing state, and
    // method calls go to onMethodCall.
    new EventChannel(binding.getBinaryMessenger(), "billingChannel").setStreamHandler(this);
    channel = new MethodChannel(binding.getBinaryMessenger(), "plugins");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    // referrerClient is created only by the first uncached getInstallReferrer call, so it can
    // still be null here.
    if (null != referrerClient) referrerClient.endConnection();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("searchMediaFiles")) {
      // The MediaStore query runs on a background thread, and the observer is tied to the activity
      // lifecycle, so the JSON reply is sent on the main thread while the activity is active.
      runAsync(() -> MediaStoreUtils.queryAudioFiles(null)).observe((FragmentActivity) activityBinding.getActivity(), (list) -> {
        if (null != list) result.success(gson.toJson(list));
      });
    } else if (call.method.equals("searchRingtoneFiles")) {
      // Reads the system ringtone list through RingtoneManager's cursor on a background thread.
      runAsync(() -> {
        final List<Ringtone> ringtones = new ArrayList<>();
        try {
          if (null != activityBinding.getActivity()) {
            final RingtoneManager ringtoneManager = new RingtoneManager(activityBinding.getActivity());
            ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
            final Cursor cursor = ringtoneManager.getCursor();

            if (null != cursor) {
              while (cursor.moveToNext()) {
                final long id = cursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
                final String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                final String prefix = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                // Each row's content URI is its URI column plus "/" plus the row id, so a prefix
                // ending in "/media" with id 42 gives ".../media/42". The resolved file is used
                // only for its size, which is 0 when no file is found.
                final File file = MediaStoreUtils.resolveFile(Uri.parse(prefix + "/" + id), false);
                final long size = null != file ? file.length() : 0;

                // Only titles containing "Ringtone" are kept; the id passed is 0, and the title is
                // given for both of the first two text arguments.
                if (title.contains("Ringtone")) {
                  ringtones.add(new Ringtone(0L, title, title, prefix + "/" + id, size));
                }
              }
            }
          }
        } catch (Throwable ignored) {
        }

        return ringtones;
      }).observe((FragmentActivity) activityBinding.getActivity(), (list) -> {
        if (null != list) result.success(gson.toJson(list));
      });
    } else if (call.method.equals("openFile")) {
      // The Result is stored before the editor starts, so onActivityResult can answer it under
      // request code 101.
      pendingResults.put(call.method, result);
      final String mediaFileJson = call.argument("mediaFile");
      final String ringtoneJson = call.argument("ringtone");
      // These numbers arrive as strings and are parsed here, so a missing or non-numeric argument
      // throws before the editor is launched.
      final long freeAudioLength = Long.valueOf((String) call.argument("freeAudioLength"));
      final long defaultAudioLength = Long.valueOf((String) call.argument("defaultAudioLength"));
      final double start = Double.valueOf((String) call.argument("start"));
      final double end = Double.valueOf((String) call.argument("end"));
      final MediaFile mediaFile = gson.fromJson(mediaFileJson, MediaFile.class);
      final Ringtone ringtone = gson.fromJson(ringtoneJson, Ringtone.class);
      final Intent intent = EditorActivity.createIntent(activityBinding.getActivity(), mediaFile, ringtone, freeAudioLength, defaultAudioLength, start, end);
      activityBinding.getActivity().startActivityForResult(intent, 101);
    } else if (call.method.equals("removeRingtone")) {
      final String ringtoneUri = call.argument("uri");
      final Uri uri = Uri.parse(ringtoneUri);
      RingtoneFileHelper.deleteRingtone(uri);
      result.success(true);
    } else if (call.method.equals("setDefaultRingtone")) {
      final String ringtoneUri = call.argument("uri");
      final Uri uri = Uri.parse(ringtoneUri);
      // Writing the system default ringtone needs the write-settings permission that
      // openSettingsWritePermission lets the user grant.
      RingtoneManager.setActualDefaultRingtoneUri(activityBinding.getActivity().getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);
      result.success(true);
    } else if (call.method.equals("shareFile")) {
      final Intent intent = new Intent(Intent.ACTION_SEND);
      final Uri uri = Uri.parse(call.argument("uri"));
      intent.setData(uri);
      intent.setType(call.argument("mimeType"));
      // The stream extra carries the URI to the chosen app, and the read-grant flag lets that app
      // open the content.
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activityBinding.getActivity().startActivity(Intent.createChooser(intent, "Share"));
      result.success(true);
    } else if (call.method.equals("renameFile")) {
      final Uri uri = Uri.parse(call.argument("uri"));
      final String name = call.argument("name");
      // Replies true when the MediaStore update changed at least one row; the new name is used for
      // both the title and the file name.
      result.success(MediaStoreUtils.updateTitleAndName(uri, name, name) > 0);
    } else if (call.method.equals("getFilePath")) {
      final Uri uri = Uri.parse(call.argument("uri"));
      final File file = MediaStoreUtils.resolveFile(uri, false);
      if (null != file) result.success(file.getPath());
      else result.success(null);
    } else if (call.method.equals("checkSettingsWritePermission")) {
      Settings.System.canWrite(activityBinding.getActivity());
      // The reply is the boolean from PermissionState.canWriteSettings().
      result.success(PermissionState.canWriteSettings());
    } else if (call.method.equals("openSettingsWritePermission")) {
      pendingResults.put(call.method, result);
      // Opens the system write-settings screen for this package; request code 102 routes the
      // return to onActivityResult, which replies with the permission state at that moment.
      final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
      intent.setData(Uri.parse("package:" + activityBinding.getActivity().getPackageName()));
      activityBinding.getActivity().startActivityForResult(intent, 102);
    } else if (call.method.equals("getBillingProductsList")) {
      SubscriptionManager.getInstance().fetchProducts(call.argument("productId")).observe((FragmentActivity) activityBinding.getActivity(), (list) -> {
        if (null != list) {
          products = (List<ProductDetails>) list;
          // Each product is turned back into a plain map: its toString() text is cut down to the
          // raw JSON and parsed with ParsedMapToken, so Flutter receives a JSON array of objects.
          result.success(gson.toJson(products.stream().map((row) -> {
            // Cut the raw JSON out of the product's toString() output
            String json = row.toString().replaceAll("ProductDetails\\{jsonString='", "");
            // For text like ProductDetails{jsonString='{"a":1}', parsedJson=..., the prefix
            // removal leaves {"a":1}', parsedJson=... and index points at the comma. substring(0,
            // index - 1) then drops both the comma and the closing quote, leaving {"a":1}.
            int index = json.indexOf(", parsedJson=");
            if (index > 0) {
              json = json.substring(0, index - 1);
            }
            return gson.fromJson(json, new ParsedMapToken(this));
          }).collect(Collectors.toList())));
        }
      });
    } else if (call.method.equals("purchase")) {
      final String productId = call.argument("productId");
      final String offerToken = call.argument("offerToken");
      // Only products from the last getBillingProductsList reply can be bought; an unknown product
      // id starts no billing flow.
      final ProductDetails product = products.stream().filter((x) -> x.getProductId().equals(productId)).findFirst().orElse(null);
      if (null != product) {
        final ImmutableList productDetails =
            ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offerToken).build());
        SubscriptionManager.getInstance().launchBillingFlow(
            activityBinding.getActivity(),
            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetails).build());
      }
    } else if (call.method.equals("getPurchaseDetails")) {
      // Replies with the raw purchase JSON of the current subscription once the subscription
      // LiveData holds a non-null value.
      SubscriptionManager.getInstance().getCurrentSubscription().observe((FragmentActivity) activityBinding.getActivity(), (x) -> {
        if (null != x) result.success(((Purchase) x).getOriginalJson());
      });
    } else if (call.method.equals("getInstallReferrer")) {
      getInstallReferrer(result);
    } else if (call.method.equals("getInstallDate")) {
      try {
        Context context = activityBinding.getActivity();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // firstInstallTime is in milliseconds since the epoch.
        result.success(packageInfo.firstInstallTime);
      } catch (Exception e) {
        result.error("Failed to load app install date", null, e);
      }
    } else if (call.method.equals("getAppVersion")) {
      try {
        Context context = activityBinding.getActivity();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        result.success(packageInfo.versionName.trim());
      } catch (PackageManager.NameNotFoundException e) {
        throw new IllegalStateException("App not installed");
      }
    } else if (call.method.equals("setConsent")) {
      // Unboxing throws if the "granted" argument is missing.
      boolean granted = (Boolean) call.argument("granted");

      Log.d("PluginsPlugin", "Pangle setConsent called with granted: " + granted);
      // The same flag is passed as 1 for granted and 0 for refused to both Pangle consent setters.
      PangleMediationAdapter.setPAConsent(granted ? 1 : 0);
      Log.d("PluginsPlugin", "Pangle setPAConsent completed with:" + granted);
      PangleMediationAdapter.setGDPRConsent(granted ? 1 : 0);
      Log.d("PluginsPlugin", "Pangle setGDPRConsent completed with:" + granted);
      result.success(true);
    } else {
      result.notImplemented();
    }
  }

  /**
   * Static bridge that lets the referrer listener reach this instance's synchronized response
   * handler.
   */
  public static void forwardReferrerResponse(RingtonePlugin plugin, int responseCode) {
    plugin.onReferrerResponse(responseCode);
  }

  /**
   * Sends the same state string to every current listener; with no listeners nothing is sent.
   */
  public static void broadcastBillingState(String state) {
    for (EventChannel.EventSink channel : channels.values()) channel.success(state);
  }

  /**
   * Answers from the cache. Details become a map of the seven referrer fields, and an error
   * becomes result.error with the stored code and message. With neither set the Result gets no
   * reply, which is why getInstallReferrer queues instead of calling this.
   */
  public final synchronized void replyWithReferrer(MethodChannel.Result result) {
    if (null != referrerDetails) {
      Map<String, Object> reply = new HashMap<>();
      reply.put("installReferrer", this.referrerDetails.getInstallReferrer());
      reply.put("referrerClickTimestampSeconds", this.referrerDetails.getReferrerClickTimestampSeconds());
      reply.put("installBeginTimestampSeconds", this.referrerDetails.getInstallBeginTimestampSeconds());
      reply.put("referrerClickTimestampServerSeconds", this.referrerDetails.getReferrerClickTimestampServerSeconds());
      reply.put("installBeginTimestampServerSeconds", this.referrerDetails.getInstallBeginTimestampServerSeconds());
      reply.put("installVersion", this.referrerDetails.getInstallVersion());
      reply.put("googlePlayInstantParam", this.referrerDetails.getGooglePlayInstantParam());
      result.success(reply);
    } else if (null != this.referrerError) {
      result.error((String) this.referrerError.first, (String) this.referrerError.second, null);
    }
  }

  /**
   * Runs once the referrer answer is cached, replying to every queued Result and then emptying the
   * queue. Because it is synchronized with getInstallReferrer, no Result can be added between the
   * replies and the clear.
   */
  public final synchronized void flushPendingReplies() {
    this.pendingCallbacks.forEach((result) -> replyWithReferrer(result));
    this.pendingCallbacks.clear();
  }

  /**
   * Work handed to runAsync; its return value becomes the LiveData value.
   */
  public interface ResultCallable {
    Object call();
  }

  /**
   * Each call starts its own thread. postValue delivers the value on the main thread, so observers
   * see it there, and a null return is posted as null, which the callers skip.
   */
  public final LiveData runAsync(ResultCallable task) {
    MutableLiveData liveData = new MediatorLiveData();
    new Thread(() -> liveData.postValue(task.call())).start();
    return liveData;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // After a configuration change the new activity goes through full attachment again, including
    // a fresh billing-state observer.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activityBinding = binding;
    activityBinding.addActivityResultListener(this);
    SubscriptionManager.getInstance().connect();
    // Each subscription-state change is pushed to all stream listeners as "billing/" plus the
    // state, for example "billing/true".
    SubscriptionManager.getInstance().getSubscriptionState().observe((FragmentActivity) activityBinding.getActivity(), (state) -> broadcastBillingState("billing/" + state));
  }

  @Override
  public void onListen(Object id, EventChannel.EventSink channel) {
    channels.put(id, channel);
    // A new listener immediately gets the current state, and an unset state counts as false,
    // giving "billing/false". Because this broadcasts, existing listeners receive the same message
    // again.
    broadcastBillingState("billing/" + Boolean.TRUE.equals(SubscriptionManager.getInstance().getSubscriptionState().getValue()));
  }

  @Override
  public void onCancel(Object id) {
    channels.remove(id);
  }

  @Override
  public void onDetachedFromActivity() {
    // Leaving the activity closes every listener's stream and drops any Results still waiting for
    // an activity result.
    if (activityBinding != null) activityBinding.removeActivityResultListener(this);
    activityBinding = null;

    for (EventChannel.EventSink channel : channels.values()) channel.endOfStream();
    channels.clear();
    pendingResults.clear();
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // For 101 a cancelled editor, or one that returns no data, is answered with null.
    if (requestCode == 101) {
      // The entry is removed whether or not it is answered, so a later return with the same code
      // finds nothing.
      final MethodChannel.Result result = pendingResults.get("openFile");
      pendingResults.remove("openFile");

      if (null != result && resultCode == Activity.RESULT_OK && null != data) {
        Map<String, Object> map = new HashMap<>();
        // The editor's ringtone parcelable, billing flag, start and end are put into one JSON
        // object; start and end default to -1 when they are absent.
        map.put("ringtone", data.getParcelableExtra("ringtone"));
        map.put("showBilling", data.getBooleanExtra("showBilling", false));
        map.put("start", data.getDoubleExtra("start", -1));
        map.put("end", data.getDoubleExtra("end", -1));
        result.success(gson.toJson(map));
        return true;
      } else if (null != result) {
        result.success(null);
        return true;
      }
    } else if (requestCode == 102) {
      final MethodChannel.Result result = pendingResults.get("openSettingsWritePermission");
      pendingResults.remove("openSettingsWritePermission");

      if (null != result) {
        result.success(PermissionState.canWriteSettings());
        return true;
      }
    }

    // Returning false leaves other request codes, and returns with no pending Result, to the other
    // listeners.
    return false;
  }

  public final synchronized void getInstallReferrer(MethodChannel.Result result) {
    // A cached answer replies at once; otherwise the Result is queued, and a connection is opened
    // only if none is already waiting for an answer.
    if (hasReferrerResult()) replyWithReferrer(result);
    else {
      this.pendingCallbacks.add(result);
      if (!isReferrerConnecting()) {
        // Needs an attached activity to build the client.
        this.referrerClient = InstallReferrerClient.newBuilder(activityBinding.getActivity()).build();
        this.referrerClient.startConnection(new InstallReferrerStateListener() {
          @Override
          public void onInstallReferrerSetupFinished(int responseCode) {
            forwardReferrerResponse(RingtonePlugin.this, responseCode);
          }

          @Override
          public void onInstallReferrerServiceDisconnected() {
          }
        });
      }
    }
  }

  /**
   * Maps the response code to cached details or an error pair; an OK answer whose fetch throws
   * RemoteException is stored as BAD_STATE. After this, queued and later calls are answered from
   * the cache, and the connection is ended.
   */
  public final synchronized void onReferrerResponse(int responseCode) {
    switch (responseCode) {
      case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
        this.referrerError = new Pair<>(
            "SERVICE_DISCONNECTED",
            "Play Store service is not connected now - potentially transient state.");
        break;
      case InstallReferrerClient.InstallReferrerResponse.OK:
        try {
          this.referrerDetails = this.referrerClient.getInstallReferrer();
        } catch (RemoteException exception) {
          this.referrerError = new Pair<>("BAD_STATE", "Result is null.");
        }
        break;
      case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
        this.referrerError = new Pair<>(
            "SERVICE_UNAVAILABLE", "Connection couldn't be established.");
        break;
      case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
        this.referrerError = new Pair<>(
            "FEATURE_NOT_SUPPORTED", "API not available on the current Play Store app.");
        break;
      case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
        this.referrerError = new Pair<>(
            "DEVELOPER_ERROR", "General errors caused by incorrect usage.");
        break;
      case InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR:
        this.referrerError = new Pair<>(
            "PERMISSION_ERROR", "App is not allowed to bind to the Service.");
        break;
      default:
        this.referrerError =
            new Pair<>("UNKNOWN_ERROR", "InstallReferrerClient returned unknown response code.");
    }

    flushPendingReplies();
    this.referrerClient.endConnection();
  }

  /**
   * True only between starting a connection and caching its answer.
   */
  public final synchronized boolean isReferrerConnecting() {
    return this.referrerClient != null && !hasReferrerResult();
  }

  public final synchronized boolean hasReferrerResult() {
    return this.referrerDetails != null || this.referrerError != null;
  }
}
