package com.galtalin.player;

import java.io.File;

import audio.SoundFile;
import p5.PlayerListener;

/**
 * The player the older editor drives (MainActivity.getAudioPlayer()). setRange takes the older
 * editor's frames: sampleRate x marker time / samplesPerFrame.
 */
public interface AudioPlayerController {
    void setListener(PlayerListener listener);

    void setFile(File file);

    void setModel(SoundFile model);

    void play();

    void stop();

    void setRange(int start, int end);
}
