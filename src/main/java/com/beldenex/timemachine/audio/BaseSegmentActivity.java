/*
 * Base activity for editing one audio target by segments, with the subclass supplying the target
 * manager, the segment manager, the sources and the overlay views. onStart builds a target manager
 * and, when a project URI is set, starts initializing it; the init callbacks show a progress
 * overlay and then bind the player and two amplitude drawables to the segments view and the scale
 * view. The segment manager is shared by both views and this activity, and deleted ranges
 * translate positions between the player's timeline and the views' normalized 0 to 1 offsets.
 * Views and player report back through the listener interfaces, and the activity keeps the window,
 * selection and play position in step. initViews must run before onStart and onSaveInstanceState,
 * because they use the objects it creates, and onStop closes the manager so each start rebuilds
 * it.
 */
package com.beldenex.timemachine.audio;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.beldenex.timemachine.audio.payment.IPaymentFragment;
import com.beldenex.timemachine.audio.payment.PaymentFactory;
import com.beldenex.timemachine.audio.payment.PurchaseFragmentListener;
import com.beldenex.timemachine.audio.segment.IDivider;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.ISegmentManager;
import com.beldenex.timemachine.audio.source.ISourceIntent;
import com.beldenex.timemachine.audio.source.Sources;
import com.beldenex.timemachine.audio.source.SourcesDialogFragment;
import com.beldenex.timemachine.audio.target.AmplitudeDrawable;
import com.beldenex.timemachine.audio.target.DeletedRanges;
import com.beldenex.timemachine.audio.target.IPlayer;
import com.beldenex.timemachine.audio.target.ITargetManager;
import com.beldenex.timemachine.audio.target.Ranges;
import com.beldenex.timemachine.ui.dialogs.EditVideoNameDialog;
import com.beldenex.timemachine.ui.fragments.DeleteProjectFragment;
import com.beldenex.timemachine.ui.helpers.StorageHelper;
import com.beldenex.timemachine.ui.helpers.ViewHelper;

