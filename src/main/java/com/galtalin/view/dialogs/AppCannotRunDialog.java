/*
 * Shows a fixed error dialog that cannot be cancelled by Back or by touching outside. Its second
 * button, labelled Exit, finishes the hosting activity and the activities below it with the same
 * affinity. onPositive and onNegative do the same, so every reply closes those activities.
 */
package com.galtalin.view.dialogs;

import android.support.v7.app.AppCompatActivity;

import com.galtalin.R;

public class AppCannotRunDialog extends ConfirmationDialog {
    public AppCannotRunDialog() {
        super(R.layout.dialog_confirmation);
    }

    public static void showAppCannotRunDialog(AppCompatActivity activity) {
        AppCannotRunDialog dialog = new AppCannotRunDialog();
        dialog.setTitle("Error");
        dialog.setMessage("The app was unable to start correctly on this device");
        // A null string with no resource id leaves button1 with whatever text the layout gives it.
        dialog.setButton1Title(null);
        dialog.setButton2Title("Exit");
        dialog.setCancelable(false);
        dialog.setCanceledOnOutside(false);
        dialog.showInActivity(activity);
    }

    @Override
    public boolean onConfirm() {
        if (getActivity() != null) {
            getActivity().finishAffinity();
        }
        return true;
    }

    @Override
    public void onPositive() {
        if (getActivity() != null) {
            getActivity().finishAffinity();
        }
    }

    @Override
    public void onNegative() {
        if (getActivity() != null) {
            getActivity().finishAffinity();
        }
    }
}
