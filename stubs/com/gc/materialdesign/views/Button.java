// Stand-in for com.gc.materialdesign.views.Button of the MaterialDesignLibrary widget set (not
// served here): a clickable box holding one TextView, with the members the dialogs call.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Button extends RelativeLayout {
    private final TextView textView;

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(24, 0, 24, 0);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(textView, params);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public TextView getTextView() {
        return textView;
    }
}
