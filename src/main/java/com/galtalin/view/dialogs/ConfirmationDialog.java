/*
 * Turns CustomDialog's two buttons into callbacks: button1 dismisses and then calls onPositive,
 * button2 dismisses only when onConfirm returns true, and a cancel calls onNegative.
 */
package com.galtalin.view.dialogs;

import android.content.DialogInterface;

public abstract class ConfirmationDialog extends CustomDialog {

    protected ConfirmationDialog(int layoutId) {
        super(layoutId);
    }

    /**
     * Subclasses must override this for button2 to work, because the default throws.
     */
    public boolean onConfirm() {
        throw new RuntimeException("Method must be implemented");
    }

    @Override
    protected void onButton1Click() {
        dismissDelayed();
        onPositive();
    }

    @Override
    protected void onButton2Click() {
        if (onConfirm()) {
            dismissDelayed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onNegative();
    }

    public void onPositive() {
    }

    public void onNegative() {
    }
}
