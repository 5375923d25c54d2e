/*
 * Forwards player callbacks to its RingtoneEditorFragment. A playing change switches the play
 * button between its pause and play icons, and a range change updates the waveform selection. Each
 * update is wrapped in a task passed to AsyncTaskRunner.executeAsync.
 */
package editor;

import n5.Drawables;

import p5.MediaPlayback;
import p5.PlayerListener;

import app.ringtone.AsyncTaskRunner;

public class EditorMarkerListener implements PlayerListener {
    public final RingtoneEditorFragment fragment;

    public EditorMarkerListener(RingtoneEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPlayingChanged(MediaPlayback mediaPlayer, boolean playing) {
        AsyncTaskRunner.executeAsync(() -> RingtoneEditorFragment.getPlayButton(this.fragment)
                                         .setImageResource(playing ? Drawables.icPause : Drawables.icPlay));
    }

    @Override
    public void onRangeChanged(MediaPlayback mediaPlayer, double start, double end) {
        AsyncTaskRunner.executeAsync(() -> RingtoneEditorFragment.getWaveformView(this.fragment).updateSelection(start, end));
    }
}
