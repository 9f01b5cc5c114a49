/*
 * Runs the audio editing screen on top of BaseSegmentActivity. It gets a source from the start
 * options, from an activity result or from data handed over by another screen, builds the segment
 * manager for it, plays the track without its deleted ranges and keeps those ranges in step with
 * segment deletions. Saving runs as a chain: saveAudioToSd stores the requested ActionOnSave and
 * opens a name dialog. onNameEdited then passes that action to the TargetManager and commits the
 * kept ranges, and onCommited reads the action back to export to video, close, or fall back to the
 * base behaviour. The menu drops the purchase entry once PaymentFactory reports a purchase.
 */
package com.beldenex.timemachine.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import com.beldenex.timemachine.app.TimeMachineApplication;
import com.beldenex.timemachine.audio.payment.PaymentFactory;
import com.beldenex.timemachine.audio.segment.AudioSegmentManager;
import com.beldenex.timemachine.audio.segment.IDivider;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.ISegmentManager;
import com.beldenex.timemachine.audio.source.AudioSourceIntent;
import com.beldenex.timemachine.audio.source.EditorSourceIntent;
import com.beldenex.timemachine.audio.source.ISourceIntent;
import com.beldenex.timemachine.audio.source.RecordSourceIntent;
import com.beldenex.timemachine.audio.source.Sources;
import com.beldenex.timemachine.audio.target.ActionOnSave;
import com.beldenex.timemachine.audio.target.TargetManager;
import com.beldenex.timemachine.ui.dialogs.EditVideoNameDialog;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.File;

