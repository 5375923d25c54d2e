/*
 * Asks the user to confirm a runtime permission request before the system prompt appears.
 * showPermissionRequest builds a No/Yes confirmation whose message lists each permission's label,
 * stores the request code and permission array on the dialog, and shows it. onConfirm then passes
 * those same values to ActivityCompat.requestPermissions. fillArguments writes both values, and
 * onCreate reads them back, under the keys "requestCode" and "permissions".
 */
package com.galtalin.view.dialogs;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.galtalin.R;

public class RequestPermissionsDialog extends ConfirmationDialog {

    /**
     * Permission names are handed unchanged to the system request and are also iterated to build
     * the message.
     */
    private String[] permissions;
    private int requestCode;

    /**
     * Shows a confirmation listing the label of every requested permission; the system request
     * itself is made when Yes (onConfirm) is clicked.
     */
    public static void showPermissionRequest(int requestCode, String[] permissions,
                                             AppCompatActivity activity) {
        RequestPermissionsDialog dialog = new RequestPermissionsDialog();
        dialog.requestCode = requestCode;
        dialog.permissions = permissions;

        StringBuilder message = new StringBuilder(activity.getString(
                R.string.grant_permissions_message));
        message.append("\n");

        // The message is the intro, a blank line, then one quoted label per line. For example, two
        // permissions give the intro, an empty line and two labels. A name the package manager
        // does not know still adds its newline but no label.
        for (String permission : permissions) {
            message.append("\n");
            try {
                PermissionInfo permissionInfo = activity.getPackageManager()
                        .getPermissionInfo(permission, PackageManager.GET_META_DATA);
                message.append("'").append(permissionInfo.loadLabel(activity.getPackageManager()))
                        .append("'");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        dialog.setMessage(message.toString());
        dialog.setButton1TitleId(R.string.btn_no);
        dialog.setButton2TitleId(R.string.btn_yes);
        dialog.setUnique(true);
        dialog.showInActivity(activity);
    }

    public RequestPermissionsDialog() {
        super(R.layout.dialog_confirmation_no_title);
    }

    @Override
    public boolean onConfirm() {
        // The fragment can be detached when the click arrives. Without an activity no request is
        // sent, but the method still returns true.
        if (getActivity() != null) {
            ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
        }
        return true;
    }

    @Override
    protected void fillArguments(Bundle bundle) {
        super.fillArguments(bundle);
        // A request code of 0 is treated as unset and is not written.
        if (requestCode != 0) {
            bundle.putInt("requestCode", requestCode);
        }
        if (permissions != null) {
            bundle.putStringArray("permissions", permissions);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("requestCode")) {
                requestCode = savedInstanceState.getInt("requestCode");
            }
            if (savedInstanceState.containsKey("permissions")) {
                permissions = savedInstanceState.getStringArray("permissions");
            }
        }
    }
}
