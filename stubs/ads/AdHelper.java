/*
 * Stand-in for the ad network's helper that is told when an ad screen is done; it only logs.
 */
package ads;

import android.app.Activity;
import android.util.Log;

public final class AdHelper {

    private AdHelper() {
    }

    public static void onAdFinished(Activity activity) {
        Log.i("AdHelper", "ad finished on " + activity.getClass().getSimpleName());
    }
}
