package launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A screen's part of the start example: Launch uses launch.&lt;Screen&gt;Starter when one exists.
 */
public interface Starter {
    /** The intent the screen is started with; may first set up the host (media store, billing). */
    Intent intent(Context context) throws Exception;

    /** Runs once the screen is shown: the person's taps, as far as the example needs them. */
    default void afterStart(Activity activity) throws Exception {
    }
}
