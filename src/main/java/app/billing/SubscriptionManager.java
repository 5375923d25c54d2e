package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.m_2;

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

public class SubscriptionManager implements m_2 {
    public static final String TAG = "o5.h";

    public final MediatorLiveData subscriptionState = new MediatorLiveData<>();
    public final BillingClientStateListener connectionListener = new BillingConnectionListener(SubscriptionManager.this);
    public static volatile SubscriptionManager instance = null;
    public BillingClient billingClient;

    public static String getTag() {
        return TAG;
    }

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

    public void connect() {
        billingClient = buildBillingClient();
        billingClient.h(connectionListener);
    }

    public void disconnect() {
        if (billingClient != null) {
            billingClient.b();
        }
    }

    public LiveData getCurrentSubscription() {
        Log.i(TAG, "getCurrentSubscription");
        MutableLiveData currentSubscription = new MediatorLiveData<>();
        QueryPurchasesParams queryParams = QueryPurchasesParams.a()
                .b("subs").a();
        billingClient.g(queryParams, (billingResult, list) -> {
            if (billingResult.b() == 0) {
                Iterator iterator = list.iterator();
                if (iterator.hasNext()) {
                    Purchase purchase = (Purchase) iterator.next();
                    currentSubscription.j(purchase);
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

    public LiveData fetchProducts(String subscriptionId) {
        MutableLiveData products = new MediatorLiveData<>();
        if (!billingClient.c()) {
            Log.i(TAG, "getProductsList: BillingClient is not ready");
            return products;
        }
        List productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.a()
                .b(subscriptionId)
                .c("subs")
                .a());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.a().b(productList).a();
        billingClient.f(queryProductDetailsParams,
                (billingResult, queryProductDetailsResult) -> {
                    int responseCode = billingResult.b();
                    String debugMessage = billingResult.a();
                    switch (responseCode) {
                        case 0:
                            products.j(queryProductDetailsResult);
                            break;
                        default:
                            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    }
                });
        return products;
    }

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
        if (!billingClient.c()) {
            new Handler(Looper.getMainLooper()).postDelayed(SubscriptionManager.this::refreshSubscriptionStatus, 500L);
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.a().b("subs").a();
        billingClient.g(params, (billingResult, purchases) -> {
            int responseCode = billingResult.b();
            String debugMessage = billingResult.a();

            switch (responseCode) {
                case 0:
                    handlePurchases(purchases);

                    boolean isSubscribed = false;

                    for (Object purchase : purchases) {
                        if ((((Purchase) purchase).b()) == 1 && ((Purchase) purchase).e()) {
                            isSubscribed = true;
                            break;
                        }
                    }
                    SubscriptionPrefs.setHasAnySubscriptions(isSubscribed);
                    subscriptionState.j(isSubscribed);
                    break;
                default:
                    Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    SubscriptionPrefs.setHasAnySubscriptions(false);
                    subscriptionState.j(false);
            }
        });
    }

    public final BillingClient buildBillingClient() {
        return BillingClient.e(AppContext.get())
                .d((billingResult, purchases) -> {
                    Log.i(TAG, "onPurchasesUpdated: " + billingResult);
                    if (billingResult.b() == 0) {
                        handlePurchases(purchases);
                    }
                })
                .b()
                .a();
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams) {
        if (!billingClient.c()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
            return;
        }
        BillingResult billingResult = billingClient.d(activity, billingFlowParams);
        int responseCode = billingResult.b();
        String debugMessage = billingResult.a();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
    }

    public final void acknowledgePurchase(Purchase purchase) {
        if (purchase.b() == 1) {
            if (!purchase.e()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.b()
                        .b(purchase.c())
                        .a();
                billingClient.a(acknowledgePurchaseParams, billingResult -> {
                    int responseCode = billingResult.b();
                    String debugMessage = billingResult.a();
                    switch (responseCode) {
                        case 0:
                            subscriptionState.j(true);
                            SubscriptionPrefs.setHasAnySubscriptions(true);
                            break;
                        default:
                            Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    }
                });
            }
        }
    }
}
