package com.galtalin.billing;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.j_2;
import androidx.lifecycle.o_2;
import androidx.lifecycle.q_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.galtalin.util.AppContextProvider;

import java.util.ArrayList;
import java.util.List;

import subscription.SubscriptionStatus;

public class BillingDataManager implements j_2 {
    private static final String TAG = "com.galtalin.billing.BillingDataManager";

    private static volatile BillingDataManager instance;
    private final o_2<Boolean> subscriptionState = new o_2<>();

    private d_2 billingClient;

    private final f_2 billingListener = new f_2() {
        @Override
        public void b() {
            Log.i(TAG, "onBillingServiceDisconnected");
        }

        @Override
        public void a(h_2 billingResult) {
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
        if (purchase.d() == 1 && !purchase.g()) {
            a_2 acknowledgeParams = a_2.b()
                    .b(purchase.e())
                    .a();

            billingClient.a(acknowledgeParams, billingResult -> onAcknowledgeResponse(billingResult));
        }
    }

    // Listener for purchase updates from the billing client.
    private void onPurchasesUpdated(h_2 billingResult, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated: " + billingResult);
        if (billingResult.b() == 0) {
            acknowledgePurchases(purchases);
        }
    }

    private d_2 buildBillingClient() {
        return d_2.e(AppContextProvider.getContext())
                .c((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases))
                .b()
                .a();
    }

    private void onSubscriptionsQueried(
            h_2 billingResult,
            List<Purchase> purchases
    ) {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        if (responseCode == 0) {
            acknowledgePurchases(purchases);
            boolean subscriptionState = false;
            for (Purchase purchase : purchases) {
                if (purchase.d() == 1 &&
                        purchase.g()
                ) {
                    subscriptionState = true;
                    break;
                }
            }
            SubscriptionStatus.setActive(subscriptionState);
            this.subscriptionState.j(subscriptionState);
        } else {
            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
            SubscriptionStatus.setActive(false);
            this.subscriptionState.j(Boolean.FALSE);
        }
    }

    private void onAcknowledgeResponse(h_2 billingResult) {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        if (responseCode == 0) {
            subscriptionState.j(Boolean.TRUE);
            SubscriptionStatus.setActive(true);
        } else {
            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    private static void onFirstPurchaseResponse(
            q_2<Purchase> liveData,
            h_2 billingResult,
            List<Purchase> purchases
    ) {
        if (billingResult.b() == 0) {
            for (Purchase purchase : purchases) {
                liveData.j(purchase);
                break;
            }
        } else {
            Log.e(TAG, "onProductDetailsResponse: " + billingResult);
        }
    }

    private static void onProductsResponse(
            q_2<List> liveData,
            h_2 billingResult,
            List productDetailsList
    ) {
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        if (responseCode == 0) {
            liveData.j(productDetailsList);
        } else {
            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    public void launchBillingFlow(
            Activity activity,
            g_2 billingFlowParams
    ) {
        if (!billingClient.c()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
            return;
        }
        h_2 billingResult = billingClient.d(activity, billingFlowParams);
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
    }

    public void startConnection() {
        billingClient = buildBillingClient();
        billingClient.h(billingListener);
    }

    public void endConnection() {
        if (billingClient != null) {
            billingClient.b();
        }
    }

    public LiveData<Purchase> getCurrentSubscription() {
        Log.i(TAG, "getCurrentSubscription");
        q_2<Purchase> subscription = new o_2<>();
        com.android.billingclient.api.o_2 queryPurchaseParams = com.android.billingclient.api.o_2.a()
                .b("subs")
                .a();
        billingClient.g(queryPurchaseParams,
                (billingResult, purchases) -> onFirstPurchaseResponse(subscription, billingResult, purchases)
        );
        return subscription;
    }

    public LiveData<Boolean> getSubscriptionState() {
        return subscriptionState;
    }

    public LiveData<List> getProductsList(String productId) {
        q_2<List> productDetailsList = new o_2<>();
        if (!billingClient.c()) {
            Log.i(TAG, "getProductsList: BillingClient is not ready");
            return productDetailsList;
        }

        List<com.android.billingclient.api.n_2.b_2> products = new ArrayList<>();
        products.add(
                com.android.billingclient.api.n_2.b_2.a()
                        .b(productId)
                        .c("subs")
                        .a()
        );
        billingClient.f(
                com.android.billingclient.api.n_2.a()
                        .b(products)
                        .a(),
                (billingResult, productDetailsResult) ->
                        onProductsResponse(productDetailsList, billingResult, productDetailsResult)
        );

        return productDetailsList;
    }

    public void hasAnyAcknowledgedSubscriptions() {
        if (!billingClient.c()) {
            Log.i(TAG, "hasAnyAcknowledgedSubscriptions: BillingClient is not ready");
            return;
        }
        billingClient.g(
                com.android.billingclient.api.o_2.a()
                        .b("subs")
                        .a(),
                (billingResult, purchases) -> onSubscriptionsQueried(billingResult, purchases)
        );
    }
}
