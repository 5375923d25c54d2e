/*
 * Shows each dialog fragment from a ListenerHost activity and checks its text, its buttons and the
 * listener calls recorded in ListenerHost.calls. Every dialog is found under the fragment tag
 * "dialog". dialog() idles the main looper first, so pending fragment transactions have been
 * committed. click() also runs delayed UI tasks, so dismissals and callbacks posted by a tap have
 * happened before the test checks them.
 */
package com.galtalin.view.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PermissionInfo;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtalin.R;
import com.gc.materialdesign.views.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private ActivityController<ListenerHost> controller;
    private ListenerHost host;

    @Before
    public void setUp() {
        // The call list is static and outlives each activity, so it is emptied before every test.
        ListenerHost.calls.clear();
        controller = Robolectric.buildActivity(ListenerHost.class).setup();
        host = controller.get();
    }

    private Fragment dialog() {
        ShadowLooper.idleMainLooper();
        // Returns null once the dialog is dismissed; the tests use this to check that a button
        // closed it.
        return host.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private <T extends View> T view(int id) {
        // Every lookup goes through dialog(), so it also flushes pending transactions and throws a
        // NullPointerException when no dialog is shown.
        return dialog().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    @Test
    public void permissionsDialogListsLabelsRequestsOnYesClosesOnNo() {
        PermissionInfo info = new PermissionInfo();
        info.name = "android.permission.RECORD_AUDIO";
        info.nonLocalizedLabel = "record audio";
        // Gives the package manager a label for the permission, and the message quotes that label.
        shadowOf(host.getPackageManager()).addPermissionInfo(info);
        String[] permissions = {"android.permission.RECORD_AUDIO"};
        RequestPermissionsDialog.showPermissionRequest(7, permissions, host);
        assertEquals("The app needs these permissions:\n\n'record audio'", text(R.id.dialog_message));
        Fragment first = dialog();
        // A second request while one is shown keeps the first fragment instance rather than
        // replacing it.
        RequestPermissionsDialog.showPermissionRequest(7, permissions, host);
        assertSame("unique: not replaced", first, dialog());
        // Here button2 grants: it requests the permissions with code 7 and closes the dialog.
        click(R.id.button2);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(permissions[0], request.requestedPermissions[0]);
        assertNull(dialog());

        RequestPermissionsDialog.showPermissionRequest(8, permissions, host);
        // button1 only closes the dialog; the last request code is still 7, so code 8 was never
        // requested.
        click(R.id.button1);
        assertNull(dialog());
        assertEquals(7, shadowOf(host).getLastRequestedPermission().requestCode);
    }

    @Test
    public void deleteDialogKeepsItsArgumentsAcrossRecreation() {
        DeleteRingtoneDialog.showDeleteDialog(3L, "Delete Bells?", host);
        // Recreation rebuilds the activity and its fragments, and host now points at the new
        // activity; the title, the message and the id 3 must come back from the dialog's saved
        // state.
        host = controller.recreate().get();
        assertEquals("Delete", text(R.id.dialog_title));
        assertEquals("Delete Bells?", text(R.id.dialog_message));
        click(R.id.button2);
        assertEquals("[onDelete 3]", ListenerHost.calls.toString());
        assertNull(dialog());
    }

    @Test
    public void renameDialog() {
        RenameRingtoneDialog.showRenameDialog(4L, host);
        EditText editText = view(R.id.editText);
        // The starting text comes from the host's getItemName.
        assertEquals("Ringtone 4", editText.getText().toString());
        editText.setText("");
        // The confirm text is disabled while the name is empty, yet a click still reaches the
        // dialog and sets the error below.
        assertFalse(((Button) view(R.id.button2)).getTextView().isEnabled());
        click(R.id.button2);
        TextInputLayout layout = view(R.id.textInputLayout);
        assertEquals("The name can't be empty", layout.getError().toString());
        assertTrue(ListenerHost.calls.isEmpty());
        // Forbidden characters are dropped from each inserted chunk
        editText.getText().append("Bells");
        editText.getText().append("*|\\:\"<>?/");
        editText.getText().append(" a/b");
        assertEquals("Bells ab", editText.getText().toString());
        // Typing a valid name clears the earlier error.
        assertNull(layout.getError());
        click(R.id.button2);
        assertEquals("[onRename 4 Bells ab]", ListenerHost.calls.toString());
        assertNull(dialog());
    }

    @Test
    public void savedDialogOpensOnYesAndReportsNo() {
        RingtoneSavedDialog.showSavedDialog("/music/bells.mp3", host);
        assertEquals("Ringtone saved", text(R.id.dialog_title));
        click(R.id.button2);
        RingtoneSavedDialog.showSavedDialog("/music/bells.mp3", host);
        click(R.id.button1);
        // button2 opens the file through onOpenRingtone and button1 reports onDismissed, in the
        // order they were tapped.
        assertEquals("[onOpenRingtone /music/bells.mp3, onDismissed]", ListenerHost.calls.toString());
        assertNull(dialog());
    }

    @Test
    public void appCannotRunDialogEndsTheTaskOnExit() {
        AppCannotRunDialog.showAppCannotRunDialog(host);
        ((DialogFragment) dialog()).getDialog().onBackPressed();
        click(R.id.button2);
        // The exit button finishes the host activity.
        assertTrue(host.isFinishing());
    }
}
