package com.galtalin.view.callbacks;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

/**
 * What MainActivity asks of the section it shows.
 */
public interface FragmentCallbacks {
    void onShow();

    void onHide();

    boolean allowsNavigation();

    View.OnClickListener getActionClickListener();

    View.OnClickListener getNavigationClickListener();

    void addMenuItems(Menu menu);

    /**
     * True when the section may be shown now; otherwise the answer comes through
     * handlePermissionResult.
     */
    boolean checkPermissions(Activity activity);

    boolean handlePermissionResult(int requestCode, String permissions[], int[] grantResults);

    String getTitle();

    void putSectionArgs(Bundle args);
}
