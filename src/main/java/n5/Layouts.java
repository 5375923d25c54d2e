/*
 * Gives the ringtone editor fragment's layout resource id a short constant name.
 */
package n5;

import com.galtalin.R;

public final class Layouts {
    public static final int fragmentEditor = R.layout.fragment_ringtone_editor;

    private Layouts() {
    }
}
