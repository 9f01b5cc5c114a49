/*
 * Records a video clip while a chosen stretch of a sound file plays, then hands the clip and a
 * thumbnail back to the caller. onCreate reads the sound file and its start and end positions from
 * the intent, loads a MediaPlayer on a background thread and opens a fullscreen, landscape camera
 * preview. The first button press prepares a MediaRecorder, starts recording and the audio
 * together, and schedules an automatic stop after the segment length. A second press, or that
 * timer, stops the recorder, saves a thumbnail and finishes with RESULT_OK. A Ticker counts the
 * displayed time down while audio plays, and onPause and onResume give up and retake the camera.
 */
package com.beldenex.timemachine.ui.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.beldenex.audioeditor.Ticker;
import com.beldenex.timemachine.audio.source.RecordService;
import com.beldenex.timemachine.ui.helpers.CameraHelper;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;
import com.beldenex.timemachine.ui.views.CameraPreviewSizeHelper;
import com.beldenex.timemachine.ui.views.VideoCameraPreview;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the record button and as the Ticker callback that lowers the
 * displayed time.
 */
public class TakeVideoActivity extends AnLibActivity implements View.OnClickListener, Ticker.TickCallback {

    private static final String TAG = "TakeVideoActivity";
    public static final String KEY_VIDEO_URI = "key_video_uri";
    public static final String KEY_THUMBNAILS_URI = "key_thumbnails_uri";
    public static final String SOUND_FILE = "soundFile";
    public static final String START = "start";
    public static final String END = "end";
    public static final int MEDIA_TYPE_IMAGE_JPG = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Gate for recordVideo: while true, presses are ignored. It starts true until showVideoCamera
     * has started the preview, and each press sets it again until a scheduled callback or a
     * failure path clears it.
     */
    boolean mIsCameraDisabled = true;
    /**
     * True whenever no live session should stop itself. It is set false just before a recording
     * starts, and back to true by saveVideo, onBackPressed or a failed start, so the delayed
     * auto-stop and onPause leave a finished or abandoned session alone.
     */
    private boolean mIsCanceled = true;
    private Camera mCamera;
    private VideoCameraPreview mPreview;
    private View mRecordVideoButton;

    @InjectView(R.id.video_layout_text_view_time)
    private TextView mRecordTime;

    private ViewGroup mCameraPreviewCont;

    /**
     * Sound file the loader thread opens, copied from mSoundFile in loadFromFile.
     */
    private File mFile;
    private File mSoundFile;
    /**
     * Segment bounds in milliseconds, used both for MediaPlayer.seekTo and for the recording
     * length. If the intent has extras but lacks these keys they default to 0 and 10; with no
     * extras at all both stay 0.
     */
    int mStart;
    int mEnd;
    private MediaRecorder mMediaRecorder;
    private File mOutputVideoFile;
    private Bitmap mPreviewBitmap;
    private File mOutputThumbnailsFile;
    private boolean mIsVideoRecording;
    private MediaPlayer mPlayer;

    private Handler mHandler;
    private Runnable mOnPlayProgressRunnable;
    private boolean mIsPlaying;

    private Ticker mTicker;

    /**
     * Remaining time in milliseconds shown in mRecordTime; it starts as mEnd - mStart and each
     * tick subtracts the elapsed amount.
     */
    private int mDuration;
    /**
     * Set once a stopped recording has been delivered as a result, so onPause does not try to save
     * it a second time.
     */
    private boolean mSaved;

    @Override
    public void onClick(View v) {
        // Only the record button is handled; each press toggles between starting and stopping a
        // recording.
        switch (v.getId()) {
            case R.id.butt_record_video:
                recordVideo();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Runs first so the sound starts loading in the background while the camera opens; it also
        // sets mDuration, which updateDuration shows further down.
        getValuesFromIntent();
        // requestWindowFeature must come before setContentView, which is why the window setup
        // precedes the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mCamera = CameraHelper.getCameraInstance();

        mPreview = new VideoCameraPreview(this, mCamera);
        // Both sizes are read from the preview before it is attached and are passed to
        // CameraPreviewSizeHelper to size the container below.
        Camera.Size picksize = mPreview.getPreviewSize();
        Camera.Size size = mPreview.getPictureSize();

        setContentView(R.layout.video_layout);
        updateDuration();

        mHandler = new Handler();
        initViews();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mCameraPreviewCont.addView(mPreview, layoutParams);
        CameraPreviewSizeHelper.setActualSize(mCameraPreviewCont.getLayoutParams(), picksize, size, this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts the preview and opens the gate; until this point mIsCameraDisabled keeps button
        // presses ignored.
        showVideoCamera();
    }

    private void getValuesFromIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Whenever extras exist, a Uri must be present under SOUND_FILE, and only its path is
            // used. For example, START 5000 and END 15000 give an mDuration of 10000.
            mSoundFile = new File(((Uri) extras.getParcelable(SOUND_FILE)).getPath());
            mStart = extras.getInt(START, 0);
            mEnd = extras.getInt(END, 10);
            mDuration = mEnd - mStart;
            loadFromFile();
        }
    }

