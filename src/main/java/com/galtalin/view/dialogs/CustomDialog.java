/*
 * Base for the app's dialog fragments. Callers create a subclass, set its texts with the setters,
 * and then call showInActivity. That call packs the texts into the argument Bundle and shows the
 * fragment under the tag "dialog". onCreate reads the texts back from the arguments. onCreateView
 * inflates the subclass layout and binds an optional title, message and two buttons, routing
 * clicks to overridable hooks. The static dialogShowing flag, together with unique, stops a unique
 * dialog from opening while another is marked as showing.
 */
package com.galtalin.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.gc.materialdesign.views.Button;
import com.galtalin.R;

public abstract class CustomDialog extends DialogFragment {
    /**
     * Shared by all dialogs in the process. It is set when a dialog is shown and cleared in
     * dismissDelayed, on cancel, or when showing fails.
     */
    private static boolean dialogShowing;

    private String title;
    /**
     * The resource ids are boxed so that null means none was set; fillArguments writes an id key
     * only when it is non-null.
     */
    private Integer titleId;
    private String message;
    private Integer messageId;
    private String button1Title;
    private Integer button1TitleId;
    private String button2Title;
    private Integer button2TitleId;
    /**
     * Set by bindViews. It stays null before the view exists or when the layout has no view with
     * this id.
     */
    private Button button1;
    private Button button2;
    /**
     * When true, showInActivity does nothing while dialogShowing is set or while a fragment tagged
     * "dialog" is still added.
     */
    private boolean unique = false;
    /**
     * The fields below are not stored in the arguments. setRetainInstance keeps them across
     * configuration changes because the same instance is reused.
     */
    private boolean cancelable = false;
    private boolean canceledOnOutside = false;
    /**
     * onCreateView inflates this layout. bindViews looks in it for dialog_title, dialog_message,
     * button1 and button2, and each of them may be absent.
     */
    private int layoutId;

    protected CustomDialog(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Call the setters before this method, because the argument Bundle is built here from the
     * fields as they are at this moment.
     */
    public void showInActivity(AppCompatActivity activity) {
        if (unique && dialogShowing) {
            return;
        }

        buildArguments();

        try {
            // Remove dialog before showing a new one
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            FragmentTransaction ft;
            if (fragment != null) {
                // A unique dialog backs off if the tagged fragment is still added. Otherwise the
                // old fragment is removed in the same transaction that shows this one.
                if (unique && (fragment.isAdded() || dialogShowing)) {
                    return;
                }

                ft = activity.getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
            } else {
                ft = activity.getSupportFragmentManager().beginTransaction();
            }

            // An instance that is already added is not shown twice. The transaction, including any
            // remove, is then left uncommitted.
            if (!isAdded()) {
                dialogShowing = true;
                ft.addToBackStack(null);
                show(ft, "dialog");
            }
        } catch (IllegalStateException e) {
            dialogShowing = false;
        }
    }

    /**
     * Posts the dismiss to a Handler on the calling thread's Looper, to run 10 ms later. The flag
     * is cleared before dismiss, so an IllegalStateException from dismiss still leaves it false.
     */
    public void dismissDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dialogShowing = false;
                    dismiss();
                } catch (IllegalStateException e) {
                }
            }
        }, 10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // If no arguments were set, every text field keeps its current value.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            if (args.containsKey("title.id")) {
                titleId = args.getInt("title.id");
            }
            message = args.getString("message");
            if (args.containsKey("message.id")) {
                messageId = args.getInt("message.id");
            }
            button1Title = args.getString("button1.title");
            if (args.containsKey("button1.title.id")) {
                button1TitleId = args.getInt("button1.title.id");
            }
            button2Title = args.getString("button2.title");
            if (args.containsKey("button2.title.id")) {
                button2TitleId = args.getInt("button2.title.id");
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // cancelable is applied again from its field. FEATURE_NO_TITLE has to be requested before
        // the window content is set. A transparent background lets the inflated layout draw its
        // own frame.
        setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnOutside);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutId, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copying the arguments into the saved state lets subclasses read their own keys, such as
        // "id", from savedInstanceState in onCreate.
        outState.putAll(getArguments());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel clears the flag here, while button dismissals clear it in dismissDelayed.
        dialogShowing = false;
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void buildArguments() {
        Bundle bundle = new Bundle();
        fillArguments(bundle);
        setArguments(bundle);
    }

    /**
     * Overrides call super first and then add their own keys, as the delete and rename dialogs do
     * with "id".
     */
    protected void fillArguments(Bundle bundle) {
        bundle.putString("title", title);
        if (titleId != null) {
            bundle.putInt("title.id", titleId);
        }
        bundle.putString("message", message);
        if (messageId != null) {
            bundle.putInt("message.id", messageId);
        }
        bundle.putString("button1.title", button1Title);
        if (button1TitleId != null) {
            bundle.putInt("button1.title.id", button1TitleId);
        }
        bundle.putString("button2.title", button2Title);
        if (button2TitleId != null) {
            bundle.putInt("button2.title.id", button2TitleId);
        }
    }

    /**
     * When a text has both forms, the literal string wins over the resource id. With neither, the
     * layout's own text stays.
     */
    protected void bindViews(View view) {
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        if (title != null) {
            if (this.title != null) {
                title.setText(this.title);
            } else if (titleId != null) {
                title.setText(getResources().getString(titleId));
            }
        }
        TextView message = (TextView) view.findViewById(R.id.dialog_message);
        if (message != null) {
            if (this.message != null) {
                message.setText(this.message);
            } else if (messageId != null) {
                message.setText(getResources().getString(messageId));
            }
        }
        this.button1 = (Button) view.findViewById(R.id.button1);
        if (this.button1 != null) {
            if (button1Title != null) {
                this.button1.setText(button1Title);
            } else if (button1TitleId != null) {
                this.button1.setText(getResources().getString(button1TitleId));
            }
            this.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButton1Click();
                }
            });
        }
        this.button2 = (Button) view.findViewById(R.id.button2);
        if (this.button2 != null) {
            if (button2Title != null) {
                this.button2.setText(button2Title);
            } else if (button2TitleId != null) {
                this.button2.setText(getResources().getString(button2TitleId));
            }
            this.button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButton2Click();
                }
            });
        }
    }

    /**
     * By default button1 dismisses and button2 does nothing, so a subclass overrides
     * onButton2Click to react to it.
     */
    protected void onButton1Click() {
        dismissDelayed();
    }

    protected void onButton2Click() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * The value is stored as well as passed on, so onCreateDialog can apply it again to the Dialog
     * it creates.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        this.cancelable = cancelable;
    }

    public void setCanceledOnOutside(boolean canceledOnOutside) {
        this.canceledOnOutside = canceledOnOutside;
    }

    public void setButton1Title(String button1Title) {
        this.button1Title = button1Title;
    }

    public void setButton1TitleId(int button1TitleId) {
        this.button1TitleId = button1TitleId;
    }

    public void setButton2Title(String button2Title) {
        this.button2Title = button2Title;
    }

    public void setButton2TitleId(int button2TitleId) {
        this.button2TitleId = button2TitleId;
    }

    /**
     * Returns null until bindViews has run, and also when the layout lacks the button.
     */
    public Button getButton1() {
        return button1;
    }

    public Button getButton2() {
        return button2;
    }
}
