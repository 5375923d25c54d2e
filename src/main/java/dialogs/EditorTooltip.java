/*
 * Shows a text popup centred horizontally at the top of the activity's window, pushed down by y
 * plus height so that it sits under the given view; a tap on the text dismisses it.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galtalin.R;

/**
 * A one-time hint shown just below a view that starts at the given y and has the given height.
 */
public class EditorTooltip {
    private final Context context;
    private final int y;
    private final int height;

    public EditorTooltip(Context context, int y, int height) {
        this.context = context;
        this.y = y;
        this.height = height;
    }

    public void show() {
        final TextView text = new TextView(context);
        text.setText(R.string.editor_tooltip);
        text.setBackgroundColor(context.getResources().getColor(R.color.tooltip_background));
        text.setTextColor(context.getResources().getColor(R.color.tooltip_text));
        // -2 is WRAP_CONTENT for both sizes, so the popup takes the text's size; the last argument
        // makes it focusable.
        final PopupWindow popup = new PopupWindow(text, -2, -2, true);
        text.setOnClickListener(v -> popup.dismiss());
        // The context must be an Activity; any other context makes this cast throw.
        final View anchor = ((android.app.Activity) context).getWindow().getDecorView();
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y + height);
    }
}
