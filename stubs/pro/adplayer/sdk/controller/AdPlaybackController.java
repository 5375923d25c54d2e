/*
 * Stand-in for the AdPlayer.Pro SDK's playback controller (the ad playback itself is not rebuilt
 * here): it plays while the player is shown on screen, pauses when told or when it is not, and
 * lays the player out with the params it is given. Each change of state is logged.
 */
package pro.adplayer.sdk.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import pro.adplayer.sdk.AdPlayer;

public class AdPlaybackController {

    private static final String TAG = "AdPlaybackController";

    private final AdPlayer player;
    private boolean playing;

    public AdPlaybackController(Context context, AdPlayer player) {
        this.player = player;
    }

    /** Plays while some of the player is on screen, pauses otherwise. */
    public void checkVisibility() {
        final boolean visible = player.isShown() && player.getGlobalVisibleRect(new Rect());
        if (visible != playing) {
            playing = visible;
            Log.i(TAG, (playing ? "playing " : "paused ") + player.getAdPlayerProKey());
        }
    }

    public void pause() {
        if (playing) {
            playing = false;
            Log.i(TAG, "paused " + player.getAdPlayerProKey());
        }
    }

    public void applyLayoutParams(ViewGroup.LayoutParams params) {
        if (params != null) {
            player.setLayoutParams(params);
        }
    }
}
