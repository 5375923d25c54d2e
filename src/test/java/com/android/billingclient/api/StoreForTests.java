/*
 * The tests' hook into the Play Billing stand-in's store (no part of the real library): it adds
 * purchases and sets the response code the store answers with. It lives with the tests, so the app
 * can't call it.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class StoreForTests {
    private StoreForTests() {
    }

    /** Adds a purchase of productId to the store, pending or purchased, acknowledged or not. */
    public static Purchase addPurchase(String productId, boolean pending, boolean acknowledged) throws JSONException {
        final Purchase purchase = new Purchase(new JSONObject().put("productId", productId)
                .put("purchaseToken", "token_" + Store.purchases.size()).put("purchaseState", pending ? 4 : 0)
                .put("acknowledged", acknowledged).toString(), "");
        Store.purchases.add(purchase);
        return purchase;
    }

    /** The store's purchases as it holds them now. */
    public static List<Purchase> purchases() {
        return new ArrayList<>(Store.purchases);
    }

    /** Makes every later query and acknowledgement answer with this response code. */
    public static void answerWith(int code) {
        Store.responseCode = code;
    }

    /** Back to an unpaid store that answers OK. */
    public static void clear() {
        Store.purchases.clear();
        Store.responseCode = BillingClient.OK;
    }
}
