/*
 * Stores whether the user has any subscription as one boolean preference, which reads as false
 * until something has been written.
 */
package app.billing;

import app.ringtone.AppContext;
import app.ringtone.SharedPrefs;

public abstract class SubscriptionPrefs {

    public static void setHasAnySubscriptions(boolean has) {
        SharedPrefs.putBoolean(AppContext.get(), "has_any_subscriptions", has);
    }

    public static boolean hasAnySubscriptions() {
        return SharedPrefs.getBoolean(AppContext.get(), "has_any_subscriptions", false);
    }
}
