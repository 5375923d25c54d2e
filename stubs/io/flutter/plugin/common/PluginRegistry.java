/*
 * Stand-in for Flutter's PluginRegistry (io.flutter:flutter_embedding, not served here): only its
 * ActivityResultListener.
 */
package io.flutter.plugin.common;

import android.content.Intent;

import androidx.annotation.Nullable;

public interface PluginRegistry {
    interface ActivityResultListener {
        /** True when the listener handled the result. */
        boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }
}
