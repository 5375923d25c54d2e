/*
 * Exercises MainActivity's section navigation and BaseFragment's permission handling. Each test
 * builds the activity from launch extras; with no section number it shows About, and
 * returnSectionNumber controls where Up goes. Section is a minimal BaseFragment that needs storage
 * permission under request code 9. It lets the tests drive the rationale dialog, the permission
 * request and the result check. shown idles the main looper first, because fragment transactions
 * and clicks post their work there.
 */
package com.galtalin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtalin.view.AboutFragment;
import com.galtalin.view.fragments.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    private MainActivity activity;

    /** A section needing a permission. */
    public static class Section extends BaseFragment {
        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new View(inflater.getContext());
        }

        @Override
        public String getTitle() {
            return "Section";
        }

        @Override
        public void putSectionArgs(Bundle args) {
        }

        @Override
        protected int getRequestCode() {
            return 9;
        }

        @Override
        protected String[] getPermissions() {
            return new String[]{STORAGE};
        }
    }

    /**
     * Builds and fully sets up MainActivity from an intent carrying the extras; the activity field
     * then points at the new instance.
     */
    private void start(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(extras);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Fragment shown() {
        // Drained first so that pending transactions are applied before the fragment in the
        // content container is looked up.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Inflates the options menu into a fresh RoboMenu and counts its items; the count depends on
     * the fragment shown.
     */
    private int menuSize() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.size();
    }

    @Test
    public void aboutOpensInfoAndBackReturns() {
        start(new Bundle());
        assertEquals("About", activity.getTitle());
        assertEquals("1.2.5", ((TextView) shown().getView().findViewById(R.id.version)).getText());
        // About shows no menu entries.
        assertEquals(0, menuSize());
        shown().getView().findViewById(R.id.terms).performClick();
        assertTrue(((TextView) shown().getView().findViewById(R.id.info)).getText().toString()
                .startsWith("Terms of use\n\nRingtone Maker lets you"));
        assertEquals("Terms of use", activity.getTitle());
        // Back pops the terms page and returns to About instead of finishing.
        activity.onBackPressed();
        assertTrue(shown() instanceof AboutFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void navigationGoesToTheReturnSectionAndMenuEntriesFollowTheSection() {
        Bundle extras = new Bundle();
        extras.putInt("returnSectionNumber", 4);
        start(extras);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The return section opens without the launch arguments, so it has no return section
        assertTrue(shown() instanceof AboutFragment);
        // Up now returns false, so the activity does not handle it.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Section section = new Section();
        // The same bundle serves as Section's arguments, so changing the section number below
        // changes what the menu sees without a new transaction.
        extras.putInt("BaseFragment.ARG_SECTION_NUMBER", 3);
        section.setArguments(extras);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, section).commitNow();
        // Section 3 shows two entries; after switching to section 1, only one remains.
        assertEquals(2, menuSize());
        extras.putInt("BaseFragment.ARG_SECTION_NUMBER", 1);
        assertEquals(1, menuSize());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        assertTrue(shown() instanceof AboutFragment);
        // Going to my ringtones finishes this activity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_go_to_my_ringtones));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionRationaleOrRequestAndEveryGrantCounts() {
        start(new Bundle());
        Section section = new Section();
        // With the permission denied and a rationale wanted, checkPermissions returns false.
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertFalse(section.checkPermissions(activity));
        ShadowLooper.idleMainLooper();
        // Nothing has been requested yet; the rationale dialog, tagged dialog, comes first.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Clicks the dialog's button1 and runs all UI tasks, delayed ones included, so its
        // handling is done before the next check.
        dialog.getView().findViewById(R.id.button1).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // Without a rationale the permission is requested directly, under the section's request
        // code 9.
        assertFalse(section.checkPermissions(activity));
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] two = {STORAGE, "android.permission.RECORD_AUDIO"};
        // The result counts only when the code is 9 and every entry is 0 (granted). A single -1
        // (denied) or code 8 gives false.
        assertTrue(section.handlePermissionResult(9, two, new int[]{0, 0}));
        assertFalse(section.handlePermissionResult(9, two, new int[]{0, -1}));
        assertFalse(section.handlePermissionResult(8, two, new int[]{0, 0}));
    }
}
