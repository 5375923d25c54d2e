package res;

import com.galtalin.R;

public final class StyleableAttrs {
    /**
     * The ItemSettingsView attrs in the order its reader expects: 0 icon, 1 showIcon, 2 subtitle,
     * 3 title (aapt's own R.styleable array sorts them by id instead).
     */
    public static final int[] ItemSettingsView = {R.attr.icon, R.attr.showIcon, R.attr.subtitle, R.attr.title};

    private StyleableAttrs() {
    }
}
