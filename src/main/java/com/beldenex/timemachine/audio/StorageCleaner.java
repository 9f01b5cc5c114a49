/*
 * Deletes media files that no attachment still refers to, and empties the temp folder, on one
 * background thread. clean collects the kept files and queues a CleanRunnable, unless a deletion,
 * an audio conversion or a file send is marked as running. Conversion and sending are marked from
 * outside through the two setters. cleanInternal sorts attachment files into kept pictures and
 * kept videos, keeps the target audio, and clears each media folder except for those files.
 */
package com.beldenex.timemachine.audio;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.beldenex.timemachine.audio.segment.attachment.IAttachment;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Deletes unused media files and cleans temp folder
 */
public class StorageCleaner {

    private static final String TAG = "StorageCleaner";

    /**
     * Lazily created single instance, built under sLock by getInstance.
     */
    private static StorageCleaner sInstance;
    private static final Object sLock = new Object();

    private Application mContext;
    private ExecutorService mExecutorService;

    private AtomicBoolean mDeletingFiles = new AtomicBoolean(false);
    private AtomicBoolean mConvertingAudio = new AtomicBoolean(false);
    /**
     * While any of these three flags is true, clean returns without queuing work.
     */
    private AtomicBoolean mSendingFiles = new AtomicBoolean(false);

    public static StorageCleaner getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new StorageCleaner(context);
                }
            }
        }
        return sInstance;
    }

    private StorageCleaner(Context context) {
        // A single thread runs cleanups one after another, never in parallel.
        mExecutorService = Executors.newSingleThreadExecutor();
        // Keeps the application context rather than an activity context, so the singleton does not
        // hold on to an activity.
        mContext = (Application) (context instanceof Application ? context : context.getApplicationContext());
    }

    public void setConvertingAudio(boolean convertingAudio) {
        mConvertingAudio.set(convertingAudio);
    }

    public void setSendingFiles(boolean sendingFiles) {
        mSendingFiles.set(sendingFiles);
    }

    public void clean(List<IAttachment> attachments, Uri targetAudio) {
        if (mDeletingFiles.get() || mConvertingAudio.get() || mSendingFiles.get()) {
            return;
        }
        // A null target audio becomes an empty keep list for the audio folder, so every audio file
        // there is deleted.
        File finalAudio = (targetAudio == null) ? null : new File(targetAudio.getPath());
        mExecutorService.execute(new CleanRunnable(attachments, finalAudio));
    }

    public void cleanInternal(List<IAttachment> attachments, File targetAudio) {
        SysLog.d(TAG, "Clean old an unused files");

        // Set for the whole run, so a clean call made during deletion is skipped.
        mDeletingFiles.set(true);

        List<File> pictures = new LinkedList<>();
        List<File> videos = new LinkedList<>();
        if (attachments != null) {
            for (IAttachment attachment : attachments) {
                // Types other than IMAGE and MOVIE add nothing to either list. For example, one
                // MOVIE attachment gives pictures = [its thumbnail] and videos = [its movie file].
                switch (attachment.getType()) {
                    case IMAGE:
                        // For an image, both the thumbnail and the full file are kept in the
                        // picture folder.
                        pictures.add(new File(attachment.getThumbnailUri().getPath()));
                        pictures.add(new File(attachment.getUri().getPath()));
                        break;
                    case MOVIE:
                        pictures.add(new File(attachment.getThumbnailUri().getPath()));
                        videos.add(new File(attachment.getUri().getPath()));
                        break;
                }
            }
        }
        clean(MediaType.IMAGE_JPG, pictures);
        clean(MediaType.VIDEO, videos);
        clean(MediaType.AUDIO, targetAudio == null ? Collections.<File>emptyList() : Collections.singletonList(targetAudio));

        cleanTempFolder();
        mDeletingFiles.set(false);
    }

    private void cleanTempFolder() {
        File tempFolder = StorageHelper.getOutputMediaStorageFileTemp(mContext);
        // The keep list is empty, so the temp folder is cleared completely.
        StorageHelper.deleteAllFilesFromDir(Collections.<File>emptyList(), mContext, tempFolder);
    }

    private void clean(MediaType mediaType, List<File> dontDeleteFiles) {
        // Passes the kept files as dontDeleteFiles for the folder of that media type.
        File outputMediaStorageFile = StorageHelper.getOutputMediaStorageFile(mContext, mediaType);
        StorageHelper.deleteAllFilesFromDir(dontDeleteFiles, mContext, outputMediaStorageFile);
    }

    private class CleanRunnable implements Runnable {

        private List<IAttachment> mAttachments;
        private File mTargetAudio;

        public CleanRunnable(List<IAttachment> attachments, File targetAudio) {
            mAttachments = attachments;
            mTargetAudio = targetAudio;
        }

        @Override
        public void run() {
            cleanInternal(mAttachments, mTargetAudio);
        }
    }
}
