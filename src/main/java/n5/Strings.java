/*
 * Gives the free length hint string resource a short constant name.
 */
package n5;

import com.galtalin.R;

public final class Strings {
    public static final int freeLengthHint = R.string.free_length_hint;

    private Strings() {
    }
}
