/*
 * Checks that MediaPermissionActivity finishes with RESULT_OK only when READ_MEDIA_AUDIO ends up
 * granted, either by a fresh request or by an earlier grant. It finishes with RESULT_CANCELED on a
 * denial or on the decline button. Each tap() builds a new activity, clicks one button and answers
 * any permission request before it reads the result code.
 */
package com.galtalin.view;

import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.galtalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaPermissionActivityTest {

    /** Taps a button; answers the permission request, if one was made, with grant. Returns the result code. */
    private static int tap(int button, Integer grant) {
        MediaPermissionActivity activity = Robolectric.buildActivity(MediaPermissionActivity.class).setup().get();
        activity.findViewById(button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A grant value is passed exactly when a request is expected; null asserts that no request
        // was made, as after Don't allow or when the permission is already held.
        assertEquals(grant != null, request != null);
        if (request != null) {
            assertArrayEquals(new String[]{READ_MEDIA_AUDIO}, request.requestedPermissions);
            // While the request is pending, the activity must still be open.
            assertFalse(activity.isFinishing());
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
            // Runs the work posted by the result callback before the test checks that the activity
            // is finishing.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void allowAsksForAudioAndAGrantClosesWithOk() {
        assertEquals(RESULT_OK, tap(R.id.allowAndContinue, PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void denialDontAllowAndAnEarlierGrant() {
        assertEquals(RESULT_CANCELED, tap(R.id.allowAndContinue, PackageManager.PERMISSION_DENIED));
        assertEquals(RESULT_CANCELED, tap(R.id.dontAllow, null));
        // The permission is granted at the application level, so the next activity sees it and
        // finishes with OK without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_MEDIA_AUDIO);
        assertEquals(RESULT_OK, tap(R.id.allowAndContinue, null));
    }
}
