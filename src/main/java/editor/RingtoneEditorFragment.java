/*
 * Fragment that loads an audio file's waveform, lets the user drag start and end markers over it,
 * plays the selected range and saves it as a ringtone. onCreateView reads the arguments and wires
 * the views, and onActivityCreated creates the AudioPlayer and posts startLoad. onLoadResult then
 * installs the decoded SoundFile and applies any pending marker positions. Marker moves arrive
 * through onMarkersChanged, which refreshes the labels and the player range; for non-subscribers
 * it also swaps the set-ringtone button for a confirm button and hint when the selection exceeds
 * the free length. Player callbacks come back through EditorMarkerListener.
 */
package editor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.galtalin.EditorActivity;
import com.galtalin.ringtone.MediaFile;
import com.galtalin.ringtone.Ringtone;
import com.galtalin.util.ViewUtils;
import com.galtalin.view.waveform.EndMarker;
import com.galtalin.view.waveform.StartMarker;
import com.galtalin.view.waveform.WaveformView;

import java.util.concurrent.TimeUnit;

import n5.Drawables;
import n5.Ids;
import n5.Layouts;
import n5.Plurals;
import n5.Strings;

import app.billing.SubscriptionPrefs;

import p5.AudioPlayer;

import t5.RingtoneSaveTask;
import t5.WaveformLoadTask;

import audio.SoundFile;

import app.ringtone.AsyncTaskRunner;
import app.ringtone.GeneralUtils;
import app.ringtone.RetainedTasks;
import app.ringtone.TimeFormatter;
import app.ringtone.UiUtils;

public class RingtoneEditorFragment extends Fragment implements WaveformView.MarkersPositionListener {
    /**
     * Receiver for a created or updated ringtone, together with the start and end positions of its
     * selection.
     */
    public interface RingtoneActionListener {
        void onRingtoneCreated(Ringtone ringtone, double startPosition, double endPosition);
        void onRingtoneUpdated(Ringtone ringtone, double startPosition, double endPosition);
    }

    /**
     * Global layout listener that shrinks the selection panel, the waveform and the marker margins
     * when the panel would overlap the set-ringtone button and the reserved bottom space.
     */
    public static class LayoutAdjuster implements ViewTreeObserver.OnGlobalLayoutListener {
        public final View view;

        public LayoutAdjuster(View view) {
            this.view = view;
        }

        @Override
        public void onGlobalLayout() {
            final int viewWidth = this.view.getMeasuredWidth();
            final int viewHeight = this.view.getMeasuredHeight();

            // Before the first measure pass the size is zero, so the listener stays registered
            // until real dimensions exist; removal therefore comes only after this check.
            if (viewWidth == 0 || viewHeight == 0) {
                return;
            }

            // Removing itself makes the adjustment run once, because the layout param changes
            // below trigger another layout pass.
            GeneralUtils.removeGlobalLayoutListener(this.view, this);

            final View editorSelectionPanel = this.view.findViewById(Ids.selectionPanel);
            final ViewGroup.MarginLayoutParams editorSelectionPanelParams = (ViewGroup.MarginLayoutParams) editorSelectionPanel.getLayoutParams();

            final View setRingtoneButton = this.view.findViewById(Ids.setRingtone);
            final ViewGroup.MarginLayoutParams setRingtoneButtonParams = (ViewGroup.MarginLayoutParams) setRingtoneButton.getLayoutParams();

            // Height left for the panel is the root height, minus the button's height and vertical
            // margins, minus 88dp in portrait (72dp + 16dp) or 16dp in landscape. Example: a
            // 1000px root and a 120px button with 16px margins leave 848px; at a density where
            // 88dp is 176px, 672px remain.
            int availableHeight = viewHeight
                                  - (setRingtoneButtonParams.topMargin + setRingtoneButtonParams.bottomMargin + setRingtoneButton.getHeight())
                                  - (int) (this.view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                                           ? UiUtils.dpToPx(72.0F) + UiUtils.dpToPx(16.0F)
                                           : UiUtils.dpToPx(16.0F));

            // Only a panel taller than the available space is resized; a panel that fits is left
            // as laid out.
            if (editorSelectionPanel.getHeight() > availableHeight) {
                editorSelectionPanelParams.height = availableHeight;

                final View waveformView = this.view.findViewById(Ids.waveform);
                final ViewGroup.MarginLayoutParams waveformViewParams = (ViewGroup.MarginLayoutParams) waveformView.getLayoutParams();

                final View startMarker = this.view.findViewById(Ids.startMarker);
                final ViewGroup.MarginLayoutParams startMarkerParams = (ViewGroup.MarginLayoutParams) startMarker.getLayoutParams();

                final View endMarker = this.view.findViewById(Ids.endMarker);
                final ViewGroup.MarginLayoutParams endMarkerParams = (ViewGroup.MarginLayoutParams) endMarker.getLayoutParams();

                // The waveform ends half a marker height above the available bottom, so markers
                // centred on its bottom edge stay inside. With 672px available and a 48px marker,
                // center is 648, the waveform height becomes 648 and both top margins become 624.
                final int center = availableHeight - startMarker.getHeight() / 2;

                waveformViewParams.height = center;
                startMarkerParams.topMargin = center - startMarker.getHeight() / 2;
                // The end marker's margin is computed from the start marker's height, so both
                // markers get the same top margin.
                endMarkerParams.topMargin = center - startMarker.getHeight() / 2;
            }
        }
    }

