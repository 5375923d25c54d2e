/*
 * A settings row built on ConstraintLayout: it inflates its own title, subtitle and icon children,
 * takes their first values from XML attributes, and lays the title out according to whether a
 * subtitle is present. bind can be called again later to change the row, and it rebuilds the
 * title's vertical constraints each time.
 */
package com.galtalin.view.widget;

import res.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.galtalin.R;
import com.galtalin.util.ViewUtils;

public class ItemSettingsView extends ConstraintLayout {

    private final AppCompatTextView titleView;
    private final AppCompatTextView subTitleView;
    private final AppCompatImageView iconView;

    public ItemSettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Attributes are read before inflation, and bind runs after it because bind needs the inflated
     * children; the typed array is recycled in finally even when reading throws.
     */
    public ItemSettingsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        String text = "";
        String subText = null;

        Drawable drawable = null;
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.ItemSettingsView, 0, 0);

        try {
            // getString returns null when the attribute is absent, so the "" default is replaced
            // by null here. The texts are read first, so an icon that fails to load leaves them.
            text = array.getString(3);
            subText = array.getString(2);

            // The icon is loaded only when the flag at index 1 is set; a failure while loading it
            // is caught and leaves drawable null.
            if (array.getBoolean(1, false)) {
                int drawableRes = array.getResourceId(0, 0);
                drawable = getResources().getDrawable(drawableRes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            array.recycle();
        }

        ViewGroup.inflate(context, R.layout.item_settings, this);

        titleView = findViewById(R.id.title);
        subTitleView = findViewById(R.id.sub_title);
        iconView = findViewById(R.id.icon);

        bind(text, subText, drawable);
    }

    public void bind(String text, String subText, Drawable drawable) {
        titleView.setText(text);

        ConstraintSet constraintSet = new ConstraintSet();

        // Cloning captures the current constraints of the inflated children, so applyTo changes
        // only the title edits made below.
        constraintSet.clone(this);

        // With a subtitle the title sits at the top; without one it is centred vertically
        if (!TextUtils.isEmpty(subText)) {
            constraintSet.setMargin(titleView.getId(), ConstraintSet.TOP, ViewUtils.dpToPx(16));
            constraintSet.clear(titleView.getId(), ConstraintSet.BOTTOM);
            subTitleView.setText(subText);
        } else {
            // Without a subtitle the subtitle view's earlier text is not cleared.
            constraintSet.setMargin(titleView.getId(), ConstraintSet.TOP, 0);
            constraintSet.connect(titleView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        }

        constraintSet.applyTo(this);

        // A null drawable keeps whatever icon is already shown rather than clearing it.
        if (drawable != null) {
            iconView.setImageDrawable(drawable);
        }
    }
}
