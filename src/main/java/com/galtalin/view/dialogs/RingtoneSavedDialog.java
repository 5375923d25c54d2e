/*
 * Tells the user a ringtone file was saved and offers to open it. showSavedDialog sets the file
 * location, and fillArguments and onCreate keep it under "fileUrl". onConfirm hands it to the host
 * activity through RingtoneSavedListener, while onPositive only reports onDismissed.
 */
package com.galtalin.view.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galtalin.R;

public class RingtoneSavedDialog extends ConfirmationDialog {

    private String fileUrl;
    /**
     * Set only in onAttach, and only when the host context implements RingtoneSavedListener.
     * Otherwise it stays null and both callbacks do nothing.
     */
    private RingtoneSavedListener listener;

    public static void showSavedDialog(String fileUrl, AppCompatActivity activity) {
        RingtoneSavedDialog dialog = new RingtoneSavedDialog();
        dialog.fileUrl = fileUrl;

        dialog.setTitle(activity.getString(R.string.ringtone_saved_title));
        dialog.setMessage(activity.getString(R.string.ringtone_saved_message));
        dialog.setButton1TitleId(R.string.btn_no);
        dialog.setButton2TitleId(R.string.btn_yes);

        dialog.showInActivity(activity);
    }

    public RingtoneSavedDialog() {
        super(R.layout.dialog_confirmation);
    }

    /**
     * The positive callback only reports a dismissal; opening the ringtone happens through
     * onConfirm.
     */
    @Override
    public void onPositive() {
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public boolean onConfirm() {
        if (listener != null) {
            listener.onOpenRingtone(fileUrl);
        }
        return true;
    }

    @Override
    protected void fillArguments(Bundle bundle) {
        super.fillArguments(bundle);
        if (fileUrl != null) {
            bundle.putString("fileUrl", fileUrl);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without saved state, or when no URL was saved, the value set by showSavedDialog is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("fileUrl")) {
            fileUrl = savedInstanceState.getString("fileUrl");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RingtoneSavedListener) {
            listener = (RingtoneSavedListener) context;
        }
    }

    public interface RingtoneSavedListener {
        void onOpenRingtone(String fileUrl);
        void onDismissed();
    }
}
