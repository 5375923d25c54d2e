/*
 * Test-only hook of the Play Billing stand-in (no part of the real library): the store's purchases
 * and the response code it answers queries with. The store starts unpaid; only a test's own call
 * adds a purchase. The app never calls this class.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class StoreForTests {
    static final List<Purchase> purchases = new ArrayList<>();
    static int responseCode = BillingClient.OK;

    private StoreForTests() {
    }

    /** Adds a purchase of productId to the store, pending or purchased, acknowledged or not. */
    public static Purchase addPurchase(String productId, boolean pending, boolean acknowledged) throws JSONException {
        final Purchase purchase = new Purchase(new JSONObject().put("productId", productId)
                .put("purchaseToken", "token_" + purchases.size()).put("purchaseState", pending ? 4 : 0)
                .put("acknowledged", acknowledged).toString(), "");
        purchases.add(purchase);
        return purchase;
    }

    /** The store's purchases as it holds them now. */
    public static List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    /** Makes every later query and acknowledgement answer with this response code. */
    public static void answerWith(int code) {
        responseCode = code;
    }

    /** Back to an unpaid store that answers OK. */
    public static void clear() {
        purchases.clear();
        responseCode = BillingClient.OK;
    }

    static boolean acknowledge(String purchaseToken) {
        for (int i = 0; i < purchases.size(); i++) {
            if (purchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                try {
                    purchases.set(i, new Purchase(new JSONObject(purchases.get(i).getOriginalJson())
                            .put("acknowledged", true).toString(), ""));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }
}
