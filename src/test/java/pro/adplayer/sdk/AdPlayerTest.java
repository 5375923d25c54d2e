/*
 * Checks AdPlayer under Robolectric. The player is built from attribute strings as inflation would
 * build it, attached to and removed from a FrameLayout, and read back through its getters. The
 * tests also read the gravity it writes into its layout params and the lines its playback
 * controller logs. playback() sends a screen-off broadcast and reports the whole log so far along
 * with the application's receiver count. So the expected strings grow across calls and show a
 * receiver only while the player is attached.
 */
package pro.adplayer.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.galtalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdPlayerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AdPlayer inflate(String transition, int gravity) {
        AdPlayer player = new AdPlayer(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.adPlayerProKey, "home")
                .addAttribute(R.attr.adPlayerProType, "video").addAttribute(R.attr.adPlayerProTransition, transition).build());
        player.setLayoutParams(new FrameLayout.LayoutParams(200, 100, gravity));
        return player;
    }

    private String playback() {
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        StringBuilder log = new StringBuilder();
        // ShadowLog keeps every line since the test began, so each call repeats the earlier
        // entries.
        ShadowLog.getLogsForTag("AdPlaybackController").forEach((item) -> log.append(item.msg).append(';'));
        return log + " receivers " + shadowOf(activity.getApplication()).getRegisteredReceivers().size();
    }

    @Test
    public void readsXmlFollowsAttachVisibilityAndScreenOff() {
        AdPlayer player = inflate("BOTTOM", Gravity.END | Gravity.BOTTOM);
        assertEquals("home VIDEO BOTTOM", player.getAdPlayerProKey() + " " + player.getAdPlayerProType() + " "
                + player.getAdPlayerProTransition());

        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(player);
        ShadowLooper.idleMainLooper();
        // After attaching, the horizontal END became CENTER_HORIZONTAL, and the BOTTOM transition
        // gave TOP vertical gravity.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((FrameLayout.LayoutParams) player.getLayoutParams()).gravity);
        // Screen off pauses, window VISIBLE plays again, GONE pauses
        assertEquals("playing home;paused home; receivers 1", playback());
        // This call works here because the test sits in AdPlayer's package. The expected log below
        // gains one playing or paused line for each of these three calls.
        player.onWindowVisibilityChanged(View.VISIBLE);
        player.onWindowVisibilityChanged(View.GONE);
        player.onWindowVisibilityChanged(View.VISIBLE);
        root.removeView(player);
        // Removal logs nothing and unregisters the receiver, so the screen-off broadcast adds no
        // further pause.
        assertEquals("playing home;paused home;playing home;paused home;playing home; receivers 0", playback());
    }

    @Test
    public void transitionSetsVerticalGravity() {
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) inflate("left", Gravity.START | Gravity.TOP).getLayoutParams()).gravity);
        // An unknown transition reads as null, yet the player still centers horizontally and keeps
        // the BOTTOM vertical gravity.
        AdPlayer player = inflate("diagonal", Gravity.RIGHT | Gravity.BOTTOM);
        assertNull(player.getAdPlayerProTransition());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) player.getLayoutParams()).gravity);
        assertNull(AdPlayerTransition.fromString(null));
        assertNull(AdPlayerType.fromString("carousel"));
    }
}
