/*
 * Checks AdActivity's continue button. A click disables the button and shows both progress views.
 * The activity then waits about ten seconds of main-looper time for an ad before finishing,
 * logging once under the AdHelper tag. Pressing back finishes the activity at once.
 */
package com.galtalin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    @Test
    public void continueWaitsTenSecondsForAnAdThenCloses() {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        View button = activity.findViewById(R.id.continue_button);
        button.performClick();
        assertFalse(button.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_layout).getVisibility());

        // After 9 s the wait has not ended: nothing is logged and the activity is not finishing.
        // Two more seconds pass the 10 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("AdHelper").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ShadowLog.getLogsForTag("AdHelper").size());
        assertTrue(activity.isFinishing());

        // A fresh activity is needed because the first one is already finishing.
        AdActivity other = Robolectric.buildActivity(AdActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
