/*
 * Runs the video editor screen. The user picks a source, attaches photos or video clips to
 * timeline segments, then either encodes the project or encodes and uploads it. Export runs as a
 * chain of activity results: login, then the upload form, then a Stater action (ENCODE_VIDEO or
 * UPLOAD_VIDEO). onStateChanged acts on that action only once SERVICE_BIND is also complete, so
 * work reaches TimeMachineService only while it is bound. Worker results come back through
 * onWorkerComplete, which shows a notification and dialogs. mDuration scales segment divider
 * offsets into the positions passed to the video picker.
 */
package com.beldenex.timemachine.audio;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.async.WorkerInfo;
import com.arellomobile.android.anlibsupport.common.Stater;
import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.inject.Service;
import com.beldenex.timemachine.app.TimeMachineApplication;
import com.beldenex.timemachine.app.TimeMachineService;
import com.beldenex.timemachine.audio.async.ProcessingResult;
import com.beldenex.timemachine.audio.async.ProcessingState;
import com.beldenex.timemachine.audio.payment.PaymentFactory;
import com.beldenex.timemachine.audio.segment.IDivider;
import com.beldenex.timemachine.audio.segment.IMediaSegment;
import com.beldenex.timemachine.audio.segment.IMediaSegmentManager;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.ISegmentManager;
import com.beldenex.timemachine.audio.segment.MediaSegmentManager;
import com.beldenex.timemachine.audio.segment.attachment.Attachment;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.audio.source.AudioSourceIntent;
import com.beldenex.timemachine.audio.source.EditorSourceIntent;
import com.beldenex.timemachine.audio.source.ISourceIntent;
import com.beldenex.timemachine.audio.source.Sources;
import com.beldenex.timemachine.audio.source.VideoSourceIntent;
import com.beldenex.timemachine.audio.target.TargetManager;
import com.beldenex.timemachine.data.EncodeBundle;
import com.beldenex.timemachine.data.LoginData;
import com.beldenex.timemachine.data.UploadVideoData;
import com.beldenex.timemachine.ui.activities.UploadVideoFormActivity;
import com.beldenex.timemachine.ui.dialogs.EditVideoNameDialog;
import com.beldenex.timemachine.ui.fragments.GetAttachmentFragment;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.Notificator;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.File;
import java.util.EnumSet;

/**
 * getTimeMachineService casts the base worker service to TimeMachineService, the type named in
 * this annotation, so the two must match.
 */
