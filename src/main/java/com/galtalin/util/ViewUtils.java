/*
 * Static helpers that read strings, plurals, drawables and display metrics through the context
 * from AppContext.get(), plus a visibility setter and a link span. The class is abstract and has
 * only static methods, so it is used without an instance.
 */
package com.galtalin.util;

import androidx.core.content.ContextCompat;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;

import app.ringtone.AppContext;

public abstract class ViewUtils {

    public static Resources getResources() {
        return AppContext.get().getResources();
    }

    public static String getString(@StringRes int id) {
        return AppContext.get().getString(id);
    }

    /**
     * num is passed both as the quantity that picks the plural form and as the format argument. So
     * num = 3 selects the "other" form in English and fills its placeholder with 3.
     */
    public static String getQuantityString(@PluralsRes int id, int num) {
        return AppContext.get().getResources()
                .getQuantityString(id, num, num);
    }

    public static String getFormattedString(@StringRes int id, Object... args) {
        return AppContext.get().getString(id, args);
    }

    public static Drawable getDrawable(@DrawableRes int resId) {
        return ContextCompat.getDrawable(AppContext.get(), resId);
    }

    public static void setVisible(View view, boolean visible) {
        applyVisibility(view, visible, false);
    }

    /**
     * When hidden, invisible picks INVISIBLE (keeps layout space) over GONE; a null view is ignored.
     */
    public static void applyVisibility(View view, boolean visible, boolean invisible) {
        if (view != null) {
            int state = visible ? View.VISIBLE : invisible ? View.INVISIBLE : View.GONE;
            // Calls setVisibility only when the state actually changes.
            if (view.getVisibility() != state) {
                view.setVisibility(state);
            }
        }
    }

    /**
     * Scales by the current display density and rounds to the nearest pixel. At density 1.5, 3 dp
     * is 4.5 and rounds to 5.
     */
    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics()));
    }

    public static class UnderlineUrl extends URLSpan {
        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(paint.linkColor);
            paint.setUnderlineText(false);
        }

        protected UnderlineUrl() {
            super((String) null);
        }
    }
}
