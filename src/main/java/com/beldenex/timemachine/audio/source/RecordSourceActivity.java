/*
 * Drives the recording screen: it binds to RecordService, receives its RecordListener callbacks
 * and turns a finished recording into a result intent for AudioActivity. A Stater tracks two
 * flags, service connected and window attached, and onStateChanged sets up views and may start
 * recording only when checkActions reports both. Play toggles pause and resume on the service, and
 * each toggle calls applyState for the blinking record icon and onAmplitudeAnimation for the
 * amplitude view with opposite flags. The Z button and the service's stop callback end with the
 * file's URI as the result, while errors and a confirmed back press stop with skipData true.
 */
package com.beldenex.timemachine.audio.source;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.AnLibService;
import com.arellomobile.android.anlibsupport.app.DialogEvent;
import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;
import com.arellomobile.android.anlibsupport.common.Stater;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.inject.Service;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.beldenex.audioeditor.AmplitudeView;
import com.beldenex.audioeditor.RecordListener;
import com.beldenex.timemachine.app.TimeMachineApplication;
import com.beldenex.timemachine.audio.AudioActivity;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.File;
import java.util.EnumSet;

@Service(RecordService.class)
public class RecordSourceActivity extends AnLibActivity implements RecordListener, View.OnClickListener,
        AnLibDialogFragment.OnDialogEventListener, Stater.OnStateChangeListener {
    /**
     * Length in milliseconds of each circular reveal, and also the delay before
     * animationCompleteRunnable re-syncs visibility after a reveal ends.
     */
    public static final int SLIDE_ANIMATION_DURATION = 300;
    /**
     * Half-period of the record icon blink: with REVERSE mode one fade out and back in takes 2 ×
     * 600 = 1200 ms.
     */
    public static final int RECORD_ANIMATION_DURATION = 600;
    /**
     * Used both to show the skip dialog and to recognise its events in onDialogEvent.
     */
    private static final String SKIP_RECORD_DIALOG_TAG = "skip_record_dialog_tag";
    /**
     * Created in onCreate, which runs before the save and restore callbacks that use it.
     */
    private Stater stater;
    /**
     * Set in onServiceConnect and cleared in onServiceDisconnect.
     */
    private RecordService recordService;

    @InjectView(R.id.activity_test_amplitude_dynamic)
    private AmplitudeView dynamicAmplitudeView;
    @InjectView(R.id.activity_test_amplitude_static)
    private AmplitudeView staticAmplitudeView;
    @InjectView(R.id.btn_z)
    protected View completeButton;
    @InjectView(R.id.btn_play)
    protected View playButton;
    @InjectView(R.id.act_record_image_view_rec_icon)
    private ImageView imageView;
    @InjectView(R.id.act_record_text_view_rec_time)
    private TextView time;

    /**
     * Posted after a reveal ends; it forces the amplitude view's visibility to match the service's
     * current pause state (visible when paused), so a toggle made during the animation still
     * leaves the view in the right state.
     */
    private Runnable animationCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            if (recordService != null) {
                dynamicAmplitudeView.setVisibility(recordService.isPaused() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stater flags go into the same bundle that onRestoreInstanceState later hands back.
        stater.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stater.restoreState(savedInstanceState);
    }

    @Override
    public void onStateChanged(final Stater stater, final String id) {
        // Proceeds only when checkActions reports both SERVICE_CONNECTED and VIEW_ATTACHED.
        if (stater.checkActions(EnumSet.of(State.SERVICE_CONNECTED, State.VIEW_ATTACHED))) {
            if (recordService == null) {
                // The connected flag without a service object is reset, so setup waits for the
                // next onServiceConnect.
                this.stater.actionUncomplete(State.SERVICE_CONNECTED);
            } else {
                // applyState takes the recording flag (not paused) while onAmplitudeAnimation
                // takes the paused flag: recording blinks the icon and hides the amplitude view,
                // paused does the reverse.
                applyState(!recordService.isPaused());
                onAmplitudeAnimation(recordService.isPaused());
                // Recording starts only if the service hasn't started one; when the screen is
                // recreated over a running service, only the views are rebound.
                if (!recordService.isRecordStarted()) {
                    startRecord();
                }
                //noinspection ConstantConditions
                dynamicAmplitudeView.setAmplitudeController(recordService.getDynamicAmplitudeController());
                //noinspection ConstantConditions
                staticAmplitudeView.setAmplitudeController(recordService.getStaticAmplitudeController());
                applyTimeText(recordService.getRecordTime());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_record);
        stater = new Stater(State.class);
        stater.setOnStateChangeListener(this);
        completeButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_play) {
            if (recordService != null) {
                // Read before the toggle, so it equals the new recording state: paused true means
                // resume, then applyState(true) shows the icon and onAmplitudeAnimation(false)
                // hides the amplitude view.
                boolean isPaused = recordService.isPaused();
                // Storage is checked only when resuming; if checkMemory fails, nothing is toggled.
                if (isPaused && !StorageHelper.checkMemory(this)) {
                    //memory issues
                    return;
                }
                if (isPaused) {
                    recordService.resume();
                } else {
                    recordService.pause();
                }
                applyState(isPaused);
                onAmplitudeAnimation(!isPaused);
            }

        } else if (v.getId() == R.id.btn_z) {
            // Finishing needs something recorded; stopRecord(false) keeps the data, and the
            // activity itself finishes only from onRecordStop.
            if (recordService != null && recordService.isRecorded()) {
                stopRecord(false);
            } else {
                Toast.makeText(this, R.string.record_didnit_started, Toast.LENGTH_SHORT).show();
            }

        }
    }

    private void startRecord() {
        if (recordService != null) {
            recordService.startRecord();
        }
    }

    private void stopRecord(boolean skipData) {
        if (recordService != null) {
            recordService.stopRecord(skipData);
        }
    }

    @Override
    public void onRecordStart() {
        SysLog.d("RecordPopupManager", "onRecordStart");
    }

    @Override
    public void onRecordError(String errorMessage) {
        // Takes the text after the first colon, trimmed; with no colon indexOf gives -1 and
        // substring(0) keeps the whole string. For "error: -3" this yields "-3". Only "0" and "-3"
        // show the microphone-in-use message and disable play; every error then stops with
        // skipData true.
        if (!TextUtils.isEmpty(errorMessage) && (errorMessage.substring(errorMessage.indexOf(":") + 1).trim().equals("0") ||
                errorMessage.substring(errorMessage.indexOf(":") + 1).trim().equals("-3"))) {
            Toast.makeText(this, R.string.error_mic_using, Toast.LENGTH_LONG).show();
            playButton.setEnabled(false);
        }
        SysLog.d("RecordPopupManager", "onRecordError");
        stopRecord(true);
    }

    @Override
    public void onRecordStop(File file) {
        SysLog.d("RecordPopupManager", "onRecordStop");
        stopRecord(false);
        onRecordComplete(file);
    }

    @Override
    public void setSeconds(long seconds) {
        if (!recordService.isPaused()) { //record in progress
            if (!StorageHelper.checkMemory(RecordSourceActivity.this)) { //pause on memory issue
                recordService.pause();
                applyState(false); //reset view state
                onAmplitudeAnimation(true);
            }
        }
        applyTimeText(seconds);
    }


    /**
     * The result intent addresses AudioActivity and carries the file URI under
     * RecordSourceIntent's key; it is set as the activity result and also stored in the
     * application's transfer data keyed by AudioActivity.class before finishing.
     */
    protected void onRecordComplete(File file) {
        Intent intent = new Intent(this, AudioActivity.class);
        RecordSourceIntent.putSource(intent, Uri.fromFile(file));
        setResult(RESULT_OK, intent);
        TimeMachineApplication app = (TimeMachineApplication) getAnLibApplication();
        app.getTransferData().put(AudioActivity.class, intent);
        finish();
    }

    @Override
    protected void onServiceConnect(final AnLibService service) {
        super.onServiceConnect(service);
        if (service instanceof RecordService) {
            recordService = (RecordService) service;
            recordService.setRecordListener(this);
            stater.actionComplete(State.SERVICE_CONNECTED);
        }
    }

    private void applyTimeText(long time) {
        this.time.setText(RecordService.getTimeString(time));
    }

    @Override
    protected void onServiceDisconnect(final AnLibService service) {
        super.onServiceDisconnect(service);
        if (service instanceof RecordService) {
            stater.actionUncomplete(State.SERVICE_CONNECTED);
            recordService = null;
        }
    }

    /**
     * true selects the play button and blinks the record icon; false hides it, and clearAnimation
     * is needed because an infinite animation never ends on its own.
     */
    private void applyState(boolean isRecording) {
        playButton.setSelected(isRecording);
        if (isRecording) {
            Animation blinking = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
            blinking.setDuration(RECORD_ANIMATION_DURATION);
            blinking.setInterpolator(new LinearInterpolator()); // do not alter animation rate
            blinking.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
            blinking.setRepeatMode(Animation.REVERSE); //Reverse animation at the end so the icon can fade back in
            imageView.startAnimation(blinking);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.clearAnimation();
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        stater.actionComplete(State.VIEW_ATTACHED);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stater.actionUncomplete(State.VIEW_ATTACHED);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onAmplitudeAnimation(boolean isPaused) {
        Animation currentAnimation = dynamicAmplitudeView.getAnimation();
        if (currentAnimation != null) { //cancel previous animations
            currentAnimation.cancel();
        }
        if (isPaused) {
            // The circular reveal runs only when isLollipop passes and the view is attached, since
            // a reveal animator can't start on a detached view; otherwise a 300 ms slide and fade
            // is used.
            if (isLollipop() && dynamicAmplitudeView.isAttachedToWindow()) {
                // Circle centred at x 0 and getShadowY, growing from radius 0 to getRadius.
                Animator animator = ViewAnimationUtils.createCircularReveal(dynamicAmplitudeView, 0, dynamicAmplitudeView.getShadowY(), 0,
                        dynamicAmplitudeView.getRadius()).setDuration(SLIDE_ANIMATION_DURATION);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        dynamicAmplitudeView.setVisibility(View.VISIBLE);
                        dynamicAmplitudeView.postDelayed(animationCompleteRunnable, SLIDE_ANIMATION_DURATION);
                    }
                });
                // Made visible before start, otherwise the growing reveal would draw nothing.
                dynamicAmplitudeView.setVisibility(View.VISIBLE);
                animator.start();
            } else {
                dynamicAmplitudeView.animate().translationX(0).alpha(1).setDuration(300);
            }
        } else {
            if (isLollipop() && dynamicAmplitudeView.isAttachedToWindow()) {
                // Shrinks from getRadius to 0; the view goes INVISIBLE only at the end so the
                // shrink stays visible.
                Animator animator = ViewAnimationUtils.createCircularReveal(dynamicAmplitudeView, 0, dynamicAmplitudeView.getShadowY(),
                        dynamicAmplitudeView.getRadius(), 0).setDuration(SLIDE_ANIMATION_DURATION);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        dynamicAmplitudeView.setVisibility(View.INVISIBLE);
                        dynamicAmplitudeView.postDelayed(animationCompleteRunnable, SLIDE_ANIMATION_DURATION);
                    }
                });
                animator.start();
            } else {
                // Slides left by its own width while fading out; the paused branch undoes this
                // with translationX 0 and alpha 1.
                dynamicAmplitudeView.animate().translationX(-dynamicAmplitudeView.getWidth()).alpha(0).setDuration(300);
            }
        }
    }

    private boolean isLollipop() {
        return SdkVersionUtils.geVersion(Build.VERSION_CODES.LOLLIPOP);
    }

    @Override
    public void onBackPressed() {
        if (recordService != null && recordService.isRecorded()) {
            getDialogFactory()
                    .createDialog(org.ffmpeg.android.R.string.app_name,
                            R.string.record_source_skip_record_dialog_message,
                            R.string.record_source_skip_record_dialog_yes,
                            R.string.record_source_skip_record_dialog_no)
                    .showAllowingStateLoss(getSupportFragmentManager(), SKIP_RECORD_DIALOG_TAG);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDialogEvent(final AnLibDialogFragment dialogFragment, final DialogEvent event) {
        if (SKIP_RECORD_DIALOG_TAG.equals(dialogFragment.getTag())) {
            switch (event.getAction()) {
                case DialogInterface.BUTTON_POSITIVE:
                    stopRecord(true);
                    super.onBackPressed();
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * The two conditions Stater must see completed before onStateChanged sets up the screen.
     */
    private enum State {
        SERVICE_CONNECTED, VIEW_ATTACHED;
    }
}
