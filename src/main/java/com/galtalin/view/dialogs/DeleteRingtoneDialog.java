/*
 * Asks the user to confirm deleting one item. The item's id is carried in the argument Bundle and
 * comes back from saved state after the dialog is recreated. Button1 only dismisses. Button2 goes
 * through onConfirm, which passes the id to the hosting activity when it implements
 * OnDeleteListener and returns true, so the dialog closes.
 */
package com.galtalin.view.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galtalin.R;

public class DeleteRingtoneDialog extends ConfirmationDialog {
    private OnDeleteListener listener;
    private Long itemId;

    public DeleteRingtoneDialog() {
        super(R.layout.dialog_confirmation);
    }

    public static void showDeleteDialog(Long itemId, String message, AppCompatActivity activity) {
        DeleteRingtoneDialog dialog = new DeleteRingtoneDialog();
        // itemId is set before showInActivity so that fillArguments can write it into the
        // arguments.
        dialog.itemId = itemId;
        dialog.setTitleId(R.string.delete);
        dialog.setMessage(message);
        dialog.setButton1TitleId(R.string.cancel);
        dialog.setButton2TitleId(R.string.delete);
        dialog.showInActivity(activity);
    }

    @Override
    protected void fillArguments(Bundle bundle) {
        super.fillArguments(bundle);
        if (itemId != null) {
            bundle.putLong("id", itemId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("id")) {
                // getLong returns a primitive, so a restored id is never null.
                itemId = savedInstanceState.getLong("id");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, listener stays null and confirming only
        // dismisses the dialog.
        if (context instanceof OnDeleteListener) {
            listener = (OnDeleteListener) context;
        }
    }

    @Override
    public boolean onConfirm() {
        if (listener != null) {
            listener.onDelete(itemId);
        }
        return true;
    }

    public interface OnDeleteListener {
        void onDelete(Long itemId);
    }
}
