/*
 * Bridges billing-connection events to the subscription manager: a successful setup schedules a
 * purchase-status refresh on the main thread, while a disconnect is only logged.
 */
package app.billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class BillingConnectionListener implements BillingClientStateListener {
    public final SubscriptionManager subscriptionManager;

    public BillingConnectionListener(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(SubscriptionManager.getTag(), "onBillingServiceDisconnected");
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Response code 0 is the billing OK code; any other setup result schedules no refresh,
        // leaving the current subscription state untouched.
        if (billingResult.getResponseCode() == 0) {
            new Handler(Looper.getMainLooper()).postDelayed(subscriptionManager::refreshSubscriptionStatus, 100L);
        }
    }
}
