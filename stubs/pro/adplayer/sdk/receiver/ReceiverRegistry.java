/*
 * Stand-in for the AdPlayer.Pro SDK's receiver registry: registers the player's receiver for the
 * screen-off broadcast and removes it again.
 */
package pro.adplayer.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ReceiverRegistry {

    private ReceiverRegistry() {
    }

    public static void register(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
