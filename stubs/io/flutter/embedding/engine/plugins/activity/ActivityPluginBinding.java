/*
 * Stand-in for Flutter's ActivityPluginBinding (io.flutter:flutter_embedding, not served here): the
 * engine's activity, and the listeners it passes that activity's results to.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    @NonNull
    Activity getActivity();

    void addActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener);

    void removeActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener);
}
