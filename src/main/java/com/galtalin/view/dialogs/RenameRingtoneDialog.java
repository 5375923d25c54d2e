/*
 * Shows a text field for a new item name, prefilled with the current name. The current name is
 * fetched from the hosting activity through OnRenameListener when the fragment attaches. OK passes
 * the edited name back through the same listener and dismisses the dialog. An empty name shows an
 * error instead and keeps the dialog open. An input filter removes the characters matched by
 * invalidCharsPattern as text is typed or pasted. The item id is stored in the argument Bundle so
 * it survives recreation.
 */
package com.galtalin.view.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;

import com.galtalin.R;

import java.util.regex.Pattern;

public class RenameRingtoneDialog extends CustomDialog {
    /**
     * Matches a run of one or more of the characters * | \ : " < > ? /.
     */
    private static Pattern invalidCharsPattern = Pattern.compile("[*|\\\\:\"<>?/]+");

    private OnRenameListener listener;
    private AppCompatEditText editText;
    private TextInputLayout inputLayout;
    private String name;
    private Long itemId;

    public RenameRingtoneDialog() {
        super(R.layout.dialog_rename);
    }

    /**
     * itemId is set before showInActivity, so fillArguments stores it and onAttach can use it to
     * look up the name.
     */
    public static void showRenameDialog(Long itemId, AppCompatActivity activity) {
        RenameRingtoneDialog dialog = new RenameRingtoneDialog();
        dialog.itemId = itemId;
        dialog.setTitleId(R.string.rename_dlg_title);
        dialog.setButton1TitleId(R.string.cancel);
        dialog.setButton2TitleId(R.string.btn_ok);
        dialog.showInActivity(activity);
    }

    @Override
    protected void onButton1Click() {
        super.onButton1Click();
    }

    @Override
    protected void onButton2Click() {
        // editText is assigned in bindViews, so this method needs the view to have been created.
        String newName = editText.getText().toString();
        // An empty name keeps the dialog open and shows an error under the field. A non-empty name
        // is reported and the dialog is then dismissed.
        if (newName.isEmpty()) {
            inputLayout.setError(getString(R.string.error_name_is_empty));
        } else {
            if (listener != null) {
                listener.onRename(itemId, newName);
            }
            dismissDelayed();
        }
    }

    @Override
    protected void fillArguments(Bundle bundle) {
        super.fillArguments(bundle);
        if (itemId != null) {
            bundle.putLong("id", itemId);
        }
        if (name != null) {
            bundle.putString("value", name);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("id")) {
                itemId = savedInstanceState.getLong("id");
            }
            if (savedInstanceState.containsKey("value")) {
                name = savedInstanceState.getString("value");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRenameListener) {
            listener = (OnRenameListener) context;
            // onAttach runs before onCreate, so the lookup uses the itemId this instance already
            // holds. On a new dialog that is the id set in showRenameDialog.
            name = listener.getItemName(itemId);
        }
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        inputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayout);
        editText = (AppCompatEditText) view.findViewById(R.id.editText);
        // If the host is not a listener, name is null and the field starts empty.
        editText.setText(name);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                String name = editText.getText().toString();
                inputLayout.setError(null);
                // The error set by onButton2Click clears on any edit. Only OK's text view is
                // enabled or disabled, and it is disabled while the name is empty.
                getButton2().getTextView().setEnabled(!name.isEmpty());
            }
        });
        editText.setFilters(new InputFilter[]{
                new InputFilter() {
                    public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                        // Forbidden characters are dropped from an inserted chunk: typing ":" is
                        // blocked, and pasting "a:b" gives "ab". null keeps the input unchanged.
                        if (src != null && invalidCharsPattern.matcher(src.subSequence(start, end)).find()) {
                            return invalidCharsPattern.matcher(src.subSequence(start, end)).replaceAll("");
                        }
                        return null;
                    }
                }
        });
        getButton1().getTextView().setTextColor(getResources().getColorStateList(R.color.add_download_dlg_btn2));
        getButton2().getTextView().setTextColor(getResources().getColorStateList(R.color.add_download_dlg_btn2));
    }

    public interface OnRenameListener {
        String getItemName(Long itemId);
        void onRename(Long itemId, String newName);
    }
}
