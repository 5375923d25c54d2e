package launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galtalin.billing.BillingActivity;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Opens the paywall as the "settings" entry would, then waits for the store's products. */
public class BillingActivityStarter implements Starter {
    @Override
    public Intent intent(Context context) {
        return BillingActivity.createIntent(context, "settings");
    }

    @Override
    public void afterStart(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
