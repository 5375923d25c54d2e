package permission;

import android.provider.Settings;

import app.ringtone.AppContext;

/**
 * Which of the app's special permissions are granted now.
 */
public final class PermissionState {

    private PermissionState() {
    }

    /**
     * Whether the app may change system settings (needed to set the default ringtone).
     */
    public static boolean canWriteSettings() {
        return Settings.System.canWrite(AppContext.get());
    }
}
