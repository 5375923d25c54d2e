/*
 * Headless fragment that owns a single AudioPlayer and forwards every AudioPlayerController call
 * to it unchanged. setRetainInstance keeps this instance, and with it the player, across activity
 * recreation. onPause and onResume pause playback while the host is in the background and restart
 * it afterwards only if it had been playing.
 */
package com.galtalin.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galtalin.player.AudioPlayerController;

import java.io.File;

import audio.SoundFile;
import p5.AudioPlayer;
import p5.PlayerListener;

public class AudioHandlerFragment extends Fragment implements AudioPlayerController {
    private AudioPlayer player;
    private boolean wasPlaying;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        player = new AudioPlayer();
        // A retained fragment does not get onCreate again when the activity is rebuilt, so the
        // player is created once for the fragment's lifetime.
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The boolean from pause is stored so that onResume can tell whether there was anything to
        // resume.
        wasPlaying = player.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasPlaying) {
            // The flag is cleared first, so a later onResume without a pause in between does not
            // resume a second time.
            wasPlaying = false;
            player.resume();
        }
    }

    @Override
    public void setListener(PlayerListener listener) {
        player.setListener(listener);
    }

    @Override
    public void setFile(File file) {
        player.setFile(file);
    }

    @Override
    public void setModel(SoundFile model) {
        player.setAudioData(model);
    }

    @Override
    public void play() {
        player.play();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void setRange(int start, int end) {
        player.setRange(start, end);
    }
}
