/*
 * Service that owns a voice recording: it runs a VoiceRecorder on its own thread, plus a Ticker,
 * two AmplitudeControllers and a foreground notification. A client calls startRecord, toggles
 * capture with resume and pause, and attaches a RecordListener to receive forwarded recorder
 * callbacks and elapsed seconds. A recording ends through stopRecord, a recorder callback, or the
 * notification's delete action, which comes back in through onStartCommand. The Ticker reads
 * mRecordStarted through continueTick, and mPaused decides whether tick refreshes the notification
 * text.
 */
package com.beldenex.timemachine.audio.source;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibService;
import com.beldenex.audioeditor.AmplitudeController;
import com.beldenex.audioeditor.IVoiceRecorder;
import com.beldenex.audioeditor.RecordListener;
import com.beldenex.audioeditor.Ticker;
import com.beldenex.audioeditor.VoiceRecorder;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.File;

public class RecordService extends AnLibService
    implements RecordListener, Ticker.TickCallback {

    private IVoiceRecorder mVoiceRecorder;
    private Thread mRecordThread;
    private boolean mRecordStarted;
    private RecordListener mRecordListener;
    private Ticker mTicker;
    private AmplitudeController mStaticAmplitudeController;
    private AmplitudeController mDynamicAmplitudeController;
    private Notificator mNotificator;
    /**
     * Starts true, so tick leaves the notification text alone until resume is called.
     */
    private boolean mPaused = true;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The notification's delete action is the only action handled here; every start still
            // falls through to the base class.
            if (TextUtils.equals(action, Notificator.ACTION_DELETE_KEY)) {
                onDeleteAction();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void onDeleteAction() {
        if (mRecordListener != null && mRecordListener instanceof Activity) {
            ((Activity) mRecordListener).finish();
        }
        mNotificator.cancelNotification();
        stopRecord(true);
    }

    @Override
    protected void onServiceCreate() {
        super.onServiceCreate();
        mTicker = new Ticker(this);
        mNotificator = new Notificator(this);
    }

    public IVoiceRecorder startRecord() {
        // Any recording already running is cancelled, not stopped normally, before a new one
        // begins.
        stopRecord(true);
        mRecordStarted = true;
        // A new recording starts with mPaused true; the dynamic amplitude controller runs from
        // here on, while the static one starts in resume.
        mPaused = true;
        mVoiceRecorder = new VoiceRecorder(this, this);
        mRecordThread = new Thread(mVoiceRecorder);
        mRecordThread.start();
        // A fresh Ticker replaces the one made in onServiceCreate; it asks continueTick, which
        // reports mRecordStarted.
        mTicker = new Ticker(this);
        mTicker.start();
        mStaticAmplitudeController = new AmplitudeController(mVoiceRecorder, 10000);
        mDynamicAmplitudeController = new AmplitudeController(mVoiceRecorder, 10000);
        mDynamicAmplitudeController.start();
        return mVoiceRecorder;
    }

    /**
     * Works with no active recording because the recorder and thread are null-checked, but mTicker
     * and mNotificator must already exist from onServiceCreate. Clearing mRecordStarted changes
     * what continueTick reports, the foreground notification is removed, and the recorder
     * reference is dropped.
     */
    public void stopRecord(boolean isCancel) {
        mRecordStarted = false;
        mPaused = true;
        if (mVoiceRecorder != null && isCancel) {
            mVoiceRecorder.cancelRecord();
        } else if (mVoiceRecorder != null) {
            mVoiceRecorder.stopRecord();
        }
        if (mRecordThread != null) {
            mRecordThread.interrupt();
        }
        mRecordStarted = false;
        mTicker.stop();
        mNotificator.cancelNotification();
        mRecordThread = null;
        mVoiceRecorder = null;
    }

    /**
     * Needs startRecord to have run first, since it stops the static amplitude controller created
     * there. The notification is re-sent with the last time text, so the service stays in the
     * foreground while paused.
     */
    public void pause(){
        mPaused = true;
        if (mVoiceRecorder != null) {
            mVoiceRecorder.pause();
        }
        mStaticAmplitudeController.stop();
        mNotificator.onPause();
    }

    /**
     * Also needs startRecord first; clearing mPaused lets tick refresh the notification text
     * again.
     */
    public void resume() {
        mPaused = false;
        if (mVoiceRecorder != null) {
            mVoiceRecorder.resume();
        }
        mStaticAmplitudeController.start();
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void onRecordStart() {
        if (mRecordListener != null) {
            mRecordListener.onRecordStart();
        }
    }

    @Override
    public void onRecordError(String error) {
        if (mRecordListener != null) {
            mRecordListener.onRecordError(error);
        }
        stopRecord(true);
        mNotificator.cancelNotification();
    }

    @Override
    public void onRecordStop(File file) {
        // Service state is reset before the listener sees the finished file, so isRecordStarted
        // already returns false inside the listener's onRecordStop.
        stopRecord(false);
        if (mRecordListener != null) {
            mRecordListener.onRecordStop(file);
        }
        mNotificator.cancelNotification();
    }

    @Override
    public void setSeconds(long recordTime) {

    }

    @Override
    public boolean continueTick() {
        return mRecordStarted;
    }

    @Override
    public void tick(long tick) {
        // The recorder time is divided by 1000 to get seconds; for example, 125000 becomes 125,
        // shown as "2:05".
        final long time = mVoiceRecorder.getRecordTime() / 1000;
        if (!isPaused()) {
            final String text = getString(R.string.recording_gen, getTimeString(time));
            mNotificator.onResume(text);
        }
        // An attached listener receives the seconds. With no listener, storage is checked on each
        // tick, and the recording is paused when StorageHelper.checkMemory returns false.
        if (mRecordListener != null) {
            mRecordListener.setSeconds(time);
        } else {
            if (!StorageHelper.checkMemory(this)) {
                pause();
            }
        }
    }

    public boolean isRecordStarted() {
        return mRecordStarted;
    }

    public void setRecordListener(RecordListener listener) {
        mRecordListener = listener;
    }

    public AmplitudeController getStaticAmplitudeController() {
        return mStaticAmplitudeController;
    }

    public AmplitudeController getDynamicAmplitudeController() {
        return mDynamicAmplitudeController;
    }

    public boolean isRecorded() {
        // Returns true when there is no recorder, so having no recording counts as recorded.
        return mVoiceRecorder == null || mVoiceRecorder.isRecorded();
    }

    public long getRecordTime() {
        return mVoiceRecorder.getRecordTime() / 1000;
    }

    /**
     * Formats seconds as minutes:seconds with no hour field: 125 gives "2:05" and 3600 gives
     * "60:00".
     */
    public static String getTimeString(long time) {
        long min = time / 60;
        long sec = time % 60;

        return String.format("%d:%02d", min, sec);
    }

    /**
     * Inner class, so it can use the service's getString, startForeground and stopForeground; the
     * notification is shown by putting the service into the foreground with NOTIFICATION_ID.
     */
    private class Notificator {

        public static final int ACTION_DELETE = 135;
        private static final String ACTION_DELETE_KEY = "ACTION_DELETE_KEY";
        public static final int NOTIFICATION_ID = 14586;
        /**
         * The delete button sends ACTION_DELETE_KEY back to this service, where onStartCommand
         * calls onDeleteAction; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with
         * request code ACTION_DELETE. It is built when Notificator is constructed in
         * onServiceCreate.
         */
        public NotificationCompat.Action mDeleteAction = new NotificationCompat.Action(R.drawable.ic_delete,
                getString(R.string.notification_action_delete_record),
                PendingIntent.getService(RecordService.this, ACTION_DELETE, new Intent(RecordService.this, RecordService.class).setAction(ACTION_DELETE_KEY), PendingIntent.FLAG_CANCEL_CURRENT));
        private final Context mContext;
        private NotificationManager mNotificationManager;
        private NotificationCompat.Builder mBuilder;
        private PendingIntent mPendingIntent;
        private CharSequence mTime = "";

        public Notificator(Context context) {
            mContext = context;
        }

        private void onPause() {
            sendNotification();
        }

        private void onResume(CharSequence sequence) {
            mTime = sequence;
            sendNotification();
        }

        private void sendNotification() {
            // The builder is rebuilt on every update, so the "when" time is refreshed each time,
            // and calling startForeground with the same id replaces the notification already
            // shown.
            mBuilder = initBuilder(mDeleteAction);
            initManager();
            mBuilder.setContentText(mTime);
            Notification notification = mBuilder.build();
            // The ongoing flag stops the user from swiping the notification away.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(NOTIFICATION_ID, notification);
        }

        private void initManager() {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
        }

        private NotificationCompat.Builder initBuilder(NotificationCompat.Action ... actions) {
            mBuilder = new NotificationCompat.Builder(RecordService.this);
            for (NotificationCompat.Action action : actions)
                mBuilder.addAction(action);
            mBuilder.setContentTitle(getString(org.ffmpeg.android.R.string.app_name));
            mBuilder.setSmallIcon(R.drawable.ic_notification_small);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setContentIntent(getContentIntent());
            return mBuilder;
        }

        private PendingIntent getContentIntent() {
            // Built once and reused; tapping the notification opens RecordSourceActivity with its
            // parent activities on the back stack.
            if (mPendingIntent == null) {
                Intent resultIntent = new Intent(mContext, RecordSourceActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                stackBuilder.addParentStack(RecordSourceActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                mPendingIntent = stackBuilder.getPendingIntent(
                        NOTIFICATION_ID,
                        PendingIntent.FLAG_CANCEL_CURRENT);
            }
            return mPendingIntent;
        }

        private void cancelNotification() {
            initManager();
            stopForeground(true);
        }
    }
}
