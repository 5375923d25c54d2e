/*
 * Ringtone editor screen. It loads the audio file named by the fileUrl argument through
 * AudioLoader into the activity's shared model cache, shows it in a WaveformView with start and
 * end markers, and converts marker times into frame indices for the player's range. The player and
 * cache come from the activity in onActivityCreated, after createContentView has built the views,
 * and onShow then posts loadModel to the view. Save starts a RingtoneExporter over the marked
 * range. onHide and reset stop playback and drop the model, and the cached copy is removed only
 * after a save.
 */
package com.galtalin.view;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalin.App;
import com.galtalin.R;
import com.galtalin.player.AudioPlayerController;
import com.galtalin.audio.AudioLoader;
import com.galtalin.audio.RingtoneExporter;
import com.galtalin.audio.data.AudioDataCache;
import com.galtalin.ringtone.Ringtone;
import com.galtalin.view.fragments.BaseFragment;
import com.galtalin.view.waveform.EndMarker;
import com.galtalin.view.waveform.StartMarker;
import com.galtalin.view.waveform.WaveformView;

import java.io.File;

import app.ringtone.AsyncTaskRunner;
import app.ringtone.GeneralUtils;
import app.ringtone.TimeFormatter;
import app.ringtone.UiUtils;
import audio.SoundFile;
import p5.MediaPlayback;
import p5.PlayerListener;

public class EditorFragment extends BaseFragment implements WaveformView.MarkersPositionListener {
    private WaveformView waveform;
    private TextView startTimeView;
    private TextView endTimeView;

    private AudioLoader loader;

    /**
     * Set after an export and cleared when a fresh load starts; while it is true, a full cleanup
     * removes this file from the shared cache so the next show reloads it.
     */
    private boolean modified;
    private AudioDataCache modelCache;
    private String fileUrl;
    private AudioPlayerController player;
    private ImageView playButton;
    private StartMarker startMarker;
    /**
     * lastStart and lastEnd hold the previous marker times, so updateTimeLabels pushes a new range
     * to the player only when a marker has actually moved.
     */
    private double lastStart;
    private double lastEnd;
    private EndMarker endMarker;
    private Long ringtoneId;
    private String title;