abstract class BaseSegmentActivity extends DrawerActivity implements
        ITargetManager.OnTargetInitListener, SourcesDialogFragment.OnSourceSelectedListener, View.OnClickListener,
        AbsSegmentsView.OnPlayDividerChangeListener, ISegmentManager.OnSegmentChangeListener, ISegmentManager.OnOpStackListener,
        IPlayer.OnPlayPositionChangeListener, IPlayer.OnPlayListener, AbsSegmentsView.OnWindowChangeListener,
        ScaleView.OnStartOffsetChangeListener, ITargetManager.OnTargetCommitedListener,
        AbsSegmentsView.OnItemSelectionChangedListener, DeleteProjectFragment.DeleteProjectListener,
        EditVideoNameDialog.EditNameListener, PurchaseFragmentListener, ActiveView.OnActiveClickListener {
    /**
     * Request code that startSourceIntent passes with the chosen source's intent.
     */
    protected static final int sSourcesRequestCode = 10;

    /**
     * Project URI kept across recreation; null means no project, so initManager skips init and
     * onStart passes true to lockDrawer.
     */
    @InjectSavedState
    protected Uri mUri;

    @InjectView(R.id.scale)
    protected ScaleView mScaleView;

    /**
     * Id of the last launched source intent, -1 until startSourceIntent runs, and kept across
     * recreation.
     */
    @InjectSavedState
    protected int mSourceIntentId = -1;

    @InjectView(R.id.segments)
    protected AbsSegmentsView mSegmentsView;

    /**
     * Shows the whole file behind the scale view; its range is fixed at 0 to 1 in onInitCompleted.
     */
    protected AmplitudeDrawable mScaleAmplitudeDrawable;
    /**
     * Shows only the current window of the segments view; updateDynamicDrawable moves its range as
     * the window changes.
     */
    protected AmplitudeDrawable mSegmentAmplitudeDrawable;

    /**
     * Restored from the saved bundle in initViews and written back in onSaveInstanceState.
     */
    protected DeletedRanges mDeletedRanges;
    protected DeleteProjectFragment mDeleteProjectFragment;
    protected IPaymentFragment mPaymentFragment;

    @InjectView(R.id.btn_play)
    protected ActiveView mPlayButton;

    @InjectView(R.id.btn_delete)
    protected View mDeleteButton;

    @InjectView(R.id.btn_undo)
    protected View mUndoButton;

    @InjectView(R.id.btn_redo)
    protected View mRedoButton;

    @InjectView(R.id.btn_info)
    protected View mInfoButton;

    /**
     * Set by the subclass in createTargetManager and nulled by destroyTargetManager, so it is null
     * between onStop and the next onStart.
     */
    protected ITargetManager mTargetManager;
    /**
     * Set only once init completes, so handlers null-check it before use.
     */
    protected IPlayer mPlayer;
    private ISegmentManager mSegmentManager;
    protected Sources mSources;

    /**
     * Set directly by onPlayButtonClick and again by the player's onPlaying callback.
     */
    protected boolean mPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initFragments();

        StorageHelper.checkMemory(this);
    }

    protected void initFragments() {
        mDeleteProjectFragment = DeleteProjectFragment.add(this);
        mPaymentFragment = PaymentFactory.add(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The manager must exist before initManager can initialize it from the URI.
        createTargetManager();
        initManager();

        toggleOptions(mUri == null);
    }

    /**
     * Does nothing without a URI or a manager; an IllegalStateException from init is ignored, with
     * no UI change.
     */
    protected void initManager() {
        if (mUri != null && mTargetManager != null) {
            try {
                mTargetManager.init(mUri, BaseSegmentActivity.this);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * The id is stored before launching so it is kept in saved state while the source activity is
     * open; mSources must already be set by initViews.
     */
    protected void startSourceIntent(Class<? extends ISourceIntent> sourceIntentClass) {
        ISourceIntent sourceIntent = mSources.getSource(sourceIntentClass);
        mSourceIntentId = sourceIntent.getId();
        startActivityForResult(sourceIntent.getIntent(), sSourcesRequestCode);
    }

    protected abstract void createTargetManager();

    /**
     * The base version only passes the flag to lockDrawer; subclasses may extend it.
     */
    protected void toggleOptions(boolean enabled) {
        lockDrawer(enabled);
    }

    abstract protected View getProgressView();
    abstract protected View getPlayLockerView();

    /**
     * initViews makes this overlay consume all touches, so while visible it blocks the editor
     * beneath.
     */
    private void toggleProgress(boolean visible) {
        getProgressView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shown during playback by onPlaying; it consumes touches like the progress overlay.
     */
    private void toggleLocker(boolean visible) {
        getPlayLockerView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both objects are read back from this bundle in initViews, so they must not be null here.
        mDeletedRanges.saveState(outState);
        mSegmentManager.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The manager is closed on every stop; onStart creates and initializes a new one from
        // mUri.
        destroyTargetManager();
    }

    /**
     * Assumes mTargetManager is non-null. Pausing may throw IllegalStateException; it is ignored
     * so close still runs. The drawables built from the closed manager are detached from both
     * views before the references are cleared.
     */
    protected void destroyTargetManager() {
        if (mPlayer != null) {
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {

            }
        }

        mTargetManager.close();

        mSegmentsView.setMainAreaDrawable(null);
        mScaleView.setBackgroundDrawable(null);

        mTargetManager = null;
        mPlayer = null;
    }

    /**
     * Must run before onStart: it creates the segment manager, the deleted ranges and the sources
     * that later callbacks use.
     */
    protected void initViews(Bundle savedInstanceState) {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mDeletedRanges = DeletedRanges.getInstance(savedInstanceState);

        findViewById(R.id.btn_z).setOnClickListener(this);

        mDeleteButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mUndoButton.setOnClickListener(this);
        mRedoButton.setOnClickListener(this);
        mInfoButton.setOnClickListener(this);

        // Play and delete stay disabled until a project loads; enableProject(true) enables play
        // after init.
        mPlayButton.setEnabled(false);
        mDeleteButton.setEnabled(false);

        mSources = getSources();
        // enableProject below reads canUndo and canRedo, so the segment manager has to be created
        // first.
        mSegmentManager = getSegmentManagerInstance(savedInstanceState);

        // Every segment change reaches both views and then this activity, which recomputes the
        // displayed duration.
        mSegmentManager.addOnSegmentChangeListener(mSegmentsView);
        mSegmentManager.addOnSegmentChangeListener(mScaleView);
        mSegmentManager.addOnSegmentChangeListener(this);
        mSegmentManager.addOnOpStackChangeListener(this);

        mSegmentsView.setSegmentManager(mSegmentManager);
        mScaleView.setSegmentManager(mSegmentManager);

        mSegmentsView.setOnWindowChangeListener(this);
        mScaleView.setOnStartOffsetChangeListener(this);

        enableProject(false);

        mSegmentsView.setOnPlayPositionChangeListener(this);

        mSegmentsView.setOnItemSelectionChangedListener(this);

        mPlayButton.setOnActiveClickListener(this);



        // A StateListDrawable uses the first entry whose states all match, so selected plus
        // pressed comes before the single states and the empty set comes last as the default.
        final StateListDrawable dividerDrawable = new StateListDrawable();

        dividerDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.audio_divider_selected_pressed)));
        dividerDrawable.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(getResources().getColor(R.color.audio_divider_selected)));
        dividerDrawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.audio_divider_pressed)));
        dividerDrawable.addState(new int[]{},
                new ColorDrawable(getResources().getColor(R.color.audio_divider_normal)));

        mSegmentsView.setDividerDrawable(dividerDrawable);


        final StateListDrawable scaleDividerDrawable = new StateListDrawable();

        scaleDividerDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.audio_divider_selected_pressed)));
        scaleDividerDrawable.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(getResources().getColor(R.color.audio_divider_selected)));
        scaleDividerDrawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.audio_divider_pressed)));
        scaleDividerDrawable.addState(new int[]{ },
                new ColorDrawable(getResources().getColor(R.color.audio_divider_normal)));

        mScaleView.setDividerDrawable(scaleDividerDrawable);



        final StateListDrawable windowDrawable = new StateListDrawable();

        windowDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.audio_divider_selected_pressed)));
        windowDrawable.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(getResources().getColor(R.color.audio_divider_selected)));
        windowDrawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.audio_divider_pressed)));
        windowDrawable.addState(new int[]{ },
                new ColorDrawable(getResources().getColor(R.color.audio_divider_normal)));

        mScaleView.setWindowDrawable(windowDrawable);

        mScaleView.setSelectedSegmentDrawable(
                new ColorDrawable(getResources().getColor(R.color.audio_segment_selected)));

        // Selected, pressed, or both, all share the selected background; only the idle state
        // differs.
        final StateListDrawable buttonDrawable = new StateListDrawable();

        buttonDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed},
                ViewHelper.getDrawable(getResources(), R.drawable.audio_butt_bg_selected));
        buttonDrawable.addState(new int[]{android.R.attr.state_selected},
                ViewHelper.getDrawable(getResources(), R.drawable.audio_butt_bg_selected));
        buttonDrawable.addState(new int[]{android.R.attr.state_pressed},
                ViewHelper.getDrawable(getResources(), R.drawable.audio_butt_bg_selected));
        buttonDrawable.addState(new int[]{ },
                ViewHelper.getDrawable(getResources(), R.drawable.audio_butt_bg_normal));

        mSegmentsView.setDividerButtonDrawable(buttonDrawable);

        mSegmentsView.setBottomBarDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        final StateListDrawable playPositionDrawable = new StateListDrawable();

        playPositionDrawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.audio_player_position_pressed)));
        playPositionDrawable.addState(new int[]{ },
                new ColorDrawable(getResources().getColor(R.color.audio_player_position_normal)));

        mSegmentsView.setPlayPosDrawable(playPositionDrawable);

        final StateListDrawable playPosButtonDrawable = new StateListDrawable();

        playPosButtonDrawable.addState(new int[]{android.R.attr.state_pressed},
                ViewHelper.getDrawable(getResources(), R.drawable.audio_play_thumbnail_passive));
        playPosButtonDrawable.addState(new int[]{ },
                ViewHelper.getDrawable(getResources(), R.drawable.audio_play_thumbnail_active));

        mSegmentsView.setPlayPosButtonDrawable(playPosButtonDrawable);

        final StateListDrawable segmentDrawable = new StateListDrawable();

        segmentDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.audio_segment_selected_pressed)));
        segmentDrawable.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(getResources().getColor(R.color.audio_segment_selected)));
        segmentDrawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getResources().getColor(R.color.audio_segment_pressed)));
        // Idle segments are transparent so the amplitude drawing behind them stays visible.
        segmentDrawable.addState(new int[]{ },
                new ColorDrawable(Color.TRANSPARENT));

        mSegmentsView.setSegmentDrawable(segmentDrawable);

        // Consumes every touch so the overlay blocks input to the views beneath it
        final View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };

        getProgressView().setOnTouchListener(blockTouchListener);
        getPlayLockerView().setOnTouchListener(blockTouchListener);
    }

    abstract protected ISegmentManager getSegmentManagerInstance(Bundle savedInstanceState);
    abstract protected Sources getSources();

    @Override
    protected void onMenuItemSelected(int menuItemId) {
        // The audio and video buy-pro entries both go to buyPro; other ids are ignored.
        switch (menuItemId) {
            case R.id.navigation_item_audio_buy_pro:
            case R.id.navigation_item_video_buy_pro:
                buyPro();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Undo and redo act only when the segment manager allows them, so an empty history makes
        // the buttons no-ops.
        switch (v.getId()) {
            case R.id.btn_z:
                openDrawer();
                break;

            case R.id.btn_undo:
                if (getSegmentManager().canUndo()) {
                    getSegmentManager().undo();
                }
                break;

            case R.id.btn_redo:
                if (getSegmentManager().canRedo()) {
                    getSegmentManager().redo();
                }
                break;

            case R.id.btn_info:
                openInfoDialog();
                break;
        }
    }

    abstract protected void openInfoDialog();

    /**
     * Runs when the target manager finishes loading. The player and drawables only exist after
     * this point, so listeners, drawables and duration are set up here, and the progress overlay
     * is hidden last.
     */
    @Override
    public void onInitCompleted() {
        enableProject(true);

        mPlayer = mTargetManager.getPlayer();
        mPlayer.setOnPlayPositionChangeListener(this);
        mPlayer.setOnPlayListener(this);

        mScaleAmplitudeDrawable = mTargetManager.getAmplitude().getStaticAmplitudeDrawable(mDeletedRanges);
        // 0 to 1 is the full file in normalized offsets, so the scale view always shows the whole
        // waveform.
        mScaleAmplitudeDrawable.setRanges(0, 1);
        mScaleAmplitudeDrawable.setBgColor(Color.WHITE);
        mScaleAmplitudeDrawable.setAmplitudeColor(Color.BLACK);
        mScaleAmplitudeDrawable.setAmplitudeShadowColor(0xffaaaaaa);
        mScaleView.setBackgroundDrawable(mScaleAmplitudeDrawable);

        mSegmentAmplitudeDrawable = mTargetManager.getAmplitude().getDynamicAmplitudeDrawable(mDeletedRanges);
        mSegmentAmplitudeDrawable.setBgColor(Color.WHITE);
        mSegmentAmplitudeDrawable.setAmplitudeColor(Color.BLACK);
        mSegmentAmplitudeDrawable.setAmplitudeShadowColor(0xffaaaaaa);
        mSegmentAmplitudeDrawable.setMajorColor(getResources().getColor(R.color.primary));
        mSegmentAmplitudeDrawable.setTextSize(getResources().getDimension(R.dimen.time_machine_amplitude_text_size));

        setupDuration();

        // force triggers a full redraw, so the new drawable paints the current window before it is
        // attached.
        updateDynamicDrawable(mSegmentsView.getStartOffset(), mSegmentsView.getZoom(), true);

        mSegmentsView.setMainAreaDrawable(mSegmentAmplitudeDrawable);
        mSegmentsView.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        toggleProgress(false);
    }

    @Override
    public void onSegmentChanges(ISegmentManager.IDelta delta) {
        setupDuration();
    }

    /**
     * Returns the player's full duration, or 0 when the manager, player or ranges are not ready;
     * in that case the view's duration is left unchanged. The current duration comes from
     * getSumTotal on the kept ranges with that full duration. onSegmentChanges discards the return
     * value.
     */
    public int setupDuration() {
        int fullDuration = 0;

        if (mTargetManager != null && mTargetManager.isInitialized() &&
                mTargetManager.getPlayer() != null && mDeletedRanges != null && mDeletedRanges.getRanges() != null) {
            fullDuration = mTargetManager.getPlayer().getDuration();

            double currentDuration = mDeletedRanges.getRanges().getSumTotal(fullDuration);
            mSegmentsView.setCurrentDuration(currentDuration);
        }

        return fullDuration;
    }

    /**
     * INVISIBLE keeps both views in the layout. Undo and redo follow the segment manager's history
     * whatever the flag, and options are toggled opposite to the project state.
     */
    protected void enableProject(boolean enabled) {
        mSegmentsView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mScaleView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

        mUndoButton.setEnabled(mSegmentManager.canUndo());
        mRedoButton.setEnabled(mSegmentManager.canRedo());
        mPlayButton.setEnabled(enabled);

        toggleOptions(!enabled);
    }

    @Override
    public void onDeleteProject(OnDeleteProjectAction action) {
        mUri = null;
        mSegmentsView.reset();
        destroyTargetManager();
        createTargetManager();
        getSegmentManager().reset();
        enableProject(false);
    }

    /**
     * The window is given in normalized offsets: the end is start plus 1 / zoom. For example,
     * start 0.25 and zoom 4 give end 0.5, a quarter of the file. Before init the drawable is null
     * and nothing happens.
     */
    protected void updateDynamicDrawable(float startOffset, float zoom, boolean force) {
        if (mSegmentAmplitudeDrawable != null) {
            float endOffset = startOffset + 1f / zoom;

            if (force) {
                mSegmentAmplitudeDrawable.fullRedraw();
            }

            mSegmentAmplitudeDrawable.setRanges(startOffset, endOffset);
        }
    }

    @Override
    public void onPlayPositionChanged(IPlayer player, double position) {
        // unscale maps the player's position through the deleted ranges into view offsets; a
        // negative result is not applied.
        double unscaledPosition = mDeletedRanges.unscale(position);

        if (unscaledPosition >= 0) {
            mSegmentsView.setPlayPosition(unscaledPosition);
        }

        // While stopped with the view's play position within getSafeSize of the end (1), the
        // unscaled value is applied whatever its sign.
        if (!mPlaying && Math.abs(mSegmentsView.getPlayPosition() - 1) < mSegmentsView.getSafeSize()) {
            mSegmentsView.setPlayPosition(unscaledPosition);
        }
    }

    @Override
    public void onPlaying(boolean playing) {
        // During playback both views are disabled and the locker overlay blocks touches; all are
        // restored when playback stops.
        mPlaying = playing;
        mPlayButton.setSelected(mPlaying);
        mSegmentsView.setEnabled(!mPlaying);
        mScaleView.setEnabled(!mPlaying);

        toggleLocker(playing);
    }

    @Override
    public void onWindowChanged(float startOffset, float zoom, boolean external) {
        if (mSegmentAmplitudeDrawable != null) {
            updateDynamicDrawable(startOffset, zoom, false);
        }

        // A change that came from the scale view, through onStartOffsetChanged, is not sent back
        // to it.
        if (!external) {
            mScaleView.onWindowChanged(startOffset, zoom, false);
        }
    }

    @Override
    public void onItemSelectionChanged(AbsSegmentsView view, ISegment segment, IDivider divider) {
        // Only plain segment selections, with no divider, are forwarded to the scale view.
        if (divider == null) {
            mScaleView.onSegmentSelected(segment);
        }
    }

    @Override
    public float onStartOffsetChanged(float startOffset, boolean schedule) {
        if (mSegmentAmplitudeDrawable != null) {
            updateDynamicDrawable(startOffset, mSegmentsView.getZoom(), false);
        }

        return mSegmentsView.onStartOffsetChanged(startOffset, schedule);
    }

    @Override
    public void onPlayDividerChanged(AbsSegmentsView view, double playPos) {
        if (mPlayer != null) {
            mPlayer.setPosition(playPos);
        }
    }

    @Override
    public void onInitStart() {
        toggleProgress(true);
    }

    @Override
    public void onInitError(Exception ex) {
        Toast.makeText(this, R.string.init_error_message, Toast.LENGTH_SHORT).show();
        toggleProgress(false);
        enableProject(false);
        onDeleteProject(OnDeleteProjectAction.NO);
    }

    @Override
    public void onCommitStart() {
        toggleProgress(true);
    }

    /**
     * Commit callbacks only toggle the progress overlay; the committed URI is not used here.
     */
    @Override
    public void onCommited(Uri uri) {
        toggleProgress(false);
    }

    @Override
    public void onCommitError(Exception ex) {
        Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        toggleProgress(false);
    }

    protected ISegmentManager getSegmentManager() {
        return mSegmentManager;
    }

    /**
     * With no project loaded it resets directly; otherwise the action goes to the delete-project
     * fragment.
     */
    protected void startNewProject(OnDeleteProjectAction action) {
        if (mUri == null) {
            onDeleteProject(action);
        } else {
            mDeleteProjectFragment.deleteProject(action);
        }
    }

    private void buyPro() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        StorageHelper.checkMemory(this);

        mPaymentFragment.handleActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    public boolean onClick(View v, boolean selected) {
        onPlayButtonClick(selected);
        return false;
    }

    /**
     * Toggles playback using normalized 0 to 1 positions. For example, a play position of 0.97 is
     * within 0.05 of 1, so playback restarts at 0.
     */
    public void onPlayButtonClick(boolean fullFile) {
        if (mPlayer != null) {
            double playPosition = mSegmentsView.getPlayPosition();

            // Restart from the beginning when the position is at the end
            if (Math.abs(mSegmentsView.getPlayPosition() - 1) < 0.05) {
                playPosition = 0;
            }

            // mPlaying is cleared at once, before the player's onPlaying callback arrives.
            if (mPlaying) {
                mPlaying = false;
                mPlayer.pause();
            } else {
                if (fullFile) {
                    mPlaying = true;
                    mSegmentsView.setPlayPosition(playPosition);

                    // Plays the kept ranges from the play position to the end of the file.
                    Ranges ranges = mDeletedRanges.getRanges(playPosition, 1);
                    mPlayer.play(ranges);
                } else {
                    mPlaying = true;

                    // Assumes a segment is selected; a null result here would fail at the offset
                    // calls below.
                    ISegment selected = mSegmentManager.getSegment(mSegmentsView.getSelectedSegmentId());

                    // At the segment's right edge playback restarts from its left edge. For
                    // example, with the segment from 0.2 to 0.4 and position 0.38, play starts at
                    // 0.2.
                    if (Math.abs(mSegmentsView.getPlayPosition() - selected.getRightOffset()) < 0.05) {
                        playPosition = selected.getLeftOffset();
                    }

                    Ranges ranges;

                    // Strictly inside the segment, play runs from the position to its right edge;
                    // otherwise the whole segment plays and the marker jumps to its left edge. For
                    // example, position 0.5 outside 0.2 to 0.4 plays 0.2 to 0.4.
                    if (selected.getLeftOffset() < playPosition && selected.getRightOffset() > playPosition) {
                        ranges = mDeletedRanges.getRanges(playPosition, selected.getRightOffset());
                        mSegmentsView.setPlayPosition(playPosition);
                    } else {
                        ranges = mDeletedRanges.getRanges(selected.getLeftOffset(), selected.getRightOffset());
                        mSegmentsView.setPlayPosition(selected.getLeftOffset());
                    }

                    mPlayer.play(ranges);
                }
            }
        }
    }
}
