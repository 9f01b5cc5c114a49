/*
 * Keeps one thumbnail loader per media segment id and keeps that map in step with the segment
 * manager. It registers itself for segment changes, and on each change it drops loaders for
 * segments that became EMPTY and replaces loaders whose thumbnail path changed. New loaders are
 * posted with a 200 ms delay to the shared background handler. There Glide loads the image at the
 * configured maximum size, then the listener is notified on the main thread. getDrawable returns
 * the loaded drawable, or null until a load has finished.
 */
package com.beldenex.timemachine.audio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.beldenex.timemachine.audio.segment.IMediaSegment;
import com.beldenex.timemachine.audio.segment.ISegmentManager;
import com.beldenex.timemachine.audio.segment.IThumbnailsManager;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * thubmnails manager
 */
public class ThumbnailsManager implements IThumbnailsManager {
    private static final String TAG = "ThumbnailsManager";

    private ISegmentManager mSegmentManager;
    /**
     * Maps segment id to its loader; a segment with no entry has no thumbnail.
     */
    private Map<Long, ThumbnailsLoader> mThumbnails;
    private final Context mContext;
    private ThumbnailsListener mThumbnailsListener;

    private int mMaxHeight;
    private int mMaxWidth;

    private ThumbnailsManager(ISegmentManager segmentManager, Context context) {
        mSegmentManager = segmentManager;
        mContext = context;
        // Registers in the constructor, so every manager built by getInstance receives segment
        // changes from then on.
        mSegmentManager.addOnSegmentChangeListener(this);
        mThumbnails = new HashMap<>();
    }

    public static ThumbnailsManager getInstance(ISegmentManager segmentManager, Context context, int maxWidth, int maxHeight, ThumbnailsListener thumbnailsListener) {
        ThumbnailsManager thumbnailsManager = new ThumbnailsManager(segmentManager, context);
        thumbnailsManager.setMaxHeight(maxHeight);
        thumbnailsManager.setMaxWidth(maxWidth);
        thumbnailsManager.setThumbnailsListener(thumbnailsListener);
        return thumbnailsManager;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    @Override
    public void onSegmentChanges(ISegmentManager.IDelta delta) {
        // Rescans every segment on each change rather than reading the delta.
        for (Object item : mSegmentManager.getIterableSegments()) {
            IMediaSegment segment = (IMediaSegment) item;
            // Drops the loader of a segment whose attachment became EMPTY.
            if (segment.getAttachmentType() == AttachmentType.EMPTY && mThumbnails.containsKey(segment.getId())) {
                mThumbnails.remove(segment.getId());
                continue;
            } else if (segment.getAttachmentType() != AttachmentType.EMPTY &&
                    (!mThumbnails.containsKey(segment.getId()) ||
                            !mThumbnails.get(segment.getId()).checkValid(segment))) {
                mThumbnails.remove(segment.getId());
                ThumbnailsLoader loader = new ThumbnailsLoader(segment);
                mThumbnails.put(segment.getId(), loader);
                // Removing a loader from the map does not take it off the handler queue, so an
                // already posted load still runs, but its result is no longer reachable through
                // getDrawable.
                Thumbnails.THUMBNAILS_HANDLER.postDelayed(loader, 200);
            }
        }
    }

    @Override
    public Drawable getDrawable(IMediaSegment mediaSegment) {
        return mThumbnails.containsKey(mediaSegment.getId()) ? mThumbnails.get(mediaSegment.getId()).getThumbnailsDrawable() : null;
    }

    /**
     * Posts to the main handler, so onThumbnailsUpdated always runs on the main thread; the id and
     * drawable are not passed on.
     */
    private void onDrawableLoad(long id, final Drawable thubnailsDrawable) {
        if (mThumbnailsListener != null) {
            Thumbnails.HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mThumbnailsListener.onThumbnailsUpdated();
                }
            });
        }
    }

    public void setThumbnailsListener(ThumbnailsListener thumbnailsListener) {
        mThumbnailsListener = thumbnailsListener;
    }

    private class ThumbnailsLoader implements Runnable {
        private final long mSegmentId;
        private final Uri mUri;
        private Drawable mThumbnailsDrawable;

        /**
         * The URI is captured at creation; checkValid later compares its path against the
         * segment's current thumbnail path.
         */
        ThumbnailsLoader(Uri uri, long segmentId) {
            mUri = uri;
            mSegmentId = segmentId;
        }

        public ThumbnailsLoader(IMediaSegment iMediaSegment) {
            this(iMediaSegment.getAttachment().getThumbnailUri(), iMediaSegment.getId());
        }

        @Override
        public void run() {
            // Width and height are read when the load runs, so setter changes made before the 200
            // ms delay ends still apply.
            FutureTarget<GlideDrawable> futureTarget =
                    Glide.with(mContext).load(mUri).into(mMaxWidth, mMaxHeight);
            try {
                // get() blocks the thumbnails thread; on failure the drawable stays null, but the
                // listener is still notified.
                mThumbnailsDrawable = futureTarget.get();
            } catch (InterruptedException | ExecutionException e) {
                SysLog.e(TAG, "Error", e);
            }
            Thumbnails.THUMBNAILS_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    onDrawableLoad(mSegmentId, mThumbnailsDrawable);
                }
            });
        }

        public Drawable getThumbnailsDrawable() {
            return mThumbnailsDrawable;
        }

        public boolean checkValid(IMediaSegment iMediaSegment) {
            String oldUriPath = mUri.getPath();
            String newUriPath = iMediaSegment.getAttachment().getThumbnailUri().getPath();
            // TextUtils.equals treats two null paths as equal.
            return TextUtils.equals(oldUriPath, newUriPath);
        }
    }

    /**
     * Told on the main thread whenever any loader finishes, so the implementer should redraw by
     * asking getDrawable again.
     */
    public interface ThumbnailsListener {
        void onThumbnailsUpdated();
    }
}
