/*
 * Uploads UploadVideoData through the application's ApiManager on a background thread and shows an
 * indeterminate notification while it runs. The StorageCleaner is marked as converting from
 * onPreExecute until onPostExecute or onCancelled. doInBackground turns an unsuccessful server
 * response or a caught exception into an ERROR result. onPostExecute then replaces the
 * notification with a success or error message, clears the sending flag and passes a fresh result
 * to the UploaderListener.
 */
package com.beldenex.timemachine.audio.async;

import android.content.Context;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.async.AsyncTask;
import com.beldenex.timemachine.app.TimeMachineApplication;
import com.beldenex.timemachine.app.api.ApiManager;
import com.beldenex.timemachine.audio.StorageCleaner;
import com.beldenex.timemachine.data.UploadDataResponse;
import com.beldenex.timemachine.data.UploadVideoData;
import com.beldenex.timemachine.encoder.FileAccessException;
import com.beldenex.timemachine.encoder.LogicException;
import com.beldenex.timemachine.ui.helpers.Notificator;

public class UploadTask extends AsyncTask<Void, Integer, ProcessingResult> {


    private final UploaderListener mListener;

    private UploadVideoData mUploadVideoData;
    private final Context mContext;

    private StorageCleaner mStorageCleaner;

    public UploadTask(Context ctx, UploadVideoData uploadVideoData, UploaderListener listener) {
        mUploadVideoData = uploadVideoData;
        mListener = listener;
        mContext = ctx;

        mStorageCleaner = StorageCleaner.getInstance(mContext);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // On cancel, the progress notification is removed, BREAK is delivered and the converting
        // mark is cleared.
        Notificator.cancelAllNotification(mContext);
        mListener.onUploaderResult(ProcessingResult.BREAK());

        mStorageCleaner.setConvertingAudio(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mStorageCleaner.setConvertingAudio(true);

        Notificator.showIndeterminatedProgress(mContext, mContext.getString(R.string.uploading_video));

        mListener.onUploaderResult(ProcessingResult.PROCESSING());
    }

    @Override
    protected ProcessingResult doInBackground(Void... params) {
        try {
            Notificator.showIndeterminatedProgress(mContext, mContext.getString(R.string.uploading_video));

            // Retrieve ApiManager
            ApiManager apiManager = ((TimeMachineApplication)mContext.getApplicationContext()).getApiManager();
            StorageCleaner.getInstance(mContext).setConvertingAudio(true);
            // upload data
            UploadDataResponse response = apiManager.uploadVideoData(mUploadVideoData);

            // check server response
            if (!response.isSuccess()) {
                // The server's own error text becomes the exception message seen by the listener.
                return ProcessingResult.ERROR(new Exception(response.getErrorMessage()));
            }
        } catch (OutOfMemoryError e) {
            return ProcessingResult.ERROR(new Exception("Not enough space"));
        } catch (LogicException | FileAccessException e) {
            return ProcessingResult.ERROR(e);
        } catch (RuntimeException e) {
            return ProcessingResult.ERROR(new Exception("retrofit throws runtime exception", e));
        }

        // No local file comes from an upload, so the uri is null and only the video duration is
        // passed back.
        return ProcessingResult.SUCCESS(null, mUploadVideoData.getVideoDuration());
    }

    @Override
    protected void onPostExecute(ProcessingResult result) {
        Notificator.cancelAllNotification(mContext);

        // Only SUCCESS and FAILED reach the listener and show a message; any other state just
        // falls through to clearing the converting mark.
        switch (result.getState()){

            case SUCCESS:
                mListener.onUploaderResult(ProcessingResult.SUCCESS(null, mUploadVideoData.getVideoDuration()));
                mStorageCleaner.setSendingFiles(false);
                Notificator.showMessage(mContext, mContext.getString(R.string.upload_video_success));
                break;
            case FAILED:
                mListener.onUploaderResult(ProcessingResult.ERROR(result.getException()));
                mStorageCleaner.setSendingFiles(false);
                Notificator.showMessage(mContext, mContext.getString(R.string.upload_video_error_message));
                break;
            default:
                break;
        }


        // Cleared after the switch so the mark is dropped whatever the result state was.
        mStorageCleaner.setConvertingAudio(false);
    }
}
