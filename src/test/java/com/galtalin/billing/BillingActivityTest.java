/*
 * Drives BillingActivity under Robolectric against StoreForTests and checks the product rows, the
 * selection, the Continue flow, closing, back handling, state restore and purchase handling. It
 * reads views, started intents and captured log lines. setUp clears the SubscriptionManager
 * singleton and the test store before every test, so nothing carries over from an earlier test.
 * Store replies and click work land on the paused main looper, so tests call idle() after opening
 * or clicking and before asserting.
 */
package com.galtalin.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.StoreForTests;
import com.galtalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;

import app.billing.SubscriptionManager;
import app.billing.SubscriptionPrefs;
import paywall.ProductItemView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @Before
    public void setUp() {
        // Resets the static instance so each test gets a manager of its own through getInstance().
        SubscriptionManager.instance = null;
        StoreForTests.clear();
    }

    public static void idle() {
        // Advances the paused main looper by one simulated second and runs every task due in that
        // time, including queued replies the activity waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static boolean logged(String text) {
        // Matches a substring against every log line captured so far, so a line logged at an
        // earlier step of the same test also counts.
        return ShadowLog.getLogs().stream().anyMatch((log) -> log.msg.contains(text));
    }

    private static ActivityController<BillingActivity> open(String source) {
        // setup() runs create, start and resume; the source string reaches the activity through
        // the intent that createIntent builds.
        return Robolectric.buildActivity(BillingActivity.class,
                BillingActivity.createIntent(RuntimeEnvironment.getApplication(), source)).setup();
    }

    private static ProductItemView row(BillingActivity activity, int index) {
        // getChildAt indexes the recycler's attached child views, so index is a position among the
        // laid-out rows.
        return (ProductItemView) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(index);
    }

    private static void clickContinue(BillingActivity activity) {
        // The idle lets the work posted by the click run before the caller asserts.
        activity.findViewById(R.id.continueBtn).performClick();
        idle();
    }

    @Test
    public void opensWithProductsListedAndLogsShow() {
        BillingActivity activity = open("settings").get();
        // Without this idle the list is still empty, as continueBeforeProductsArriveDoesNothing
        // shows.
        idle();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildCount());
        assertEquals("ringtone_premium_monthly", row(activity, 1).getText().toString());
        assertTrue(logged("logEvent: show (source settings)"));
    }

    @Test
    public void tapSelectsThatProductAlone() {
        BillingActivity activity = open("settings").get();
        idle();
        // Row 2 is tapped and then row 1, which checks that a new tap clears the earlier
        // selection.
        row(activity, 2).performClick();
        idle();
        row(activity, 1).performClick();
        idle();
        assertFalse(row(activity, 0).isSelected());
        assertTrue(row(activity, 1).isSelected());
        assertFalse(row(activity, 2).isSelected());
    }

    @Test
    public void continueStartsFlowOfSelectedProductAndStoreAnswersUnpaid() {
        BillingActivity activity = open("settings").get();
        idle();
        row(activity, 2).performClick();
        clickContinue(activity);
        assertTrue(logged("logEvent: continue_ringtone_premium_yearly"));
        assertTrue(logged("Billing flow of [ringtone_premium_yearly]"));
        // In the Play Billing library, code 1 is BillingResponseCode.USER_CANCELED; on it the
        // activity stays open and starts nothing.
        assertTrue(logged("onPurchasesUpdated: Response Code: 1"));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void continueWithoutSelectionUsesFirstProduct() {
        BillingActivity activity = open("settings").get();
        idle();
        // No row was tapped, so the first product, the weekly one, is used.
        clickContinue(activity);
        assertTrue(logged("Billing flow of [ringtone_premium_weekly]"));
    }

    @Test
    public void continueBeforeProductsArriveDoesNothing() {
        BillingActivity activity = open("settings").get();
        // No idle has run yet, so the product list is empty when Continue is tapped and nothing is
        // logged.
        clickContinue(activity);
        assertFalse(logged("continue_"));
        assertFalse(logged("Billing flow"));
    }

    @Test
    public void toolbarNavigationCloses() {
        BillingActivity activity = open("settings").get();
        ArrayList<View> found = new ArrayList<>();
        // The toolbar's navigation button is found by its content description rather than by an
        // id.
        activity.findViewById(R.id.toolbar).findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(logged("logEvent: close (source settings)"));
    }

    @Test
    public void backClosesExceptFromResumeWhereItOpensHome() {
        BillingActivity activity = open("settings").get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        BillingActivity fromResume = open("resume").get();
        // A source of "resume" turns back into a trip to the home screen: the activity does not
        // finish, it sets sentToHome and starts a CATEGORY_HOME intent.
        fromResume.onBackPressed();
        assertFalse(fromResume.isFinishing());
        assertTrue(SubscriptionManager.getInstance().sentToHome);
        assertTrue(shadowOf(fromResume).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void sourceSurvivesRecreation() {
        Bundle saved = new Bundle();
        // Only the saved bundle carries the source, because the new intent below has no extras;
        // the resume behaviour afterwards proves the source was restored from saved state.
        open("resume").saveInstanceState(saved);
        BillingActivity recreated = Robolectric.buildActivity(BillingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class)).setup(saved).get();
        recreated.onBackPressed();
        assertFalse(recreated.isFinishing());
        assertTrue(SubscriptionManager.getInstance().sentToHome);
    }

    @Test
    public void storeWithoutPurchaseLeavesNoSubscription() {
        // The flag is set to true first, so the test shows that the store's empty purchase list
        // clears it.
        SubscriptionPrefs.setHasAnySubscriptions(true);
        open("settings");
        idle();
        assertFalse(SubscriptionPrefs.hasAnySubscriptions());
    }

    @Test
    public void testPurchaseSubscribesAndOpensSubscribedScreen() throws Exception {
        // With a monthly purchase in the store at startup, the activity marks the subscription,
        // opens SubscribedActivity and finishes.
        StoreForTests.addPurchase("ringtone_premium_monthly", false, true);
        BillingActivity activity = open("settings").get();
        idle();
        assertEquals(Boolean.TRUE, SubscriptionManager.getInstance().getSubscriptionState().getValue());
        assertTrue(SubscriptionPrefs.hasAnySubscriptions());
        assertEquals(SubscribedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneClosesSubscribedScreen() {
        // SubscribedActivity is built without an intent; its Done button finishes it.
        SubscribedActivity activity = Robolectric.buildActivity(SubscribedActivity.class).setup().get();
        activity.findViewById(R.id.doneBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
