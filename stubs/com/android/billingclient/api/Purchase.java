/*
 * Stand-in for Play Billing's Purchase (not served here): read from the purchase's JSON as the
 * library does (purchaseState 4 is pending, any other purchased; acknowledged unless it says not).
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    /** 1 purchased, 2 pending. */
    public int getPurchaseState() {
        return parsedJson.optInt("purchaseState", 1) == 4 ? 2 : 1;
    }

    public boolean isAcknowledged() {
        return parsedJson.optBoolean("acknowledged", true);
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
