/*
 * Gives the plural resource for counts of seconds a short constant name.
 */
package n5;

import com.galtalin.R;

public final class Plurals {
    public static final int seconds = R.plurals.seconds;

    private Plurals() {
    }
}
