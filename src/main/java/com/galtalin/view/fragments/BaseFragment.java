/*
 * Shared base for screens hosted by MainActivity. It registers each fragment with the activity on
 * attach and again after the activity is created. View creation and state saving and restoring are
 * routed to overridable hooks. It supplies default toolbar behavior: a back listener when a return
 * section is set, plus overflow menu entries. Subclasses that need runtime permissions override
 * getPermissions and getRequestCode; checkPermissions then either reports them granted or starts a
 * request, and handlePermissionResult judges the matching system result.
 */
package com.galtalin.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.galtalin.MainActivity;
import com.galtalin.R;
import com.galtalin.view.callbacks.FragmentCallbacks;
import com.galtalin.view.dialogs.RequestPermissionsDialog;

public abstract class BaseFragment extends Fragment implements FragmentCallbacks {

    /**
     * Non-null only between onAttach and onDetach. The back listener and navigateToReturnSection
     * use it without a check.
     */
    protected MainActivity mainActivity;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }

    protected abstract View createContentView(LayoutInflater inflater, final ViewGroup container,
                                     Bundle savedInstanceState);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a MainActivity, so any subclass
        // must be hosted there.
        this.mainActivity = (MainActivity) context;
        mainActivity.onFragmentAttached(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mainActivity = null;
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mainActivity != null) {
            mainActivity.onFragmentActivityCreated(this);
        }
        // restoreState runs only on re-creation, after the activity has been told the fragment's
        // activity exists.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    protected void saveState(Bundle outState) {
    }

    @Override
    public boolean allowsNavigation() {
        return true;
    }

    @Override
    public View.OnClickListener getActionClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getNavigationClickListener() {
        // A fresh listener is built on each call. Without a return section there is no navigation
        // listener.
        if (hasReturnSection()) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.navigateBack();
                }
            };
        }
        return null;
    }

    @Override
    public void addMenuItems(Menu menu) {
        // The "my ringtones" entry is skipped for section 1 and when the fragment has no
        // arguments. A missing section key reads as -1, so the entry is shown. Order values 11 and
        // 12 keep it above About.
        if (getArguments() != null
                && getArguments().getInt("BaseFragment.ARG_SECTION_NUMBER", -1) != 1) {
            menu.add(Menu.NONE, R.id.menu_go_to_my_ringtones,
                    11, R.string.menu_go_to_my_ringtones)
                    .setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
        menu.add(Menu.NONE, R.id.menu_about,
                12, R.string.about)
                .setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_NEVER);
    }

    // Return true if the permissions has been already granted
    @Override
    public boolean checkPermissions(Activity activity) {
        // With no permissions declared (the default null) the method returns true and requests
        // nothing.
        if (getPermissions() != null && getPermissions().length > 0) {
            boolean permissionsGranted = true;
            for (String permission : getPermissions()) {
                // All permissions must be granted. The &= turns the flag false on the first denied
                // permission, and it stays false.
                permissionsGranted &= ContextCompat.checkSelfPermission(activity, permission) ==
                        PackageManager.PERMISSION_GRANTED;
            }
            if (!permissionsGranted) {
                boolean shouldShowRationale = false;
                // Example: permissions A and B, where A was denied before, so the rationale check
                // is true for A. The flag becomes true, and the explanatory dialog is shown
                // instead of the direct system prompt.
                for (String permission : getPermissions()) {
                    shouldShowRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permission);
                }
                if (shouldShowRationale) {
                    RequestPermissionsDialog.showPermissionRequest(getRequestCode(),
                            getPermissions(), (AppCompatActivity) activity);

                } else {
                    ActivityCompat.requestPermissions(activity, getPermissions(), getRequestCode());
                }
                // false means a request is now pending; the outcome arrives later through
                // handlePermissionResult.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean handlePermissionResult(int requestCode, String permissions[],
                                          int[] grantResults) {
        // Every grant result must be granted. An empty result array counts as not granted.
        boolean granted = requestCode == getRequestCode() && grantResults.length > 0;
        // A different request code makes granted false before the loop, and &= can never set it
        // back to true.
        for (int grantResult : grantResults) {
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * handlePermissionResult accepts only results whose request code equals this value.
     */
    protected int getRequestCode() {
        return 0;
    }

    protected String[] getPermissions() {
        return null;
    }

    public boolean navigateToReturnSection() {
        if (hasReturnSection() && getArguments() != null) {
            // hasReturnSection ensures the key holds a value of 0 or more, so getInt's missing-key
            // default of 0 is not reached here.
            mainActivity.showSection(getArguments().getInt("returnSectionNumber"));
            return true;
        }
        return false;
    }

    protected boolean hasReturnSection() {
        return getArguments() != null &&
                getArguments().getInt("returnSectionNumber", -1) >= 0;
    }
}