    public MediaFile mediaFile;
    
    public Ringtone ringtone;
    /**
     * Lengths are in milliseconds, as the hint text converts freeAudioLength with
     * TimeUnit.MILLISECONDS.
     */
    public long freeAudioLength;
    public long defaultAudioLength;
    
    /**
     * Created in onActivityCreated, which runs after onCreateView, so the click handlers read this
     * field only when clicked.
     */
    public AudioPlayer player;
    
    /**
     * Marker times to apply once loading finishes; -1 in either field means no pending positions.
     */
    public double pendingStart;
    public double pendingEnd;
    public SoundFile audioData;
    
    public WaveformLoadTask loadTask;
    public RingtoneSaveTask saveTask;

    public WaveformView waveformView;
    public StartMarker startMarker;
    public EndMarker endMarker;
    
    public TextView startTimeText;
    public TextView endTimeText;

    public ImageView playButton;
    public TextView hintText;
    
    public MaterialButton ringtoneButton;
    public MaterialButton confirmButton;

    /**
     * Set in onPause so that onResume restarts playback only if it was running before the pause.
     */
    public boolean wasPlaying;
    
    /**
     * Marker times from the previous updateTimeLabels call, used to skip player updates when
     * neither marker moved.
     */
    public double lastStartTime;
    public double lastEndTime;

    /**
     * Static accessors used by the tasks that EditorMarkerListener posts.
     */
    public static WaveformView getWaveformView(RingtoneEditorFragment fragment) {
        return fragment.waveformView;
    }