    private RingtoneExporter exporter;

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_editor, container, false);

        waveform = (WaveformView) root.findViewById(R.id.waveformView);
        // The fragment receives the waveform's marker callbacks, onMarkersChanged and onSeek.
        waveform.setMarkersPositionListener(this);
        startMarker = (StartMarker) root.findViewById(R.id.start_marker);
        startMarker.setContainer(waveform);

        endMarker = (EndMarker) root.findViewById(R.id.end_marker);
        endMarker.setContainer(waveform);

        // The markers and the waveform are linked both ways: each marker gets the waveform as its
        // container, and the waveform gets both markers.
        waveform.setStartMarker(startMarker);
        waveform.setEndMarker(endMarker);

        startTimeView = (TextView) root.findViewById(R.id.time_start);
        endTimeView = (TextView) root.findViewById(R.id.time_end);

        playButton = (ImageView) root.findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only play is called here; the icon switches to pause through the player
                // listener's onPlayingChanged.
                player.play();
            }
        });

        root.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The exporter is kept in a field so onHide can cancel it and onDestroy can
                // release it; an earlier one is released first.
                if (exporter != null) {
                    exporter.release();
                }
                // The export covers the current start and end marker times and uses the cached
                // model for fileUrl; the ringtone is looked up by id when one was passed.
                exporter = new RingtoneExporter()
                        .setActivity(mainActivity)
                        .setRingtone(getRingtone())
                        .setModel(modelCache.get(fileUrl))
                        .setFile(new File(fileUrl))
                        .setTitle(title)
                        .setRange(startMarker.getTime(), endMarker.getTime());
                exporter.start();

                // Marks the file as changed, so leaving the screen evicts its cached model.
                modified = true;
            }
        });

        ((ImageView) root.findViewById(R.id.zoom_in)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waveform.zoomIn();
            }
        });
        ((ImageView) root.findViewById(R.id.zoom_out)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waveform.zoomOut();
            }
        });

        // LayoutAdjuster runs once the root has been measured and shrinks the waveform area to
        // fit.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutAdjuster(root));

        if (getArguments() != null) {
            // Bundle.getLong returns 0 when "id" is absent, so ringtoneId stays null only when
            // there are no arguments at all.
            ringtoneId = getArguments().getLong("id");
            title = getArguments().getString("title");
            fileUrl = getArguments().getString("fileUrl");
        }
        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both objects come from the activity, so they are only available here, after the views
        // have been created.
        modelCache = mainActivity.getModelCache();
        player = mainActivity.getAudioPlayer();

        player.setListener(new PlayerListener() {
            @Override
            public void onPlayingChanged(final MediaPlayback sound, final boolean playing) {
                // Player callbacks go through AsyncTaskRunner before they touch the play button or
                // the waveform.
                AsyncTaskRunner.executeAsync(new AsyncTaskRunner.Task() {
                    @Override
                    public void call() {
                        playButton.setImageResource(playing ? R.drawable.icon_edit_pause : R.drawable.icon_edit_play);
                    }
                });
            }

            @Override
            public void onRangeChanged(final MediaPlayback sound, final double start, final double end) {
                AsyncTaskRunner.executeAsync(new AsyncTaskRunner.Task() {
                    @Override
                    public void call() {
                        waveform.updateSelection(start, end);
                    }
                });
            }
        });

        // Called here because the player and cache have only just been set; loading waits for
        // them.
        onShow();
    }

    @Override
    public void onDestroy() {
        if (loader != null) {
            loader.release();
        }
        if (exporter != null) {
            exporter.release();
        }
        // Detaching the listener keeps the player from calling back into this fragment's views
        // after it is destroyed.
        if (player != null) {
            player.setListener(null);
        }

        super.onDestroy();
    }

    @Override
    public void onShow() {
        // getView is null before the view exists or after it is gone, and in that case nothing
        // loads; post queues loadModel behind the current work on the view's message queue.
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    loadModel();
                }
            });
        }
    }

    @Override
    public void onHide() {
        super.onHide();

        // A full cleanup comes first; then any load or export still running is cancelled.
        cleanup(true);

        if (loader != null) {
            loader.cancel(true);
        }
        if (exporter != null) {
            exporter.cancel();
        }
    }

    @Override
    protected void restoreState(final Bundle state) {
        super.restoreState(state);
        waveform.restoreState(state);
    }

    @Override
    protected void saveState(final Bundle state) {
        super.saveState(state);
        waveform.saveState(state);
    }

    @Override
    public String getTitle() {
        // Falls back to the editor string resource when no title argument was given.
        return title == null ? getString(R.string.ringtone_editor) : title;
    }

    @Override
    public void putSectionArgs(final Bundle args) {
        args.putInt("BaseFragment.ARG_SECTION_NUMBER", 3);
    }

    @Override
    public View.OnClickListener getNavigationClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The navigation button discards the editing state and goes back.
                reset();
            }
        };
    }

    @Override
    protected String[] getPermissions() {
        // These storage permissions are handed to the base class together with request code 102.
        return new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    @Override
    protected int getRequestCode() {
        return 102;
    }

    @Override
    public void onMarkersChanged() {
        updateTimeLabels();
    }

    /**
     * Playback restarts at the tapped time using the same time-to-frame conversion as
     * updatePlaybackRange, while the end of the range stays at the end marker.
     */
    @Override
    public void onSeek(final double time) {
        // As in the main editor: playback goes on from the tapped time (ms) to the end marker.
        SoundFile model = modelCache.get(fileUrl);
        if (model != null && player != null) {
            player.setRange((int) (model.getInfo().getSampleRate() * time / model.getSamplesPerFrame()),
                    (int) (model.getInfo().getSampleRate() * endMarker.getTime() / model.getSamplesPerFrame()));
        }
    }

    /**
     * Stops playback, drops the model, and navigates back when still attached; load errors also
     * end up here.
     */
    public void reset() {
        cleanup(true);
        if (mainActivity != null) {
            mainActivity.navigateBack();
        }
    }

    /**
     * Every call stops the player, clears the selection and resets the play icon; with full set it
     * also detaches the model from the player and the waveform, and evicts the cache entry if the
     * file was saved.
     */
    private void cleanup(final boolean full) {
        if (player != null) {
            player.stop();
        }
        if (waveform != null) {
            waveform.clearSelection();
        }

        if (playButton != null) {
            playButton.setImageResource(R.drawable.icon_edit_play);
        }

        if (full) {
            // The cached model is kept unless an export happened, so coming back to an unchanged
            // file skips reloading it.
            if (modelCache != null && modified) {
                modelCache.remove(fileUrl);
            }
            if (player != null) {
                player.setModel(null);
            }
            if (waveform != null) {
                waveform.setSoundFile(null, 0, Long.MAX_VALUE);
            }
        }
    }

    private void loadModel() {
        // A cache hit is shown at once; otherwise a new loader replaces and releases any previous
        // one.
        if (modelCache.get(fileUrl) != null) {
            showModel(modelCache.get(fileUrl));
        } else if (mainActivity != null) {
            if (loader != null) {
                loader.release();
            }
            loader = new AudioLoader(mainActivity, Uri.parse(fileUrl), new AudioLoader.LoadListener() {
                @Override
                public void onLoaded(final SoundFile data) {
                    AsyncTaskRunner.executeAsync(new AsyncTaskRunner.Task() {
                        @Override
                        public void call() {
                            // The decoded model is cached, then shown, and only then is the
                            // waveform content revealed.
                            modelCache.put(data);
                            showModel(data);

                            UiUtils.showContent(getActivity(), waveform);
                        }
                    });
                }

                @Override
                public void onError() {
                    // A failed load leaves the editor entirely through reset.
                    reset();
                }

                @Override
                public void onOutOfMemory() {
                    // Release memory
                    modelCache.clear();
                    System.gc();
                }
            });
            // A fresh load starts out unmodified.
            modified = false;
            loader.start();
        }
    }

    private void showModel(final SoundFile model) {
        // The player first, as in the main editor: the waveform reports the markers at once and
        // their range is turned into ms with the player's sound.
        player.setModel(model);
        waveform.setSoundFile(model, 0, Long.MAX_VALUE);
        // refresh redraws the waveform with the new sound file.
        waveform.refresh();
    }

    private void updateTimeLabels() {
        // Both times are truncated to long before formatting.
        startTimeView.setText(TimeFormatter.formatMinutes((long) startMarker.getTime()));
        endTimeView.setText(TimeFormatter.formatMinutes((long) endMarker.getTime()));
        // Double.compare counts NaN as equal to NaN and tells 0.0 from -0.0. Both fields start at
        // 0.0, so on a first call with start 0 and end 30000 only the end differs, and the range
        // is still pushed.
        boolean range = ((Double.compare(lastStart, startMarker.getTime()) != 0) || (Double.compare(lastEnd, endMarker.getTime()) != 0));
        lastStart = startMarker.getTime();
        lastEnd = endMarker.getTime();

        if (range) {
            updatePlaybackRange();
        }
    }

    private void updatePlaybackRange() {
        // Marker callbacks can arrive before the cache, the model or the player is ready, so each
        // missing piece just skips the update.
        if (modelCache == null) {
            return;
        }
        SoundFile model = modelCache.get(fileUrl);
        if (model == null) {
            return;
        }
        if (player == null) {
            return;
        }

        // frame = sampleRate × time / samplesPerFrame, truncated; for example 44100 × 2 / 1024 =
        // 86.13, which gives 86.
        double frameStart = model.getInfo().getSampleRate() * startMarker.getTime() / model.getSamplesPerFrame();
        double frameEnd = model.getInfo().getSampleRate() * endMarker.getTime() / model.getSamplesPerFrame();
        player.setRange((int) frameStart, (int) frameEnd);
    }

    private Ringtone getRingtone() {
        // Returns null when no id was passed or the fragment is detached; otherwise the ringtone
        // is looked up by id in the app database.
        if (ringtoneId == null || getActivity() == null) {
            return null;
        } else {
            App app = (App) getActivity().getApplication();
            return app.getDatabase().getRingtoneDao().findById(ringtoneId);
        }
    }

    /**
     * One-shot global layout listener that limits the waveform container's height so the save
     * button still fits on screen.
     */
    private static class LayoutAdjuster implements ViewTreeObserver.OnGlobalLayoutListener {
        private View view;

        LayoutAdjuster(final View view) {
            this.view = view;
        }

        @Override
        public void onGlobalLayout() {
            int screenWidth = view.getMeasuredWidth();
            int screenHeight = view.getMeasuredHeight();

            // A zero size means the root has not been measured yet, so the listener stays
            // registered for the next pass.
            if (screenWidth == 0 || screenHeight == 0) {
                return;
            }

            // Removed after the first measured pass, so the adjustment runs only once.
            GeneralUtils.removeGlobalLayoutListener(view, this);

            View waveformContainerView = view.findViewById(R.id.waveform);
            ViewGroup.MarginLayoutParams containerLayoutParams = (ViewGroup.MarginLayoutParams) waveformContainerView.getLayoutParams();
            View saveView = view.findViewById(R.id.save);
            ViewGroup.MarginLayoutParams saveLayoutParams = (ViewGroup.MarginLayoutParams) saveView.getLayoutParams();

            // Room left = root height − save button height and vertical margins − 88dp (72 + 16)
            // in portrait or 16dp in landscape. For example, 1200px − (20 + 20 + 150) − 176px
            // (88dp at density 2) = 834px.
            int availableWaveformH = screenHeight - (saveLayoutParams.topMargin + saveLayoutParams.bottomMargin +
                    saveView.getHeight()) -
                    (view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                            (int) (UiUtils.dpToPx(72.0F) + UiUtils.dpToPx(16.0F)) :
                            (int) UiUtils.dpToPx(16.0F));
            // The container is only ever shrunk; if it already fits, nothing changes.
            if (waveformContainerView.getHeight() > availableWaveformH) {

                containerLayoutParams.height = availableWaveformH;

                ViewGroup.MarginLayoutParams waveformViewLayoutParams = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.waveformView).getLayoutParams();
                View startMarker = view.findViewById(R.id.start_marker);
                ViewGroup.MarginLayoutParams startMarkerLayoutParams = (ViewGroup.MarginLayoutParams) startMarker.getLayoutParams();
                ViewGroup.MarginLayoutParams endMarkerLayoutParams = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.end_marker).getLayoutParams();

                // The waveform view loses half a marker's height and both markers sit one full
                // marker height above the limit. A 40px marker gives 794 and 794; because of
                // integer division, a 41px marker loses only 40.
                waveformViewLayoutParams.height = availableWaveformH - startMarker.getHeight()/2;
                startMarkerLayoutParams.topMargin = availableWaveformH - startMarker.getHeight()/2 - startMarker.getHeight()/2;
                endMarkerLayoutParams.topMargin = availableWaveformH - startMarker.getHeight()/2 - startMarker.getHeight()/2;
            }
        }
    }
}
