/*
 * Holds a single Google Play Billing connection and turns the user's subscription purchases into a
 * LiveData "subscribed" flag plus a stored preference. connect builds the client and starts the
 * connection, and the listener's setup callback then runs refreshSubscriptionStatus. That refresh
 * queries owned subscriptions, acknowledges new ones and posts whether any is purchased and
 * acknowledged. Purchases finished in the billing flow go through the same handlePurchases and
 * acknowledgePurchase path. The other query and flow methods use billingClient directly, so
 * connect must have run first.
 */
package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.LifecycleObserver;

import app.ringtone.AppContext;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubscriptionManager implements LifecycleObserver {
    public static final String TAG = "app.billing.SubscriptionManager";

    /**
     * Receives Boolean values only through postValue from billing callbacks, and has no value
     * until the first refresh or acknowledgement completes.
     */
    public final MediatorLiveData subscriptionState = new MediatorLiveData<>();
    public final BillingClientStateListener connectionListener = new BillingConnectionListener(SubscriptionManager.this);
    public static volatile SubscriptionManager instance = null;
    /**
     * Null until connect runs, and replaced with a new client on each connect call.
     */
    public BillingClient billingClient;
    /** Set when back on a paywall opened from "resume" sent the person to the home screen. */
    public boolean sentToHome;

    public static String getTag() {
        return TAG;
    }

    /**
     * Double-checked locking creates the instance lazily, and the volatile field stops a second
     * thread from seeing a half-built object.
     */
    public static SubscriptionManager getInstance() {
        if (instance == null) {
            synchronized (SubscriptionManager.class) {
                if (instance == null) {
                    instance = new SubscriptionManager();
                }
            }
        }
        return instance;
    }

    /**
     * The connection result arrives later through connectionListener, so isReady can still be
     * false right after this returns.
     */
    public void connect() {
        billingClient = buildBillingClient();
        billingClient.startConnection(connectionListener);
    }

    public void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * The LiveData is returned at once and later gets only the first subscription purchase from
     * the query; with no purchases or a failed query it never gets a value.
     */
    public LiveData getCurrentSubscription() {
        Log.i(TAG, "getCurrentSubscription");
        MutableLiveData currentSubscription = new MediatorLiveData<>();
        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                .setProductType("subs").build();
        billingClient.queryPurchasesAsync(queryParams, (billingResult, list) -> {
            if (billingResult.getResponseCode() == 0) {
                Iterator iterator = list.iterator();
                if (iterator.hasNext()) {
                    Purchase purchase = (Purchase) iterator.next();
                    currentSubscription.postValue(purchase);
                }
            } else {
                Log.e(TAG, "onProductDetailsResponse: " + billingResult);
            }
        });
        return currentSubscription;
    }

    public LiveData getSubscriptionState() {
        return subscriptionState;
    }

    /**
     * When the client is not ready, the returned LiveData stays empty; otherwise it gets the
     * details result for this one subscription ID, and errors are only logged.
     */
    public LiveData fetchProducts(String subscriptionId) {
        MutableLiveData products = new MediatorLiveData<>();
        if (!billingClient.isReady()) {
            Log.i(TAG, "getProductsList: BillingClient is not ready");
            return products;
        }
        List productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(subscriptionId)
                .setProductType("subs")
                .build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, queryProductDetailsResult) -> {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    switch (responseCode) {
                        case 0:
                            products.postValue(queryProductDetailsResult);
                            break;
                        default:
                            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    }
                });
        return products;
    }

    /**
     * A null list, which the purchases listener can deliver, is skipped; otherwise each purchase
     * is passed to acknowledgePurchase in order.
     */
    public final void handlePurchases(List purchases) {
        if (purchases != null) {
            Iterator iterator = purchases.iterator();

            while (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();
                acknowledgePurchase(purchase);
            }
        }

    }

    public void refreshSubscriptionStatus() {
        // Retry until the billing client is ready.
        if (!billingClient.isReady()) {
            new Handler(Looper.getMainLooper()).postDelayed(SubscriptionManager.this::refreshSubscriptionStatus, 500L);
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("subs").build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            switch (responseCode) {
                case 0:
                    // Acknowledging starts here but finishes asynchronously, so a purchase that is
                    // bought but not yet acknowledged does not count below; its own
                    // acknowledgement callback posts true later.
                    handlePurchases(purchases);

                    boolean isSubscribed = false;

                    // Example: one purchased but unacknowledged entry plus one pending entry gives
                    // false, while any single entry in state 1 that is acknowledged gives true.
                    for (Object purchase : purchases) {
                        if ((((Purchase) purchase).getPurchaseState()) == 1 && ((Purchase) purchase).isAcknowledged()) {
                            isSubscribed = true;
                            break;
                        }
                    }
                    SubscriptionPrefs.setHasAnySubscriptions(isSubscribed);
                    subscriptionState.postValue(isSubscribed);
                    break;
                // An error response clears both the stored flag and the LiveData, so a failed
                // query reads as not subscribed.
                default:
                    Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    SubscriptionPrefs.setHasAnySubscriptions(false);
                    subscriptionState.postValue(false);
            }
        });
    }

    /**
     * Purchases completed in the billing flow arrive at this listener, and only OK results reach
     * handlePurchases, so cancellations and errors are just logged. Pending purchases can be
     * delivered but are skipped by acknowledgePurchase.
     */
    public final BillingClient buildBillingClient() {
        return BillingClient.newBuilder(AppContext.get())
                .setListener((billingResult, purchases) -> {
                    Log.i(TAG, "onPurchasesUpdated: " + billingResult);
                    if (billingResult.getResponseCode() == 0) {
                        handlePurchases(purchases);
                    }
                })
                .enablePendingPurchases()
                .build();
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams) {
        // The outcome of the purchase itself arrives later through the listener set in
        // buildBillingClient; the code returned here only says whether the flow was launched.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
            return;
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
    }

    /**
     * Only purchases in state 1 (purchased) that are not yet acknowledged are sent; all others
     * change nothing. Success sets both the LiveData and the preference to true. A failure is only
     * logged, and the purchase stays unacknowledged, so a later refresh that returns it tries
     * again.
     */
    public final void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    switch (responseCode) {
                        case 0:
                            subscriptionState.postValue(true);
                            SubscriptionPrefs.setHasAnySubscriptions(true);
                            break;
                        default:
                            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    }
                });
            }
        }
    }

    /**
     * Resets sentToHome so the next paywall opening starts without the flag.
     */
    public void onPaywallClosed() {
        Log.i(TAG, "onPaywallClosed");
        sentToHome = false;
    }

    public void setSentToHome(boolean sentToHome) {
        this.sentToHome = sentToHome;
    }
}
