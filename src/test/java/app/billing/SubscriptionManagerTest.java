/*
 * Robolectric tests of SubscriptionManager against the fake StoreForTests billing store. setUp
 * rebuilds the singleton and empties the store so that tests share no state. Each test seeds
 * purchases or an answer code, drives the manager, calls idle, then checks the published
 * subscription state and SubscriptionPrefs.
 */
package app.billing;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.StoreForTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.galtalin.billing.BillingActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {
    private SubscriptionManager manager;

    @Before
    public void setUp() {
        // Without this reset, getInstance would return the previous test's manager, with its
        // client and state.
        SubscriptionManager.instance = null;
        StoreForTests.clear();
        manager = SubscriptionManager.getInstance();
    }

    @Test
    public void refreshRetriesUntilClientIsReady() throws Exception {
        StoreForTests.addPurchase("ringtone_premium_weekly", false, true);
        manager.billingClient = manager.buildBillingClient();
        manager.refreshSubscriptionStatus();
        idle();
        // A refresh before the client connects publishes nothing yet.
        assertNull(manager.getSubscriptionState().getValue());
        // The listener does nothing, and refresh is not called again, so the TRUE below can come
        // only from the earlier refresh being retried once the connection is ready.
        manager.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        idle();
        assertEquals(Boolean.TRUE, manager.getSubscriptionState().getValue());
    }

    @Test
    public void acknowledgesOnlyPurchasedUnacknowledged() throws Exception {
        StoreForTests.addPurchase("ringtone_premium_weekly", true, false);
        manager.connect();
        idle();
        // This purchase stays unacknowledged and the state is FALSE, so it counts as neither
        // subscribed nor acknowledgeable.
        assertFalse(StoreForTests.purchases().get(0).isAcknowledged());
        assertEquals(Boolean.FALSE, manager.getSubscriptionState().getValue());

        StoreForTests.addPurchase("ringtone_premium_monthly", false, false);
        manager.refreshSubscriptionStatus();
        idle();
        assertFalse(StoreForTests.purchases().get(0).isAcknowledged());
        // Only the second purchase is acknowledged, and finding it turns the state TRUE and sets
        // the saved flag.
        assertTrue(StoreForTests.purchases().get(1).isAcknowledged());
        assertEquals(Boolean.TRUE, manager.getSubscriptionState().getValue());
        assertTrue(SubscriptionPrefs.hasAnySubscriptions());
    }

    @Test
    public void errorResponseMeansNotSubscribed() throws Exception {
        StoreForTests.addPurchase("ringtone_premium_weekly", false, true);
        StoreForTests.answerWith(6);
        // The flag is set beforehand so the test can show that the configured answer clears it
        // even though a purchase is stored.
        SubscriptionPrefs.setHasAnySubscriptions(true);
        manager.connect();
        idle();
        assertFalse(SubscriptionPrefs.hasAnySubscriptions());
        assertEquals(Boolean.FALSE, manager.getSubscriptionState().getValue());
    }
}
