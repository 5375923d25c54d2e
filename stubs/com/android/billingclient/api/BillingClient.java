/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, not served
 * here). The store it talks to answers UNPAID: it holds no purchase unless a test's own call to
 * StoreForTests adds one, a billing flow takes no payment and reports USER_CANCELED, and the
 * products asked for come back built from the query (id, type). Listeners run on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    static final int SERVICE_DISCONNECTED = -1;
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_NOT_OWNED = 8;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub, and no Play Store service is bound.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup always succeeds here. The library can report failure or call
     * onBillingServiceDisconnected, which this stub never calls.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows no payment sheet: the flow ends at once as if the person had cancelled it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED, "Service disconnected");
        }
        final List<String> productIds = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            productIds.add(product.productId);
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(USER_CANCELED, "User canceled the purchase of " + productIds), null));
        return new BillingResult(OK, "Billing flow of " + productIds + " shown; the store takes no payment");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        final BillingResult result = answer();
        final List<Purchase> purchases = new ArrayList<>();
        if (result.getResponseCode() == OK) {
            purchases.addAll(Store.purchases);
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        final BillingResult result = answer();
        final List<ProductDetails> products = new ArrayList<>();
        if (result.getResponseCode() == OK) {
            // Every requested product comes back with only id and type. The library leaves out
            // unknown products and adds names and prices.
            for (QueryProductDetailsParams.Product product : params.productList) {
                try {
                    products.add(new ProductDetails(new JSONObject().put("productId", product.productId)
                            .put("type", product.productType).toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result, products));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = answer();
        if (result.getResponseCode() == OK && !Store.acknowledge(params.purchaseToken)) {
            result = new BillingResult(ITEM_NOT_OWNED, "Unknown purchase token");
        }
        final BillingResult answer = result;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private BillingResult answer() {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED, "Service disconnected");
        }
        return new BillingResult(Store.responseCode, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Neither a listener nor enablePendingPurchases is required here; the library's build()
         * throws IllegalArgumentException without them.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
