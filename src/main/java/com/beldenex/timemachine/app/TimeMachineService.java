/*
 * Runs a single encode-then-upload job at a time. encode starts an EncodeTask; on success the file
 * is added to the gallery and uploaded with the stored UploadVideoData. upload skips encoding and
 * sends the given video with an unknown duration. mBusy guards the single job and mUploadVideoData
 * carries the upload form from the request to the task callbacks. Each task result reaches the
 * base service's listeners as a completed worker event tagged ENCODING_ID or UPLOADING_ID.
 */
package com.beldenex.timemachine.app;

import android.net.Uri;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.async.ComplexResult;
import com.arellomobile.android.anlibsupport.async.WorkerInfo;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.beldenex.timemachine.audio.async.EncodeTask;
import com.beldenex.timemachine.audio.async.EncoderListener;
import com.beldenex.timemachine.audio.async.ProcessingResult;
import com.beldenex.timemachine.audio.async.UploadTask;
import com.beldenex.timemachine.audio.async.UploaderListener;
import com.beldenex.timemachine.data.EncodeBundle;
import com.beldenex.timemachine.data.UploadVideoData;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.Notificator;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.lang.reflect.Field;

public class TimeMachineService extends AnLibWorkerService implements EncoderListener, UploaderListener {
    private final static String TAG = "TimeMachineService";

    public final static String ENCODING_ID = "encoding_id";
    public final static String UPLOADING_ID = "uploading_id";

    /**
     * Set when encode or upload accepts a job. It is cleared on encode failure, on any upload
     * result, or when there is no form to upload. It is volatile so a write made on one thread is
     * seen on others.
     */
    private volatile boolean mBusy;
    /**
     * Upload form for the current job; when it is null the encoded video is only saved to the
     * gallery and not uploaded.
     */
    private UploadVideoData mUploadVideoData;

    public void encode(EncodeBundle encodeBundle, UploadVideoData uploadVideoData) {
        if (mBusy) {
            showBusyMessage();
        } else {
            mBusy = true;
            mUploadVideoData = uploadVideoData;

            Toast.makeText(this, getString(R.string.start_encoding_message), Toast.LENGTH_SHORT).show();
            // Starts the progress notification at zero, giving text such as "<label> 0.00%"; the
            // number follows the default locale's format.
            Notificator.showProgress(this, 0f, String.format("%s %s%s", getString(R.string.convert_video_progress), String.format("%.2f", 0f), "%"), null);

            EncodeTask encodeTask = new EncodeTask(this, encodeBundle, this);
            encodeTask.execute();
        }
    }

    private void showBusyMessage() {
        Toast.makeText(this, getString(R.string.convert_video_converting_service_is_busy_message), Toast.LENGTH_SHORT).show();
    }

    public void upload(EncodeBundle encodeBundle, UploadVideoData uploadVideoData) {
        // Unlike encode, a busy service drops this request with no message.
        if (!mBusy) {
            mBusy = true;
            mUploadVideoData = uploadVideoData;

            Toast.makeText(this, getString(R.string.start_uploading_message), Toast.LENGTH_SHORT).show();
            uploadVideo(encodeBundle.getVideoUri(), UploadVideoData.UNKNOWN_DURATION);
        }
    }

    /**
     * Builds a completed WorkerInfo via reflection and dispatches it to the service listeners.
     */
    public void invalidateListeners(ProcessingResult data, String id) {
        // The WorkerInfo is filled through reflection. The field named mId gets the id, any field
        // of type State becomes COMPLETED, and any ComplexResult field gets the result, so
        // listeners treat it like a finished worker. If no field matches a rule, that value stays
        // unset.
        final WorkerInfo<ProcessingResult> workerInfo = new WorkerInfo<>();
        Field[] workerField = WorkerInfo.class.getDeclaredFields();
        final ComplexResult<ProcessingResult> complexResult = new ComplexResult<>(data);

        try {
            for (Field field : workerField) {
                field.setAccessible(true);
                if (field.getName().equals("mId")) {
                    field.set(workerInfo, id);
                } else if (field.getType().equals(WorkerInfo.State.class)) {
                    field.set(workerInfo, WorkerInfo.State.COMPLETED);
                } else if (field.getType().equals(ComplexResult.class)) {
                    field.set(workerInfo, complexResult);
                }
            }
        } catch (IllegalAccessException e) {
            // A failed set is only logged; the event is still dispatched with whatever fields were
            // already set.
            SysLog.e(TAG, e.toString());
        }

        dispatchServiceEvent(EVENT_WORKER_COMPLETED, workerInfo);
    }

    @Override
    public void onEncoderResult(ProcessingResult data) {
        switch (data.getState()) {
            case FAILED:
                mBusy = false;
                invalidateListeners(data, ENCODING_ID);
                break;
            case SUCCESS:
                // mBusy stays set across this step. It is cleared by the upload result, or in
                // uploadVideo when there is no form. States other than FAILED and SUCCESS do
                // nothing.
                StorageHelper.galleryAddMediaFile(this, data.getUri().getPath(), MediaType.VIDEO);
                uploadVideo(data.getUri(), data.getDuration());
                invalidateListeners(data, ENCODING_ID);
                break;
        }
    }

    private void uploadVideo(Uri uri, long duration) {

        // With no upload form the job ends here and the service accepts new work.
        if (mUploadVideoData == null) {
            mBusy = false;

        } else {
            mUploadVideoData.setVideoPath(uri.getPath());
            // The long duration is narrowed to int; the UNKNOWN_DURATION passed by upload is later
            // replaced by ApiManager with a measured length.
            mUploadVideoData.setVideoDuration((int) duration);

            UploadTask uploadTask = new UploadTask(this, mUploadVideoData, this);
            uploadTask.execute();
        }
    }

    @Override
    public void onUploaderResult(ProcessingResult data) {
        // Listeners are told before mBusy is cleared, so a listener that starts a new job right
        // away is refused as busy.
        invalidateListeners(data, UPLOADING_ID);
        mBusy = false;

        switch (data.getState()) {
            case FAILED:
                break;
            case SUCCESS:
                break;
        }

    }
}
