/*
 * Stand-in for the ad network's interstitial manager (not rebuilt here): it takes load and show
 * requests, but no ad ever fills, so isAdLoaded() stays false.
 */
package ads;

import android.app.Activity;
import android.util.Log;

public class AdManager {

    public void loadAd(Activity activity) {
        Log.i("AdManager", "ad requested; the stand-in network fills none");
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd(Activity activity) {
        Log.i("AdManager", "no ad to show");
    }
}
