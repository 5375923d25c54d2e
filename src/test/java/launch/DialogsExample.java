package launch;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtalin.R;
import com.galtalin.view.dialogs.AppCannotRunDialog;
import com.galtalin.view.dialogs.DeleteRingtoneDialog;
import com.galtalin.view.dialogs.ListenerHost;
import com.galtalin.view.dialogs.RenameRingtoneDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shows the dialogs only a host activity opens (delete, rename, app cannot run) from a support
 * activity implementing their listeners, taps their second button and prints what the listener got.
 * <pre>mvn -q test -Dtest=DialogsExample</pre>
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsExample {
    private ListenerHost host;

    @Test
    public void dialogs() {
        host = Robolectric.buildActivity(ListenerHost.class).setup().get();
        DeleteRingtoneDialog.showDeleteDialog(12L, "Delete \"Morning bells\"?", host);
        tap();
        RenameRingtoneDialog.showRenameDialog(12L, host);
        ((EditText) dialog().findViewById(R.id.editText)).setText("Evening bells");
        tap();
        AppCannotRunDialog.showAppCannotRunDialog(host);
        tap();
        System.out.println("host finishing: " + host.isFinishing());
    }

    private View dialog() {
        ShadowLooper.idleMainLooper();
        return host.getSupportFragmentManager().findFragmentByTag("dialog").getView();
    }

    private void tap() {
        View dialog = dialog();
        for (int id : new int[]{R.id.dialog_title, R.id.dialog_message, R.id.editText})
            if (dialog.findViewById(id) != null)
                System.out.println(host.getResources().getResourceEntryName(id) + ": "
                        + ((TextView) dialog.findViewById(id)).getText());
        dialog.findViewById(R.id.button2).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        System.out.println("tapped button2, listener got: " + ListenerHost.calls);
        ListenerHost.calls.clear();
    }
}
