/*
 * Stand-in for Flutter's BinaryMessenger (io.flutter:flutter_embedding, not served here): messages
 * on named channels between the engine and the plugins. Here the messages are the Java objects
 * themselves (a MethodCall in, a reply envelope out), not bytes encoded by a codec.
 */
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface BinaryMessenger {
    /** Sends a message to the engine's side of the channel. */
    void send(@NonNull String channel, @Nullable Object message);

    /** The handler of messages arriving on the channel; null removes it. */
    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(@Nullable Object message, @NonNull BinaryReply reply);
    }

    interface BinaryReply {
        void reply(@Nullable Object reply);
    }
}
