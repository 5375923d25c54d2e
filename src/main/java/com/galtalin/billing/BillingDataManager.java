/*
 * Keeps a single Google Play Billing connection and tracks whether the user holds an active
 * subscription. startConnection builds the client, and its setup callback queries owned
 * subscriptions. Purchased but unacknowledged items get acknowledged, and the shared
 * subscriptionState LiveData and SubscriptionPrefs are updated from both the query and the
 * acknowledgement callbacks. Every public query method reads billingClient, which is only assigned
 * in startConnection, so that must run first.
 */
package com.galtalin.billing;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import app.billing.SubscriptionPrefs;
import app.ringtone.AppContext;

public class BillingDataManager implements LifecycleObserver {
    private static final String TAG = "com.galtalin.billing.BillingDataManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built object.
     */
    private static volatile BillingDataManager instance;
    /**
     * Written from billing callbacks through postValue, so it updates safely from any thread.
     * SubscriptionPrefs is given the same value each time.
     */
    private final MediatorLiveData<Boolean> subscriptionState = new MediatorLiveData<>();

    private BillingClient billingClient;

    private final BillingClientStateListener billingListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            Log.i(TAG, "onBillingServiceDisconnected");
        }

        // Runs the subscription query whatever the setup result code is. If setup failed, the
        // client is not ready and hasAnyAcknowledgedSubscriptions just logs and returns.
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            hasAnyAcknowledgedSubscriptions();
        }
    };

    private BillingDataManager() {
    }

    public static BillingDataManager getInstance() {
        if (instance == null) {
            synchronized (BillingDataManager.class) {
                if (instance == null) {
                    instance = new BillingDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null list can come from the purchases listener, so it is ignored rather than iterated.
     */
    private void acknowledgePurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }

        for (Purchase purchase : purchases) {
            acknowledgePurchase(purchase);
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Purchase state 1: purchased
        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
            // Only purchases in the purchased state that Play has not yet recorded as acknowledged
            // reach this point, so re-running a query does not acknowledge twice.
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.acknowledgePurchase(acknowledgeParams, billingResult -> onAcknowledgeResponse(billingResult));
        }
    }

    // Listener for purchase updates from the billing client.
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated: " + billingResult);
        // Response code 0 is the billing OK code. On any other code, such as a cancelled flow, the
        // purchases are left alone.
        if (billingResult.getResponseCode() == 0) {
            acknowledgePurchases(purchases);
        }
    }

    /**
     * The listener set here receives the outcome of launchBillingFlow. enablePendingPurchases lets
     * pending purchases be delivered, and the state check in acknowledgePurchase filters them out.
     */
    private BillingClient buildBillingClient() {
        return BillingClient.newBuilder(AppContext.getContext())
                .setListener((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases))
                .enablePendingPurchases()
                .build();
    }

    private void onSubscriptionsQueried(
            BillingResult billingResult,
            List<Purchase> purchases
    ) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == 0) {
            // Acknowledgement is asynchronous, so the loop below counts only purchases already
            // acknowledged. For example, one purchased but unacknowledged item first posts false
            // here, then onAcknowledgeResponse posts true once Play confirms it.
            acknowledgePurchases(purchases);
            boolean subscriptionState = false;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == 1 &&
                        purchase.isAcknowledged()
                ) {
                    subscriptionState = true;
                    break;
                }
            }
            SubscriptionPrefs.setHasAnySubscriptions(subscriptionState);
            this.subscriptionState.postValue(subscriptionState);
        } else {
            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
            // A failed query is treated as not subscribed, which overwrites any stored true value.
            SubscriptionPrefs.setHasAnySubscriptions(false);
            this.subscriptionState.postValue(Boolean.FALSE);
        }
    }

    private void onAcknowledgeResponse(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Success only ever sets the state to true. A failed acknowledgement is logged and leaves
        // the current state unchanged.
        if (responseCode == 0) {
            subscriptionState.postValue(Boolean.TRUE);
            SubscriptionPrefs.setHasAnySubscriptions(true);
        } else {
            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    private static void onFirstPurchaseResponse(
            MutableLiveData<Purchase> liveData,
            BillingResult billingResult,
            List<Purchase> purchases
    ) {
        if (billingResult.getResponseCode() == 0) {
            // Posts only the first purchase in the list. An empty list posts nothing, so observers
            // never receive a value.
            for (Purchase purchase : purchases) {
                liveData.postValue(purchase);
                break;
            }
        } else {
            Log.e(TAG, "onProductDetailsResponse: " + billingResult);
        }
    }

    private static void onProductsResponse(
            MutableLiveData<List> liveData,
            BillingResult billingResult,
            List productDetailsList
    ) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == 0) {
            // The list is posted as returned, without filtering. A failure posts nothing and only
            // logs.
            liveData.postValue(productDetailsList);
        } else {
            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    public void launchBillingFlow(
            Activity activity,
            BillingFlowParams billingFlowParams
    ) {
        // The purchase result does not come back here. It arrives later through
        // onPurchasesUpdated, so this method only logs the response of starting the flow.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
            return;
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
    }

    public void startConnection() {
        // Each call builds a fresh client and replaces the previous reference, without ending the
        // old connection.
        billingClient = buildBillingClient();
        billingClient.startConnection(billingListener);
    }

    public void endConnection() {
        // The reference is kept after ending, so a later call needs startConnection again before
        // the client is usable.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    public LiveData<Purchase> getCurrentSubscription() {
        Log.i(TAG, "getCurrentSubscription");
        // A new LiveData is created for every call, and only the query callback below writes to
        // it.
        MutableLiveData<Purchase> subscription = new MediatorLiveData<>();
        QueryPurchasesParams queryPurchaseParams = QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build();
        billingClient.queryPurchasesAsync(queryPurchaseParams,
                (billingResult, purchases) -> onFirstPurchaseResponse(subscription, billingResult, purchases)
        );
        return subscription;
    }

    public LiveData<Boolean> getSubscriptionState() {
        return subscriptionState;
    }

    public LiveData<List> getProductsList(String productId) {
        MutableLiveData<List> productDetailsList = new MediatorLiveData<>();
        // When the client is not ready, the returned LiveData is never given a value by this call.
        if (!billingClient.isReady()) {
            Log.i(TAG, "getProductsList: BillingClient is not ready");
            return productDetailsList;
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType("subs")
                        .build()
        );
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build(),
                (billingResult, productDetailsResult) ->
                        onProductsResponse(productDetailsList, billingResult, productDetailsResult)
        );

        return productDetailsList;
    }

    public void hasAnyAcknowledgedSubscriptions() {
        if (!billingClient.isReady()) {
            Log.i(TAG, "hasAnyAcknowledgedSubscriptions: BillingClient is not ready");
            return;
        }
        // The result flows into onSubscriptionsQueried, which acknowledges new purchases and
        // updates both subscriptionState and SubscriptionPrefs.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("subs")
                        .build(),
                (billingResult, purchases) -> onSubscriptionsQueried(billingResult, purchases)
        );
    }
}