@Service(TimeMachineService.class)
public class VideoActivity extends BaseSegmentActivity implements GetAttachmentFragment.AttachmentListener,
                                                                  StartOptionsFragment.OptionListener,
                                                                  Stater.OnStateChangeListener,
                                                                  AnLibDialogFragment.OnDialogEventListener{

    /**
     * The request codes form two chains: the project flow goes 11 then 12, and the video flow goes
     * 13 then 14. Code 15 picks an external video and then enters the video flow at 13.
     */
    protected static final int LOGIN_EXPORT_PROJECT_REQUEST_CODE = 11;
    protected static final int FORM_EXPORT_PROJECT_REQUEST_CODE = 12;
    protected static final int LOGIN_EXPORT_VIDEO_REQUEST_CODE = 13;
    protected static final int FORM_EXPORT_VIDEO_REQUEST_CODE = 14;
    protected static final int EXPORT_VIDEO_REQUEST_CODE = 15;


	@InjectView(R.id.btn_video)
	private View mVideoButton;
	/**
	 * Holds the external video picked under code 15. It is saved so that uploadVideo still has it
	 * after the login and form activities return, even if this activity was recreated meanwhile.
	 */
	@InjectSavedState
	private Uri mVideoUri;
    /**
     * Kept in saved state so the encoding dialog's positive button can still open the result after
     * the activity is recreated.
     */
    @InjectSavedState
    private Uri mProcessingResultUri;
	@InjectView(R.id.btn_photo)
	private View mPhotoButton;
	/**
	 * Filled from the login result and passed on to the upload form; saved so it survives the
	 * round trip through the other activities.
	 */
	@InjectSavedState
	private LoginData mLoginData;
	/**
	 * The form result used by both encodeVideo and uploadVideo once the matching Stater action
	 * fires.
	 */
	@InjectSavedState
	private UploadVideoData mUploadVideoData;
	/**
	 * Set by setupDuration. A value of 0 makes the video button's offset-to-position math return 0
	 * for both bounds.
	 */
	@InjectSavedState
	private int mDuration;
    /*
        fragments
     */
    private GetAttachmentFragment mPictureFragment;
	//state
	private Stater mStater;

    //dialogs
    public static final String ENCODING_DIALOG = "EncodingDialog";
    public static final String UPLOADING_DIALOG = "UploadingDialog";
    //end section

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews so the injected views exist.
        setContentView(R.layout.act_video);
        // an instance brought to front by a relaunch closes itself
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
            finish();
        else{
            initViews(savedInstanceState);
            // Tracks which State actions are complete; onStateChanged decides when enough of them
            // are complete to start work.
            mStater = new Stater(State.class);
            mStater.setOnStateChangeListener(this);
            // Seeds the project URI and segments through DeveloperMode; onStart may still replace
            // mUri with a URI handed over through the application's transfer data.
            mUri = DeveloperMode.initUri();
            DeveloperMode.initSegments(getSegmentManager());
        }
	}

	@Override
	protected int getMenuResId() {
		return PaymentFactory.getVideoMenuResId();
	}

	@Override
	protected void onMenuInflated(Menu menu) {
		updateMenu(menu);
	}

	/**
	 * findItem returns null when the item is not in the menu, so the buy-pro entry is removed only
	 * if it is present and the user has purchased.
	 */
	private void updateMenu(Menu menu) {
		if (PaymentFactory.isPurchased(this)){
			MenuItem item = menu.findItem(R.id.navigation_item_video_buy_pro);
			if (item != null)
				menu.removeItem(item.getItemId());
		}
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		mPhotoButton.setOnClickListener(this);
		mVideoButton.setOnClickListener(this);
		// Both buttons start disabled; onItemSelectionChanged enables them once an unblocked
		// segment is selected.
		mPhotoButton.setEnabled(false);
		mVideoButton.setEnabled(false);
        ((VideoSegmentsView) mSegmentsView).setOnSegmentClickListener(this);

        ((VideoSegmentsView) mSegmentsView).setPurchaseDrawable(new PurchaseScalableTextDrawable(getResources().getColor(R.color.purchase_segment_background), Color.WHITE, R.string.blocked_segment_message, this));

	}

	@Override
	protected ISegmentManager getSegmentManagerInstance(Bundle savedInstanceState) {
		return MediaSegmentManager.getInstance(savedInstanceState);
	}

	@Override
	protected void onMenuItemSelected(int itemId) {
		super.onMenuItemSelected(itemId);
		switch (itemId) {
            case R.id.navigation_item_video_encode_video: /*convert to another format*/
				// Encoding needs every segment ready; otherwise a toast explains that some
				// segments are empty and nothing starts.
				if (getSegmentManager().isReadyToExport()) {
					String currentName = StorageHelper.getFileName(this, mUri, MediaType.VIDEO);
                    initNameDialog(currentName);
				} else {
					Toast.makeText(this, R.string.some_segments_are_empty_dialog_title, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.navigation_item_video_new_project_delete: /*new project/delete*/
                startNewProject(OnDeleteProjectAction.NO);
				break;
			case R.id.navigation_item_video_buy_pro: /* buy pro packet */
				mPaymentFragment.showDialog(null, false);
				break;
			case R.id.navigation_item_video_encode_and_upload_video:
				if (getSegmentManager().isReadyToExport()) {
					// Passing true starts the project chain: login 11, form 12, then ENCODE_VIDEO,
					// which encodes with the upload data attached.
					login(true);
				} else {
					Toast.makeText(this, R.string.some_segments_are_empty_dialog_title, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

    @Override
    public void initNameDialog(String currentName) {
        EditVideoNameDialog dialog = EditVideoNameDialog.newInstance(currentName, R.string.convert_video_name_title, R.string.convert_video_name_message, MediaType.VIDEO);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
	public void onStatusGot(boolean status, boolean wasCalledFromOnStart) {
		// After the purchase status arrives, the segment manager is updated, the buy-pro item is
		// filtered again and the start options fragment is replaced, because its option set comes
		// from PaymentFactory.
		getSegmentManager().onStatusGot(status, wasCalledFromOnStart);
		updateMenu(getMenu());
        StartOptionsFragment.replace(this, PaymentFactory.getVideoOptions(this), R.id.act_video_frame_layout_start_options, InfoActivity.InfoType.COMMON);
	}

	private void login(boolean exportProject) {
        // For example, login(false) uses code 13; its result then starts the form with code 14.
        int requestCode = exportProject ? LOGIN_EXPORT_PROJECT_REQUEST_CODE : LOGIN_EXPORT_VIDEO_REQUEST_CODE;
        LoginActivity.startActivityForResult(this, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled, so a cancelled login, form or picker leaves every
		// field and Stater action unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
                // sSourcesRequestCode, 10, is the request code used in onSourceSelected. It must
                // stay distinct from the 11–15 constants above.
                case sSourcesRequestCode:
                    ISourceIntent source = mSources.getSource(mSourceIntentId);
                    mUri = source.getSource(data);
                    // The manager is rebuilt for the newly chosen source URI.
                    initManager();
                    break;
                case LOGIN_EXPORT_PROJECT_REQUEST_CODE:
                case LOGIN_EXPORT_VIDEO_REQUEST_CODE:
                    mLoginData = LoginActivity.getExtras(data);
                    int nextRequestCode = requestCode == LOGIN_EXPORT_PROJECT_REQUEST_CODE ? FORM_EXPORT_PROJECT_REQUEST_CODE : FORM_EXPORT_VIDEO_REQUEST_CODE;
                    UploadVideoFormActivity.startActivityForResult(this, nextRequestCode, mLoginData);
                    break;
                case FORM_EXPORT_PROJECT_REQUEST_CODE:
                    mUploadVideoData = UploadVideoFormActivity.getResult(data);
                    // Marking ENCODE_VIDEO complete does not encode directly; onStateChanged
                    // starts encoding only when SERVICE_BIND is also complete.
                    mStater.actionComplete(State.ENCODE_VIDEO);
                    break;
                case FORM_EXPORT_VIDEO_REQUEST_CODE:
                    mUploadVideoData = UploadVideoFormActivity.getResult(data);
                    mStater.actionComplete(State.UPLOAD_VIDEO);
                    break;
                case EXPORT_VIDEO_REQUEST_CODE:
                    // The VideoSourceIntent created here is used only to read the picked URI out
                    // of the result data.
                    mVideoUri = new VideoSourceIntent(this, 0).getSource(data);
                    File fileObj = StorageHelper.openPath(mVideoUri, this, MediaType.VIDEO);
                    if (fileObj == null) {
                        Toast.makeText(this, getString(R.string.try_to_load_another_file_or_use_other_file_manager), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The check is case-sensitive, so a path such as clip.MOV, or even clip.MP4,
                    // is rejected and mVideoUri is cleared.
                    if (!fileObj.getAbsolutePath().endsWith(".mp4")) {
                        mVideoUri = null;
                        Toast.makeText(this, getString(R.string.import_external_video_warning, getString(org.ffmpeg.android.R.string.app_name)), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // A valid .mp4 continues into the video chain: login 13, form 14, then
                    // UPLOAD_VIDEO.
                    login(false);
                    break;
			}

			// After any successful result, the start options are shown when there is still no
			// project URI and hidden otherwise.
			toggleOptions(mUri == null);
		}
	}

	private void importVideo() {
		VideoSourceIntent videoSourceIntent = Sources.video(this);
		startActivityForResult(videoSourceIntent.getIntent(), EXPORT_VIDEO_REQUEST_CODE);
	}

	@Override
	public void onSourceSelected(int intentId) {
		ISourceIntent sourceIntent = mSources.getSource(intentId);
		// The chosen source id is stored so the result handler for code 10 can ask the same source
		// to parse the returned data.
		mSourceIntentId = sourceIntent.getId();
		startActivityForResult(sourceIntent.getIntent(), sSourcesRequestCode);
	}

	@Override
	public void onItemSelectionChanged(AbsSegmentsView avSegments, ISegment segment, IDivider divider) {
		super.onItemSelectionChanged(avSegments, segment, divider);
		// The buttons are refreshed unless only a divider is selected. With nothing selected, all
		// three are disabled. With a segment selected, delete needs a non-empty attachment, and
		// photo and video need an unblocked segment.
		if ((segment != null) || (divider == null)) {
			mDeleteButton.setEnabled((segment != null) && ((IMediaSegment) segment).getAttachmentType() != AttachmentType.EMPTY);
			mPhotoButton.setEnabled((segment != null) && !((IMediaSegment) segment).isBlocked());
			mVideoButton.setEnabled((segment != null) && !((IMediaSegment) segment).isBlocked());
		}
	}

	@Override
	public void onOpStackChanged(boolean undo, boolean redo) {
		mUndoButton.setEnabled(undo);
		mRedoButton.setEnabled(redo);
	}

    @Override
	public void onCommited(Uri uri) {
		super.onCommited(uri);

	}

	@Override
	public void onAttachmentReady(long rowId, Attachment attach) {
		// Storage is checked before the attachment result is handled, including a null attachment.
		StorageHelper.checkMemory(this);
		if (attach == null) {
			Toast.makeText(this, R.string.failed_attachment_loading_message, Toast.LENGTH_SHORT).show();
		} else if (rowId != 0) {
			IMediaSegment segment = (IMediaSegment) (getSegmentManager()).getSegment(rowId);
			getSegmentManager().change(segment, attach);
		}
	}

    @Override
    public void onDeleteProject(OnDeleteProjectAction onDeleteProject) {
        // The base class handles the deletion first, and the chosen action then opens an editor
        // source, an audio source or exits.
        super.onDeleteProject(onDeleteProject);
        switch (onDeleteProject){
            case NEW_AUDIO:
                startSourceIntent(EditorSourceIntent.class);
                break;
            case OPEN_AUDIO:
                startSourceIntent(AudioSourceIntent.class);
                break;
            case EXIT:
                // Calling the base onBackPressed skips this class's override, which would
                // otherwise route back into startNewProject.
                super.onBackPressed();
                break;
        }
    }

    @Override
	protected IMediaSegmentManager getSegmentManager() {
		return (IMediaSegmentManager) super.getSegmentManager();
	}

	@Override
	protected void openInfoDialog() {
		InfoActivity.startActivity(this, InfoActivity.InfoType.VIDEO);
	}

    public void startVideoEncoding(String fileName){
        // A null UploadVideoData means encoding only, with nothing uploaded afterwards.
        encodeVideo(null, StorageHelper.getFileUri(this, fileName, MediaType.VIDEO));
    }

	@Override
	protected Sources getSources() {
		return Sources.getVideoInstance(this);
	}

	@Override
	public int setupDuration() {
		mDuration = super.setupDuration();
		// A zero duration returns before the segment manager is touched.
		if (mDuration == 0)
			return 0;
		// The segment manager is given the duration only when the app has not been purchased.
		if (!PaymentFactory.isPurchased(this))
			getSegmentManager().setDuration(mDuration);
		return mDuration;
	}

	public VideoSegmentsView getVideoSegmentsView() {
		return (VideoSegmentsView) mSegmentsView;
	}

	@Override
	public void onOptionSelected(Option option) {
		switch (option) {
            case CREATE_AUDIO:
                startNewProject(OnDeleteProjectAction.NEW_AUDIO);
                break;
            case SELECT_AUDIO:
                startNewProject(OnDeleteProjectAction.OPEN_AUDIO);
                break;
            case UPLOAD_VIDEO:
                importVideo();
                break;
            case BY_PRO:
                mPaymentFragment.showDialog(null, false);
                break;
		}
	}

	@Override
	protected void toggleOptions(boolean open) {
		// The drawer is locked while the start options overlay is visible.
		super.lockDrawer(open);
		findViewById(R.id.act_video_frame_layout_start_options).setVisibility(open ? View.VISIBLE : View.GONE);
	}

	@Override
	protected View getProgressView() {
		return findViewById(R.id.act_video_frame_layout_progress);
	}

	@Override
	protected View getPlayLockerView() {
		return findViewById(R.id.act_video_play_locker);
	}

    @Override
    public void onNameEdited(String newName) {
        // An existing file with the same name blocks encoding; the user must pick another name
        // through the dialog again.
        if(StorageHelper.isFileExist(this, newName, MediaType.VIDEO))
            Toast.makeText(this, getString(R.string.file_with_name_already_exist, newName), Toast.LENGTH_LONG).show();
        else
            startVideoEncoding(newName);
    }

    @Override
    public void onBackPressed() {
        // With no project open, back takes the EXIT action, which ends in the base onBackPressed;
        // with a project open, it takes the NO action.
        if(mUri == null){
            startNewProject(OnDeleteProjectAction.EXIT);
        }else{
            startNewProject(OnDeleteProjectAction.NO);
        }
    }

    @Override
    protected void initFragments() {
        super.initFragments();
        mPictureFragment = GetAttachmentFragment.add(this);
        // Both fragments must exist before the photo and video buttons and the start options are
        // used.
        StartOptionsFragment.add(this, PaymentFactory.getVideoOptions(this), R.id.act_video_frame_layout_start_options, InfoActivity.InfoType.COMMON);
    }

    @Override
    protected void createTargetManager() {
        mTargetManager = TargetManager.getInstance(this);
    }

    @Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
            case R.id.segments:
                // A click reported by the segments view itself opens the purchase dialog.
                mPaymentFragment.showDialog(null, false);
                break;
            case R.id.btn_delete: {
                long segmentId = mSegmentsView.getSelectedSegmentId();
                // An id of 0 means nothing is selected. Otherwise the segment's attachment is
                // replaced with a new, empty Attachment instead of the segment being removed.
                if (segmentId != 0) {
                    IMediaSegment segment = (IMediaSegment) getSegmentManager().getSegment(segmentId);
                    segment.changeAttachment(new Attachment());
                }
                break;
            }
            case R.id.btn_photo:
                mPictureFragment.getImage(mSegmentsView.getSelectedSegmentId());
                break;
            case R.id.btn_video: {
                long segmentId = mSegmentsView.getSelectedSegmentId();
                ISegment segment = getSegmentManager().getSegment(segmentId);
                if (segment != null) {
                    // Divider offsets are multiplied by mDuration; for example, offsets 0.25 and
                    // 0.5 with mDuration 8000 give left 2000 and right 4000, and the cast drops
                    // any fraction.
                    int left = (int) (segment.getLeftDivider().getOffset() * mDuration);
                    int right = (int) (segment.getRightDivider().getOffset() * mDuration);
                    mPictureFragment.getVideo(segmentId, mUri, left, right);
                }
                break;
            }
		}
	}

	/**
	 * SERVICE_BIND is combined with each of the other two actions; neither action runs without it.
	 */
	private enum State{
		UPLOAD_VIDEO,
		ENCODE_VIDEO,
		SERVICE_BIND
	}

    @Override
    public void onStateChanged(Stater stater, String action) {
        // Upload is checked first, so if both actions are complete, only the upload runs on this
        // change. Each action is marked incomplete after it runs so a later state change, such as
        // a rebind, does not repeat it; SERVICE_BIND stays complete.
        if(stater.checkActions(EnumSet.of(State.UPLOAD_VIDEO, State.SERVICE_BIND))){
            uploadVideo(mUploadVideoData, mVideoUri);
            stater.actionUncomplete(State.UPLOAD_VIDEO);
        }else if(stater.checkActions(EnumSet.of(State.ENCODE_VIDEO, State.SERVICE_BIND))){
            // The encode output URI is derived from the project URI by StorageHelper.getVideoUri.
            encodeVideo(mUploadVideoData, StorageHelper.getVideoUri(this, mUri));
            stater.actionUncomplete(State.ENCODE_VIDEO);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the Stater keeps a pending ENCODE_VIDEO or UPLOAD_VIDEO across recreation, so it
        // can still fire once the service binds again.
        mStater.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mStater.restoreState(savedInstanceState);

    }

    @Override
    protected void onWorkerServiceConnect(AnLibWorkerService service) {
        super.onWorkerServiceConnect(service);
        // Binding is the second half of each action pair; completing it can trigger onStateChanged
        // for an action already marked.
        mStater.actionComplete(State.SERVICE_BIND);
    }

    @Override
    protected void onWorkerServiceDisconnect(AnLibWorkerService service) {
        // The bind flag is cleared before the base disconnect runs, so no action fires against a
        // disconnected service.
        mStater.actionUncomplete(State.SERVICE_BIND);
        super.onWorkerServiceDisconnect(service);
    }

    private TimeMachineService getTimeMachineService(){
        return (TimeMachineService) getWorkerService();
    }

    @Override
    protected void onStart() {

        // Transfer data is read before the base onStart so that a handed-over editor URI replaces
        // mUri before the base start logic uses it.
        TimeMachineApplication application = (TimeMachineApplication) getAnLibApplication();
        Intent intent = application.getTransferData().offer(VideoActivity.class);

        Uri uri = EditorSourceIntent.getSourceFromIntent(intent);
        if(uri != null)
            mUri = uri;
        super.onStart();
    }

    private void encodeVideo(UploadVideoData uploadVideoData, Uri outputUri){
        // The bundle combines the source URI, the current segment list, the output URI and the
        // duration; uploadVideo builds the same bundle with the picked video as its third
        // argument.
        EncodeBundle bundle = new EncodeBundle(mUri, getSegmentManager().getSegmentList(), outputUri, mDuration);
        getTimeMachineService().encode(bundle, uploadVideoData);
    }

    private void uploadVideo(UploadVideoData uploadVideoData, Uri videoUri){
        EncodeBundle bundle = new EncodeBundle(mUri, getSegmentManager().getSegmentList(), videoUri, mDuration);
        getTimeMachineService().upload(bundle, uploadVideoData);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the bind flag on stop makes pending actions wait for the next connection
        // instead of using a stale service.
        mStater.actionUncomplete(State.SERVICE_BIND);
    }

    @Override
    public void onWorkerComplete(String tag, WorkerInfo<?> workerInfo) {
        super.onWorkerComplete(tag, workerInfo);
        // Only the encoding and uploading worker tags are handled here; other tags are passed to
        // the base class only.
        if(TextUtils.equals(tag, TimeMachineService.ENCODING_ID)){
            ProcessingResult result = (ProcessingResult) workerInfo.getData();
            if(result.getState() == ProcessingState.SUCCESS){
                mProcessingResultUri = result.getUri();
                Uri resultUri = mProcessingResultUri;
                Intent intent = new Intent(Intent.ACTION_VIEW, mProcessingResultUri);
                // The MIME type is fixed to video/3gpp whatever the output file's extension.
                intent.setDataAndType(resultUri, "video/3gpp");
                float percentage = 100.0f;
                // A percentage of 100 shows the finished state, and tapping the notification opens
                // the result with the same intent.
                Notificator.showProgress(this, percentage, resultUri.getPath(), intent);
                AnLibDialogFragment dialog = getDialogFactory().createDialog(getString(R.string.video_converting_dialog_title),
                                                                             getString(R.string.video_converting_dialog_message, resultUri.getPath()),
                                                                             getString(R.string.video_converting_dialog_confirm),
                                                                             getString(R.string.video_converting_dialog_message_cancel));
                dialog.setEventTargetActivity();
                // showAllowingStateLoss lets the dialog appear even when the worker completes
                // after the activity's state has been saved.
                dialog.showAllowingStateLoss(getSupportFragmentManager(), ENCODING_DIALOG);
            }
            // Cleanup of attachments runs after every encoding result, successful or not.
            StorageCleaner.getInstance(this).clean(getSegmentManager().getAttachments(), mUri);
        }else if(TextUtils.equals(tag, TimeMachineService.UPLOADING_ID)){
            ProcessingResult result = (ProcessingResult) workerInfo.getData();

            // Upload failures show nothing; a success shows both a dialog and a long toast.
            if(result.getState() == ProcessingState.SUCCESS){
                AnLibDialogFragment dialog = getDialogFactory().createDialog(
                        getString(R.string.video_converting_dialog_title),
                        getString(R.string.upload_video_success),
                        getString(R.string.video_converting_dialog_confirm));
                dialog.showAllowingStateLoss(getSupportFragmentManager(), UPLOADING_DIALOG);
                Toast.makeText(this, getString(R.string.upload_video_success), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent dialogEvent) {
        // Only the encoding dialog is handled; its positive button rebuilds the notification's
        // view intent from the saved result URI.
        if(TextUtils.equals(dialogFragment.getTag(), ENCODING_DIALOG)){
            switch (dialogEvent.getAction()){
                case Dialog.BUTTON_POSITIVE:
                    Uri resultUri = mProcessingResultUri;
                    Intent intent = new Intent(Intent.ACTION_VIEW, mProcessingResultUri);
                    intent.setDataAndType(resultUri, "video/3gpp");
                    startActivity(intent);
                    break;
            }
        }
    }
}
