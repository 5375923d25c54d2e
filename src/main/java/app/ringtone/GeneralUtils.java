/*
 * Static helpers for the ringtone screens: quiet stream closing, numeric clamping, dialog
 * dismissal, small null-handling wrappers, screen position lookup, a one-time editor tooltip and
 * thread starters. The dialog helpers form a chain. dismissDialogOnMainThread moves to the main
 * looper when needed. dismissDialogIfAttached checks that the dialog is showing and that its
 * activity is still alive. dismissDialogSafely catches any exception thrown by dismiss.
 */
package app.ringtone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;

import dialogs.EditorTooltip;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class GeneralUtils {

    /**
     * Closes any number of <code>Closeable</code>s without throwing exceptions.
     *
     * @param closeables <code>Closeable</code>s to be closed
     */
    public static void closeQuietly(@Nullable Closeable... closeables) {
        // Null entries are skipped and IOExceptions are ignored, so one failing close does not
        // stop the rest.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {

                }
            }
        }
    }

    public static long clampToLong(double value, long min, long max) {
        // BigDecimal.longValue drops the fraction toward zero before the clamp. With a range of
        // 0..5, 7.9 becomes 7 and then 5, and -2.5 becomes -2 and then 0.
        long longValue = new BigDecimal(value).longValue();
        if (longValue < min)
            return min;
        else
            return Math.min(longValue, max);
    }

    public static double clampDouble(double value, double min, double max) {
        if (value < min)
            return min;
        else
            return Math.min(value, max);
    }

    public static void dismissDialogOnMainThread(@Nullable Dialog dialog) {
        // Calls from threads other than the main thread are posted to a Handler on the main looper
        // instead of dismissing directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissDialogIfAttached(dialog);
        } else {
            new Handler(Looper.getMainLooper()).post(
                    () -> dismissDialogIfAttached(dialog));
        }
    }

    public static void dismissDialogSafely(@NonNull Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismissDialogIfAttached(@Nullable Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context context = dialog.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                // A dialog whose activity is finishing or destroyed is left alone. Dialogs whose
                // context is not an Activity are dismissed without this check.
                if (!activity.isFinishing() && !activity.isDestroyed())
                    dismissDialogSafely(dialog);
            } else {
                dismissDialogSafely(dialog);
            }
        }
    }

    @NonNull
    public static int[] getScreenLocation(@NonNull View view) {
        // The view fills this as {x, y} in screen pixels.
        int[] result = new int[2];
        view.getLocationOnScreen(result);
        return result;
    }

    public static void acceptIfNotNull(@Nullable Object value, @NonNull Consumer consumer) {
        if (value != null)
            consumer.accept(value);
    }

    public static Object orDefault(@Nullable Object value, @Nullable Object other) {
        return (value == null) ? other : value;
    }

    public static void removeGlobalLayoutListener(@NonNull View view,
                                                  @NonNull ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static Object mapIfNotNull(@Nullable Object value, @Nullable Object onNull,
                                      @NonNull Function function) {
        return (value != null) ? function.apply(value) : onNull;
    }

    public static void runIfNotNull(@Nullable Runnable runnable) {
        if (runnable != null)
            runnable.run();
    }

    public static void showEditorTooltipOnce(Context context, @NonNull View trackSelectView) {
        // The preference defaults to true and is set to false before the tooltip is shown, so the
        // tooltip appears at most once while the preference is kept.
        if (context != null && SharedPrefs.getBoolean(context,
                "showEditorTooltip", true)) {
            SharedPrefs.putBoolean(context, "showEditorTooltip", false);
            int[] trackSelectViewLocation = getScreenLocation(trackSelectView);
            // The tooltip gets the view's on-screen y coordinate and its layout height. The layout
            // params must be MarginLayoutParams, or the cast throws a ClassCastException.
            new EditorTooltip(context,
                    trackSelectViewLocation[1],
                    ((ViewGroup.MarginLayoutParams)trackSelectView.getLayoutParams()).height)
                    .show();
        }
    }

    public static Thread startThread(@NonNull Runnable target) {
        Thread thread = new Thread(target);
        thread.start();
        return thread;
    }

    public static void startNamedThread(@NonNull Runnable target, @Nullable String name) {
        new Thread(target, name).start();
    }

}