public class AudioActivity extends BaseSegmentActivity implements
        StartOptionsFragment.OptionListener, ISoundEncoder.SoundEncoderListener {

    /**
     * WAV is used for the suggested file name, the output file and its copy, and the existence
     * check in onNameEdited also tests for WAV.
     */
    public static final MediaType EXPORT_AUDIO_MEDIA_TYPE = MediaType.AUDIO_WAV;

    private Thread mEncodeSoundThread;

    private ISoundEncoder mSoundEncoder;

    /**
     * Holds the save action chosen from the menu until the user confirms a name; it is handed to
     * the TargetManager only in onNameEdited.
     */
    private ActionOnSave mActionOnSave = ActionOnSave.NONE;

    public static Intent getIntent(Context context) {
        return new Intent(context, AudioActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_audio);
        initViews(savedInstanceState);
        // Assigned after initViews, and onStart can still replace it with a source handed over by
        // another screen.
        mUri = DeveloperMode.initUri();
    }

    @Override
    protected void onMenuInflated(Menu menu) {
        updateMenu(menu);
    }

    /**
     * Called both when the menu is inflated and when the purchase status arrives, so the purchase
     * item is removed whichever happens last. A null from findItem means the item is already gone.
     */
    private void updateMenu(Menu menu) {
        if (PaymentFactory.isPurchased(this)) {
            MenuItem item = menu.findItem(R.id.navigation_item_audio_buy_pro);
            if (item != null) {
                menu.removeItem(item.getItemId());
            }
        }
    }

    @Override
    protected int getMenuResId() {
        return PaymentFactory.getAudioMenuResId();
    }

    @Override
    protected void initFragments() {
        super.initFragments();
        // Offers exactly two start options, picking an audio file or recording one, shown in the
        // start-options frame with the audio info type.
        StartOptionsFragment.add(this, Option.of(Option.SELECT_AUDIO_FROM_SD, Option.RECORD_WAW),
                R.id.act_audio_frame_layout_start_options, InfoActivity.InfoType.AUDIO);

    }

    @Override
    protected void onMenuItemSelected(int menuId) {
        super.onMenuItemSelected(menuId);
        switch (menuId) {
            case R.id.navigation_item_audio_buy_pro: {
                mPaymentFragment.showDialog(null, false);
            }
            break;
            case R.id.navigation_item_audio_export_to_sd: {
                saveAudioToSd(ActionOnSave.NONE);
            }
            break;
            case R.id.navigation_item_audio_export_to_sd_and_close: {
                saveAudioToSd(ActionOnSave.CLOSE);
            }
            break;
            case R.id.navigation_item_audio_export: {
                exportToVideo();
            }
            break;
            case R.id.navigation_item_audio_new_project_delete: {
                startNewProject(OnDeleteProjectAction.NO);
            }
            break;
        }
    }

    /**
     * The action is stored even when the encoder is busy. In that case only a message is shown and
     * no name dialog opens, so nothing is committed.
     */
    private void saveAudioToSd(ActionOnSave actionOnSave) {
        mActionOnSave = actionOnSave;
        if (mSoundEncoder != null && mSoundEncoder.isProcessing()) {
            Toast.makeText(AudioActivity.this,
                    getString(R.string.audio_encoder_processing_message),
                    Toast.LENGTH_SHORT).show();
        } else {
            String name = StorageHelper.getFileName(AudioActivity.this, mUri, EXPORT_AUDIO_MEDIA_TYPE);
            initNameDialog(name);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_play:
                playFullTrack();
                break;
            case R.id.btn_delete:
                // An id of 0 means no segment is selected, so the button does nothing; a segment
                // whose canDelete is false gets a message instead of being deleted.
                long segmentId = mSegmentsView.getSelectedSegmentId();
                if (segmentId != 0L) {
                    ISegment segment = getSegmentManager().getSegment(segmentId);
                    if (segment.canDelete()) {
                        segment.delete();
                    } else {
                        Toast.makeText(this, "Cannot delete last segment", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Toggles between pause and play. Play positions run from 0 to 1, and only the ranges left
     * undeleted between the current position and the end are passed to the player.
     */
    private void playFullTrack() {
        if (mPlayer != null) {
            if (mPlaying) {
                mPlaying = false;
                mPlayer.pause();
            } else {
                mPlaying = true;
                // restart from the beginning when the position is near the end
                if (Math.abs(mSegmentsView.getPlayPosition() - 1D) < 0.05) {
                    // For example, at 0.97 the gap to the end is 0.03, which is under 0.05, so
                    // playback restarts at 0. At 0.9 the gap is 0.1, so playback continues from
                    // 0.9.
                    mSegmentsView.setPlayPosition(0);
                }
                mPlayer.play(mDeletedRanges.getRanges(mSegmentsView.getPlayPosition(), 1D));
            }
        }
    }

    public void exportToVideo() {
        saveAudioToSd(ActionOnSave.EXPORT);
    }

    @Override
    protected void toggleOptions(boolean show) {
        // The drawer is locked while the start options are shown and unlocked when they are
        // hidden.
        lockDrawer(show);
        findViewById(R.id.act_audio_frame_layout_start_options).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDeleteProject(OnDeleteProjectAction action) {
        super.onDeleteProject(action);
        switch (action) {
            case NEW_AUDIO:
                startSourceIntent(RecordSourceIntent.class);
                break;
            case OPEN_AUDIO:
                startSourceIntent(AudioSourceIntent.class);
                break;
            case EXIT:
                // Calls the inherited back behaviour, because this class's onBackPressed starts
                // the EXIT project flow instead of leaving.
                super.onBackPressed();
                break;
        }
    }

    @Override
    protected View getProgressView() {
        return findViewById(R.id.act_audio_frame_layout_progress);
    }

    @Override
    protected View getPlayLockerView() {
        return findViewById(R.id.act_audio_play_locker);
    }

    @Override
    protected void createTargetManager() {
        mTargetManager = TargetManager.getInstance(this);
    }

    @Override
    protected ISegmentManager getSegmentManagerInstance(Bundle savedInstanceState) {
        return AudioSegmentManager.getInstance(savedInstanceState);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onSourceIntent(requestCode, resultCode, data);
    }

    private void onSourceIntent(int requestCode, int resultCode, Intent data) {
        // sSourcesRequestCode is the one used in onSourceSelected. Only an OK result replaces the
        // source and rebuilds the manager.
        if (requestCode == sSourcesRequestCode && resultCode == Activity.RESULT_OK) {
            ISourceIntent sourceIntent = mSources.getSource(mSourceIntentId);
            mUri = sourceIntent.getSource(data);
            initManager();
        }
        // Runs for every result, cancelled ones included, so the start options come back whenever
        // no source has been loaded.
        toggleOptions(mUri == null);
    }

    @Override
    public void onSourceSelected(int id) {
        // The chosen id is kept so that onSourceIntent can look up the same source when the result
        // arrives.
        ISourceIntent source = mSources.getSource(id);
        mSourceIntentId = source.getId();
        startActivityForResult(source.getIntent(), sSourcesRequestCode);
    }

    @Override
    public void onSegmentChanges(ISegmentManager.IDelta delta) {
        super.onSegmentChanges(delta);
        for (ISegmentManager.ISegmentDelta segmentDelta : delta.getSegmentDeltas()) {
            switch (segmentDelta.getDeltaType()) {
                // DELETED records the segment's offsets as a deleted range and UNDELETED removes
                // one. Both reset the amplitude drawable to the full range from 0 to 1 and redraw.
                case ISegmentManager.ISegmentDelta.DELETED:
                    mDeletedRanges.addDeletedRange(segmentDelta.getLeftOffset(), segmentDelta.getRightOffset());
                    mScaleAmplitudeDrawable.setRanges(0, 1);
                    updateDynamicDrawable(mSegmentsView.getStartOffset(), mSegmentsView.getZoom(), true);
                    break;
                case ISegmentManager.ISegmentDelta.UNDELETED:
                    mDeletedRanges.removeDeletedRange();
                    mScaleAmplitudeDrawable.setRanges(0, 1);
                    updateDynamicDrawable(mSegmentsView.getStartOffset(), mSegmentsView.getZoom(), true);
                    break;
            }
        }
    }

    @Override
    public void onItemSelectionChanged(AbsSegmentsView v, ISegment segment, IDivider divider) {
        super.onItemSelectionChanged(v, segment, divider);
        // A selected divider without a segment, like no selection at all, leaves delete disabled;
        // only a segment whose canDelete is true enables it.
        if (segment == null && divider == null) {
            mDeleteButton.setEnabled(false);
        } else if (segment != null && segment.canDelete()) {
            mDeleteButton.setEnabled(true);
        } else {
            mDeleteButton.setEnabled(false);
        }
    }

    @Override
    public void onOpStackChanged(boolean undo, boolean redo) {
        mUndoButton.setEnabled(undo);
        mRedoButton.setEnabled(redo);
    }

    @Override
    public void onCommited(Uri output) {
        // The output is registered as audio media only when the commit produced a URI, but the
        // action switch below still runs when it is null.
        if (output != null) {
            StorageHelper.galleryAddMediaFile(this, output.getPath(), MediaType.AUDIO);
        }
        switch (mTargetManager.getActionOnSave()) {
            case EXPORT: {
                // The editor source intent is placed in the application's transfer data under
                // VideoActivity's class, the same store onStart reads under this class. This
                // screen then finishes without starting the video screen itself.
                Intent data = new Intent(AudioActivity.this, VideoActivity.class);
                EditorSourceIntent.putSource(data, output);
                ((TimeMachineApplication) getAnLibApplication()).getTransferData().put(VideoActivity.class, data);
                AudioActivity.this.finish();
            }
            break;
            case CLOSE: {
                // Leaving after a save reports RESULT_CANCELED with an empty intent to the caller.
                AudioActivity.this.setResult(Activity.RESULT_CANCELED, new Intent());
                AudioActivity.this.finish();
            }
            break;
            default: {
                super.onCommited(output);
            }
            break;
        }
    }

    @Override
    protected void openInfoDialog() {
        InfoActivity.startActivity(this, InfoActivity.InfoType.AUDIO);
    }

    @Override
    protected Sources getSources() {
        return Sources.getAudioInstance(this);
    }

    @Override
    public void onOptionSelected(Option option) {
        // Each option maps to a source id and starts that source's picker. The options panel is
        // hidden whichever option was chosen.
        switch (option) {
            case RECORD_WAW:
                onSourceSelected(Sources.record(this).getId());
                break;
            case SELECT_AUDIO_FROM_SD:
                onSourceSelected(Sources.mp3(this).getId());
                break;
        }
        toggleOptions(false);
    }

    @Override
    public void onEncodedSuccess(File file) {
        // Both encoder callbacks drop the thread and encoder references, so the busy check in
        // saveAudioToSd no longer blocks a new save.
        releaseEncoder();
        Toast.makeText(this, getString(R.string.audio_encoder_success_message, file.getAbsolutePath()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEncodedError(Exception error) {
        releaseEncoder();
        Toast.makeText(this, getString(R.string.audio_encoder_error_message),
                Toast.LENGTH_SHORT).show();
    }

    private void releaseEncoder() {
        mEncodeSoundThread = null;
        mSoundEncoder = null;
    }

    @Override
    public void onNameEdited(String name) {
        // A name already used by a WAV file is rejected with a message, and nothing is committed.
        if (StorageHelper.isFileExist(AudioActivity.this, name, MediaType.AUDIO_WAV)) {
            Toast.makeText(AudioActivity.this, getString(R.string.file_with_name_already_exist, name), Toast.LENGTH_LONG).show();
        } else {
            File dstFile = StorageHelper.getOutputMediaFile(EXPORT_AUDIO_MEDIA_TYPE, AudioActivity.this, name);
            File dstFileCopy = new File(StorageHelper.getFileUri(AudioActivity.this, name, EXPORT_AUDIO_MEDIA_TYPE).getPath());
            // The action must be set before commit, because onCommited reads it from the
            // TargetManager and not from mActionOnSave.
            mTargetManager.setActionOnSave(mActionOnSave);
            mTargetManager.commit(mDeletedRanges.getRanges(), dstFile, this, dstFileCopy);
        }
    }

    @Override
    public void initNameDialog(String name) {
        EditVideoNameDialog dialog = EditVideoNameDialog.newInstance(name, R.string.convert_audio_name_title, R.string.convert_audio_name_message, MediaType.AUDIO);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onStatusGot(boolean isTimeoutReached, boolean isPurchased) {
        updateMenu(getMenu());
    }

    @Override
    public void onBackPressed() {
        // Back starts the new-project flow with the EXIT action instead of leaving directly;
        // onDeleteProject handles EXIT by calling the inherited back behaviour.
        startNewProject(OnDeleteProjectAction.EXIT);
    }

    @Override
    protected void onStart() {
        // Reads the intent handed over for this class from the application's transfer data. Its
        // URI replaces mUri only when one is present, and this happens before super.onStart() so
        // the new value is in place when that runs.
        Intent takenIntent = ((TimeMachineApplication) getAnLibApplication()).getTransferData().offer(AudioActivity.class);
        Uri uri = RecordSourceIntent.getSourceFromIntent(takenIntent);
        if (uri != null) {
            mUri = uri;
        }
        super.onStart();
    }
}
