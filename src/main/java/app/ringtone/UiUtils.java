/*
 * UI helpers that use the application context from AppContext: showing toasts, converting dp to
 * pixels, null-guarded consumers and revealing loaded content.
 */
package app.ringtone;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.function.Consumer;

public abstract class UiUtils {

    public static void showToast(@StringRes int messageId) {
        // executeAsync runs this on the main thread, so showToast can be called from any thread.
        AsyncTaskRunner.executeAsync(() -> Toast.makeText(AppContext.getContext(), messageId, Toast.LENGTH_SHORT).show());
    }

    public static float dpToPx(float dp) {
        DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
        // On a display with density 2.0, 8 dp returns 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static <T> void ifNotNull(@Nullable T value, @NonNull Consumer<T> consumer) {
        if (value != null)
            consumer.accept(value);
    }

    /**
     * Shows a view whose content has loaded, and the one-time editor tooltip under it.
     */
    public static void showContent(@Nullable Activity activity, @NonNull View view) {
        view.setVisibility(View.VISIBLE);
        // A null activity still shows the view, and showEditorTooltipOnce then skips the tooltip.
        GeneralUtils.showEditorTooltipOnce(activity, view);
    }
}