    /**
     * initialise the main views. That is the Button to start/stop recording and the camera preview container.
     */
    private void initViews() {
        mRecordVideoButton = findViewById(R.id.butt_record_video);
        mRecordVideoButton.setOnClickListener(this);
        mCameraPreviewCont = (ViewGroup) findViewById(R.id.cont_camera_preview);
    }

    /**
     * Start the camera preview and show the elements of the layout.
     */
    private void showVideoCamera() {
        mCamera.startPreview();
        mCameraPreviewCont.setVisibility(View.VISIBLE);
        mRecordVideoButton.setVisibility(View.VISIBLE);
        mIsCameraDisabled = false;
    }

    /***
     * This method will be called when the button used to start and stop the video recording is pressed.
     */
    private void recordVideo() {
        // A press while the gate is closed does nothing. Otherwise the gate closes at once, so a
        // quick double tap cannot start and stop in the same moment.
        if (!mIsCameraDisabled) {
            mIsCameraDisabled = true;
            // The button shows as selected when this press starts a recording and as unselected
            // when it stops one.
            mRecordVideoButton.setSelected(!mIsVideoRecording);
            if (mIsVideoRecording) {
                disableButton();
                // The button is disabled first, so no later press can reach this method again;
                // saving finishes the activity.
                saveVideo();
            } else {
                // initialize video camera
                mIsCanceled = false;
                // Only a true result means the recorder is configured and prepared, so start() may
                // be called.
                if (prepareVideoRecorder()) {
                    try {
                        mMediaRecorder.start();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                        // Releasing the recorder also gives the camera back. The flags below
                        // return the screen to its idle state so the user can press again.
                        releaseMediaRecorder();
                        e.printStackTrace();
                        mIsCanceled = true;
                        mIsCameraDisabled = false;
                        mRecordVideoButton.setSelected(false);
                        return;
                    }

                    mIsVideoRecording = true;

                    // The audio segment starts together with the recording, when its sound could
                    // be loaded.
                    if (mPlayer != null)
                        mPlayer.seekTo(mStart);
                    onPlay();
                    // Recording runs one second longer than the segment: mStart 5000 and mEnd
                    // 15000 give 11000 ms before the automatic stop.
                    int duration = mEnd - mStart + 1000;
                    // Automatic stop: clearing the gate lets the nested recordVideo call pass, and
                    // because mIsVideoRecording is then true it takes the stop branch. If the user
                    // already stopped or went back, mIsCanceled is true and nothing happens.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsCameraDisabled = false;
                            if (!mIsCanceled) {
                                recordVideo();
                            }
                        }
                    }, duration);
                    // This reopens the gate two seconds after the start, so a manual stop is
                    // accepted from then on; presses in the first two seconds are ignored.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsCameraDisabled = false;
                        }
                    }, 2000);
                } else {
                    // prepare didn't work: nothing records, and the button can be tried again
                    releaseMediaRecorder();
                    mIsCanceled = true;
                    mIsCameraDisabled = false;
                    mRecordVideoButton.setSelected(false);
                }
            }
        }
    }

    /**
     * This closes both the gate and the view itself. Nothing here enables the view again, so it
     * stays disabled for the rest of the activity.
     */
    private void disableButton() {
        mIsCameraDisabled = true;
        findViewById(R.id.butt_record_video).setEnabled(false);
    }

    /**
     * Generate and save the preview image.
     */
    private void saveVideoPreview() {
        try {
            if (mPreviewBitmap != null) {
                // The previous bitmap is freed before a new thumbnail replaces it.
                mPreviewBitmap.recycle();
            }
            // The thumbnail is read from the finished file, so this runs only after the recorder
            // has been stopped and released in saveVideo.
            mPreviewBitmap = ThumbnailUtils.createVideoThumbnail(mOutputVideoFile.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            StorageHelper.compressAndSave(mPreviewBitmap, mOutputThumbnailsFile.getPath());
        } catch (Exception e) {
            Log.e(TAG, "Exception:  " + e.toString());
            e.printStackTrace();
        }
        // Any failure above is only logged. The activity still finishes with RESULT_OK and both
        // URIs, so the thumbnail file may not exist.
        mSaved = true;
        finishActivity(true);
    }

    /**
     * With false nothing happens. The only call passes true, which returns the video and thumbnail
     * URIs under KEY_VIDEO_URI and KEY_THUMBNAILS_URI.
     */
    private void finishActivity(boolean result) {
        if (result) {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putParcelable(KEY_VIDEO_URI, Uri.fromFile(mOutputVideoFile));
            extras.putParcelable(KEY_THUMBNAILS_URI, Uri.fromFile(mOutputThumbnailsFile));
            intent.putExtras(extras);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean prepareVideoRecorder() {
        // Stays false unless prepare() succeeds, and both failure paths release the recorder
        // before returning. New output paths and a new recorder are requested on every call.
        boolean returnValue = false;

        // generate the paths for the the video and image preview
        mOutputVideoFile = StorageHelper.getOutputMediaFile(MediaType.VIDEO, this);
        mOutputThumbnailsFile = StorageHelper.getOutputMediaFile(MediaType.IMAGE_PNG, this);

        // initialize the media recorder
        mMediaRecorder = new MediaRecorder();

        // The camera is taken again if onPause released it. It is then unlocked so MediaRecorder
        // can use it, and releaseMediaRecorder later reconnects it.
        if (mCamera == null)
            mCamera = CameraHelper.getCameraInstance();

        if (mCamera != null)
            mCamera.unlock();

        // Sources are set before the profile, because setProfile applies format and encoders for
        // sources already chosen.
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // configure the media recorder (video encoding).
        int API = Build.VERSION.SDK_INT;
        String MODEL = Build.MODEL;

        // From Honeycomb on, one named model is pinned to 480p. Other devices get the best of
        // 1080p, 720p and 480p that has a profile, or else QUALITY_LOW with that profile's own
        // size.
        if (API >= Build.VERSION_CODES.HONEYCOMB) {
            if (MODEL.equals("GT-I9100")) {
                mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
                mMediaRecorder.setVideoSize(720, 480);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_1080P));
                mMediaRecorder.setVideoSize(1920, 1080);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
                mMediaRecorder.setVideoSize(1280, 720);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
                mMediaRecorder.setVideoSize(720, 480);
            } else {
                mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
            }

        } else if (API < Build.VERSION_CODES.HONEYCOMB && !MODEL.equals("GT-S5830") && !(MODEL.equals("vision"))) {
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoSize(640, 480);
            int bitrate = 2000000;
            mMediaRecorder.setVideoEncodingBitRate(bitrate);

        } else if (API < Build.VERSION_CODES.HONEYCOMB && MODEL.equals("GT-S5830") || MODEL.equals("vision")) {
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoSize(640, 480);
            int bitrate = 2000000;
            mMediaRecorder.setVideoEncodingBitRate(bitrate);
        }

        // Output file and preview surface are set after the output format, as MediaRecorder
        // requires, and just before prepare().
        mMediaRecorder.setOutputFile(mOutputVideoFile.getPath());
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        // configure media recorder
        try {
            mMediaRecorder.prepare();
            returnValue = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            e.printStackTrace();
        }
        return returnValue;
    }

    @Override
    protected void onResume() {
        // Pairs with onPause, which releases the camera, sets mCamera to null and gives the
        // preview null.
        super.onResume();
        if (mCamera == null) {
            // if the activity has never started, then this will not be null.
            mCamera = CameraHelper.getCameraInstance(); // reacquire the camera
            // update the camera preview
            mPreview.setCamera(mCamera);
        }
    }

    private void releaseMediaRecorder() {
        // The null check makes repeated calls harmless, which matters when prepareVideoRecorder
        // has already released the recorder before a caller releases again.
        if (mMediaRecorder != null) {
            // clear recorder configuration
            mMediaRecorder.reset();
            // release the recorder object
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Lock camera for later use i.e taking it back from MediaRecorder
            try {
                // If reconnect throws an IOException, lock() is tried as the fallback.
                mCamera.reconnect();
            } catch (IOException e) {
                Log.e(TAG, "Exception:  " + e.toString());
                e.printStackTrace();
                mCamera.lock();
            }
        }
    }

    private void loadFromFile() {
        // The path is copied into mFile, then a thread creates or resets the player, gives it the
        // file and prepares it synchronously there, away from the UI thread.
        mFile = mSoundFile;
        new Thread() {
            public void run() {
                try {
                    // A reused player is reset first so it accepts a new data source.
                    if (mPlayer == null) {
                        mPlayer = new MediaPlayer();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // When the sound reaches its end, handlePause clears the playing state and
                        // stops the countdown.
                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public synchronized void onCompletion(android.media.MediaPlayer mp) {
                                handlePause(true, true);
                            }
                        });

                    } else {
                        mPlayer.reset();
                    }
                    mPlayer.setDataSource(mFile.getAbsolutePath());
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(android.media.MediaPlayer mp) {
                            // The progress runnable reposts itself through mHandler only while a
                            // player exists and mIsPlaying holds, so it ends by itself after
                            // handlePause.
                            mOnPlayProgressRunnable = new Runnable() {
                                public void run() {
                                    if ((mPlayer != null) && mIsPlaying) {
                                        mHandler.post(this);
                                    }
                                }
                            };
                        }
                    });
                    mPlayer.prepare();
                } catch (Exception e) {
                    // A sound that can't be loaded leaves no player, and the clip is recorded
                    // without it.
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                    Log.e(TAG, "Exception:  " + e.toString());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void handlePause(boolean isTakeNewSegment) {
        // These shorthands pass their flags on to the three-argument form.
        handlePause(isTakeNewSegment, false);
    }

    private void handlePause() {
        handlePause(true, false);
    }

    /**
     * Clears mIsPlaying first, which ends the progress runnable's reposting, then stops the
     * countdown, and pauses the player only if it is playing.
     */
    private synchronized void handlePause(boolean isTakeNewSegment, boolean isEndPlayCallback) {

        mIsPlaying = false;
        mTicker.stop();

        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /**
     * Toggles playback: a call while playing pauses. Otherwise, only when a player loaded, it
     * starts the progress loop, the player and a new Ticker. With no player nothing happens and
     * the time display stays as it is.
     */
    private synchronized void onPlay() {

        if (mIsPlaying) {
            handlePause();
        } else if (mPlayer != null) {
            try {
                mIsPlaying = true;
                mHandler.post(mOnPlayProgressRunnable);
                mPlayer.start();
                mTicker = new Ticker(this);
                mTicker.start();
            } catch (Exception e) {
                Log.e(TAG, "Exception:  " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * stop() throws IllegalStateException when no usable recording exists; then the recorder is
     * still released, but thumbnail and result are skipped. The finally block always marks the
     * session cancelled, so a pending auto-stop callback won't call recordVideo again.
     */
    private void saveVideo() {
        try {
            // stop and release media recorder
            mMediaRecorder.stop();
            releaseMediaRecorder();
            // saveVideoPreview calls finish(), but the lines after it still run in this call, and
            // onPlay then pauses the sound if it is still playing.
            saveVideoPreview();
            mIsVideoRecording = false;
            onPlay();
        } catch (IllegalStateException ignored) {
            releaseMediaRecorder();
        } finally {
            mIsCanceled = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving during a live recording keeps the clip: it is stopped and returned as a result
        // instead of being lost.
        if (!mIsCanceled && !mSaved) {
            saveVideo();
        }
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.start();
            }
            // onResume does not create a new player, so after a pause the sound is not played
            // again in this activity.
            mPlayer.release();
            mPlayer = null;
        }
        // Other apps may use the camera meanwhile; onResume takes it again.
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Marking the session as cancelled first keeps the pending auto-stop from calling
        // recordVideo and keeps onPause from saving.
        mIsCanceled = true;
        if (mIsVideoRecording) {
            disableButton();
            if (mIsPlaying) handlePause(false);

            try {
                // stop() can throw, for example when too little has been recorded; the error is
                // only logged and the recorder is released anyway. No result is set, so the caller
                // sees the activity as cancelled.
                mMediaRecorder.stop();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            releaseMediaRecorder();
            mIsVideoRecording = false;
        }

        super.onBackPressed();
    }

    @Override
    public boolean continueTick() {
        // Always answers true; the countdown ends only through mTicker.stop() in handlePause.
        return true;
    }

    @Override
    public void tick(long diff) {
        // diff is subtracted from the remaining milliseconds: 10000 - 1000 leaves 9000. The
        // compound assignment narrows the long result to int.
        mDuration -= diff;
        updateDuration();
    }

    private void updateDuration() {
        // Integer division keeps whole seconds only, so 9999 ms becomes 9 before
        // RecordService.getTimeString formats it.
        mRecordTime.setText(RecordService.getTimeString(mDuration / 1000));
    }
}
