package app.ringtone;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.annotation.StringRes;

public abstract class UiUtils {

    public static void showToast(@StringRes int messageId) {
        // Routed through executeAsync, which runs the toast on the main thread, so this can be
        // called from any thread.
        AsyncTaskRunner.executeAsync(() -> Toast.makeText(AppContext.getContext(), messageId, Toast.LENGTH_SHORT).show());
    }

    public static float dpToPx(float dp) {
        DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
        // For example, at density 2.0, 16 dp becomes 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
}
