package com.galtalin.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class PermissionUtils {

    private static final AtomicInteger requests = new AtomicInteger();

    /** Told whether the permission was granted. */
    public interface PermissionCallback {
        void onResult(Boolean granted) throws Throwable;
    }

    /**
     * Asks for the permission to read audio files (READ_MEDIA_AUDIO from Android 13,
     * READ_EXTERNAL_STORAGE before). Registers with the activity's result registry on each call,
     * so it may be asked at any time after onCreate; answers at once when already granted.
     */
    public static void requestMediaPermission(@NonNull ComponentActivity activity, @NonNull PermissionCallback callback) {
        final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            answer(callback, true);
            return;
        }
        final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        final ActivityResultLauncher<String> request = activity.getActivityResultRegistry().register(
                "media_permission_" + requests.incrementAndGet(),
                new ActivityResultContracts.RequestPermission(),
                (granted) -> {
                    launcher[0].unregister();
                    answer(callback, granted);
                });
        launcher[0] = request;
        request.launch(permission);
    }

    private static void answer(PermissionCallback callback, Boolean granted) {
        try {
            callback.onResult(granted);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
