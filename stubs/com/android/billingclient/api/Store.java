/*
 * Part of the Play Billing stand-in (no class of the real library): what the store holds, its
 * purchases and the response code it answers queries with. It starts unpaid and the app has no way
 * to add a purchase: only the tests' own StoreForTests (under src/test) can.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Store {
    static final List<Purchase> purchases = new ArrayList<>();
    static int responseCode = BillingClient.OK;

    private Store() {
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
