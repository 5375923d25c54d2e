/*
 * Each listener method appends one line, such as "onRename 4 Bells ab", to a static list that
 * DialogsTest empties in setUp and reads after each tap. getItemName supplies the text the rename
 * dialog starts with.
 */
package com.galtalin.view.dialogs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galtalin.R;

import java.util.ArrayList;
import java.util.List;

/** A support activity implementing the dialogs' listeners; records their calls across recreation. */
public class ListenerHost extends AppCompatActivity implements DeleteRingtoneDialog.OnDeleteListener,
        RenameRingtoneDialog.OnRenameListener, RingtoneSavedDialog.RingtoneSavedListener {
    public static final List<String> calls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views inflated from then on use it.
        setTheme(R.style.LegacyTheme);
        super.onCreate(savedInstanceState);
    }

    public void onDelete(Long itemId) {
        calls.add("onDelete " + itemId);
    }

    public String getItemName(Long itemId) {
        return "Ringtone " + itemId;
    }

    public void onRename(Long itemId, String newName) {
        calls.add("onRename " + itemId + " " + newName);
    }

    public void onOpenRingtone(String fileUrl) {
        calls.add("onOpenRingtone " + fileUrl);
    }

    public void onDismissed() {
        calls.add("onDismissed");
    }
}