    public static ImageView getPlayButton(RingtoneEditorFragment fragment) {
        return fragment.playButton;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The listener routes play-state and range callbacks back to the play button and the
        // waveform.
        this.player = new AudioPlayer();
        this.player.setListener(new EditorMarkerListener(this));

        // view.post runs startLoad from the view's message queue after this lifecycle callback
        // returns.
        UiUtils.ifNotNull(this.getView(), (view) -> view.post(this::startLoad));
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(Layouts.fragmentEditor, container, false);
        
        // Without arguments the fields keep their Java defaults: null media file and ringtone,
        // zero lengths and 0.0 pending times.
        if (this.getArguments() != null) {
            this.mediaFile = this.getArguments().getParcelable("mediaFile");
            this.ringtone = this.getArguments().getParcelable("ringtone");
            this.freeAudioLength = this.getArguments().getLong("free_audio_length");
            this.defaultAudioLength = this.getArguments().getLong("default_audio_length");
            
            this.pendingStart = this.getArguments().getDouble("start");
            this.pendingEnd = this.getArguments().getDouble("end");
        }
        
        this.waveformView = rootView.findViewById(Ids.waveform);
        // Marker moves and seeks from the waveform reach this fragment through onMarkersChanged
        // and onSeek.
        this.waveformView.setMarkersPositionListener(this);
        
        this.startMarker = rootView.findViewById(Ids.startMarker);
        // Markers and waveform reference each other: each marker gets the waveform as its
        // container, and the waveform is given both markers below.
        this.startMarker.setContainer(this.waveformView);
        
        this.endMarker = rootView.findViewById(Ids.endMarker);
        this.endMarker.setContainer(this.waveformView);

        this.waveformView.setStartMarker(this.startMarker);
        this.waveformView.setEndMarker(this.endMarker);

        this.startTimeText = rootView.findViewById(Ids.startTime);
        this.endTimeText = rootView.findViewById(Ids.endTime);

        this.playButton = rootView.findViewById(Ids.play);
        this.playButton.setOnClickListener((v) -> this.player.togglePlayback());

        this.ringtoneButton = rootView.findViewById(Ids.setRingtone);
        this.ringtoneButton.setOnClickListener((v) -> this.startSave());

        this.hintText = rootView.findViewById(Ids.hint);
        // The hint shows the free limit in whole seconds; for example, 30500 ms truncates to 30
        // and is formatted with the seconds plural.
        this.hintText.setText(
            ViewUtils.getFormattedString(Strings.freeLengthHint,
            new Object[]{ViewUtils.getQuantityString(Plurals.seconds, (int) TimeUnit.MILLISECONDS.toSeconds(this.freeAudioLength))}));

        this.confirmButton = rootView.findViewById(Ids.confirm);
        // Confirm passes the current marker times to the hosting activity, which must be an
        // EditorActivity for the cast to succeed.
        this.confirmButton.setOnClickListener((v) -> ((EditorActivity) this.getActivity()).confirmSelection(this.startMarker.getTime(), this.endMarker.getTime()));

        final ImageView zoomInButton = rootView.findViewById(Ids.zoomIn);
        zoomInButton.setOnClickListener((v) -> this.waveformView.zoomIn());

        final ImageView zoomOutButton = rootView.findViewById(Ids.zoomOut);
        zoomOutButton.setOnClickListener((v) -> this.waveformView.zoomOut());

        // Adjust sizes after views add if required
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutAdjuster(rootView));
        return rootView;
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Waveform state is written here and read back in onViewStateRestored, whose bundle is
        // null when there is no saved state.
        this.waveformView.saveState(outState);
    }
    
    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        waveformView.restoreState(savedInstanceState);
    }

    @Override
    public void onMarkersChanged() {
        // Labels and the player range are updated for every user, before the subscription check
        // returns early.
        this.updateTimeLabels();
        
        if (SubscriptionPrefs.hasAnySubscriptions()) {
            return;
        }
        
        // A free user's selection strictly longer than freeAudioLength shows the hint and confirm
        // button instead of set-ringtone: 40000 ms against a 30000 ms limit does, but exactly
        // 30000 ms keeps set-ringtone.
        if ((this.endMarker.getTime() - this.startMarker.getTime()) > this.freeAudioLength) {
            ViewUtils.setVisible(this.hintText, true);
            ViewUtils.setVisible(this.confirmButton, true);
            
            ViewUtils.setVisible(this.ringtoneButton, false);
        } else {
            ViewUtils.setVisible(this.hintText, false);
            ViewUtils.setVisible(this.confirmButton, false);

            ViewUtils.setVisible(this.ringtoneButton, true);
        }
    }

    @Override
    public void onSeek(final double seekTo) {
        // Playback restarts at the seek point but keeps the end marker; both times are truncated
        // to int, so 1234.9 becomes 1234.
        player.setPlaybackRange((int) seekTo, (int) this.endMarker.getTime());
    }

    @Override
    public void onPause() {
        super.onPause();
        this.wasPlaying = player.isPlaying();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (this.wasPlaying) {
            this.wasPlaying = false;
            player.play();
        }
    }
    
    @Override
    public void onStop() {
        // onPause has already recorded the playing state, so stopping here before super.onStop
        // does not lose it for onResume.
        player.stop();
        super.onStop();
    }

    public final void updateTimeLabels() {
        // Marker times are truncated to long before they are formatted as minutes.
        this.startTimeText.setText(TimeFormatter.formatMinutes((long) startMarker.getTime()));
        this.endTimeText.setText(TimeFormatter.formatMinutes((long) endMarker.getTime()));

        // The first call compares against the 0.0 defaults, so markers at nonzero times count as
        // changed.
        final boolean isStartTimeChanged = Double.compare(this.lastStartTime, this.startMarker.getTime()) != 0;
        final boolean isEndTimeChanged = Double.compare(this.lastEndTime, this.endMarker.getTime()) != 0;

        this.lastStartTime = this.startMarker.getTime();
        this.lastEndTime = this.endMarker.getTime();

        // Returning when nothing moved avoids resetting the player's range on repeated
        // notifications.
        if (!isStartTimeChanged && !isEndTimeChanged) {
            return;
        }

        this.updatePlayerRange();
    }

    /**
     * Passes the decoded sound to both the player and the waveform; the waveform also gets the
     * free and default lengths.
     */
    public void setAudioData(final SoundFile audioData) {
        this.audioData = audioData;
        this.player.setAudioData(this.audioData);

        this.waveformView.setSoundFile(this.audioData, this.freeAudioLength, this.defaultAudioLength);
        this.waveformView.refresh();
    }
    
    public final void updatePlayerRange() {
        // Before audio is loaded there is nothing to play, so range updates are dropped until
        // setAudioData stores the data.
        if (this.audioData != null) {
            this.player.setPlaybackRange((int) this.startMarker.getTime(), (int) this.endMarker.getTime());
        }
    }
    
    public final void startLoad() {
        // The task obtained from RetainedTasks is configured and started. Success goes to
        // onLoadResult, failure to onLoadFailed, and the third callback runs System.gc.
        this.loadTask = RetainedTasks.obtain(this.getActivity(), WaveformLoadTask::new)
                            .setMediaFile(this.mediaFile)
                            .setFreeAudioLength(this.freeAudioLength)
                            .setDefaultAudioLength(this.defaultAudioLength)
                            .setCallback(WaveformLoadTask.callback(
                                    (result) -> this.onLoadResult(result),
                                    this::onLoadFailed,
                                    this::collectGarbage))
                            .start();
    }

    public final void startSave() {
        // Passes the ringtone through AsyncTaskRunner and then builds the save task with the
        // loaded audio, media file and marker range. The marker times are read when that callback
        // runs, and saveTask holds the started task.
        AsyncTaskRunner.executeOnCachedPool(() -> this.ringtone,
              (ringtone) -> this.saveTask = RetainedTasks.obtain(this.getActivity(), RingtoneSaveTask::new)
                                   .setRingtone((Ringtone) ringtone)
                                   .setAudioData(this.audioData)
                                   .setMediaFile(this.mediaFile)
                                   .setRange(this.startMarker.getTime(), this.endMarker.getTime())
                                   .start()
               );
    }

    public final void onLoadResult(final WaveformLoadTask.Result result) {
        AsyncTaskRunner.executeAsync(() -> {
            this.setAudioData(result.audioData);
            
            // Pending positions are applied once and then reset to -1, so a later load result does
            // not move the markers back.
            if (this.pendingStart != -1.f && this.pendingEnd != -1.f) {
                startMarker.setTime(this.pendingStart);
                endMarker.setTime(this.pendingEnd);

                this.pendingStart = -1.f;
                this.pendingEnd = -1.f;
            }

            // The waveform is shown only after the audio data and any pending markers are in
            // place.
            UiUtils.showContent(this.getActivity(), this.waveformView);
        });
    }

    public final void onLoadFailed() {
        // A failed load resets the editor and leaves it through the activity's back dispatcher.
        this.leaveEditor();
    }

    public final void collectGarbage() {
        System.gc();
    }
    
    public final void leaveEditor() {
        this.resetEditor();
        
        // A detached fragment has no activity, so in that case only the reset happens.
        if (this.getActivity() != null)
            this.getActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    public final void resetEditor() {
        // Stops playback, clears the selection, restores the play icon and detaches the sound from
        // the waveform while keeping the length limits; the audioData field itself is not cleared.
        player.stop();

        UiUtils.ifNotNull(this.waveformView, (view) -> view.clearSelection());
        UiUtils.ifNotNull(this.playButton, (view) -> view.setImageResource(Drawables.icPlay));
        UiUtils.ifNotNull(this.waveformView,
              (view) -> view.setSoundFile(null, this.freeAudioLength, this.defaultAudioLength));
    }
}
