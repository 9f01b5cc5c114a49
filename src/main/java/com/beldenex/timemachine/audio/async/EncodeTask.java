/*
 * Builds a video from the bundle's sound file and its segments' pictures or movies on a background
 * thread, then reports to an EncoderListener. The listener gets PROCESSING first, then one final
 * result. onPreExecute marks the StorageCleaner as converting, and onPostExecute or onCancelled
 * clears that mark. doInBackground checks that the input files exist and fills a VideoDescription
 * with the output size, overlay image, timing and chunks before passing it to VideoCreator.
 * Encoder progress goes to a notification only when the value rises.
 */
package com.beldenex.timemachine.audio.async;

import android.content.Context;
import android.net.Uri;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.async.AsyncTask;
import com.beldenex.timemachine.app.Config;
import com.beldenex.timemachine.audio.StorageCleaner;
import com.beldenex.timemachine.audio.payment.PaymentFactory;
import com.beldenex.timemachine.audio.segment.IMediaSegment;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.data.CameraSize;
import com.beldenex.timemachine.data.EncodeBundle;
import com.beldenex.timemachine.encoder.FileAccessException;
import com.beldenex.timemachine.encoder.LogicException;
import com.beldenex.timemachine.encoder.ProgressListener;
import com.beldenex.timemachine.encoder.VideoChunk;
import com.beldenex.timemachine.encoder.VideoCreator;
import com.beldenex.timemachine.encoder.VideoDescription;
import com.beldenex.timemachine.ui.helpers.Notificator;
import com.beldenex.timemachine.ui.views.OverlayView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class EncodeTask extends AsyncTask<Void, Integer, ProcessingResult>{


	private final EncoderListener mListener;

	private final Uri mSoundUri;
	private final Uri mVideoUri;
	/**
	 * Total length taken from the bundle; each segment's right offset is multiplied by it to get
	 * that chunk's end time.
	 */
	private final int mDuration;
	private final List<ISegment> mSegments;

	/**
	 * Highest progress shown so far, in hundredths of a percent; starting at -1 lets the first
	 * report of 0 through.
	 */
	private int mProgress = -1;
	private Context mContext;
	/**
	 * Multiplier that turns milliseconds into the seconds the VideoDescription and VideoChunk
	 * setters take, e.g. 4500 * 0.001 = 4.5.
	 */
	public static final double SECOND_IN_MILLIS = 0.001;

	private StorageCleaner mStorageCleaner;

	public EncodeTask(Context aContext, EncodeBundle encodeBundle, EncoderListener listener){
		mListener = listener;
		mSoundUri = encodeBundle.getSoundUri();
		mSegments = encodeBundle.getSegments();
		mVideoUri = encodeBundle.getVideoUri();
		mContext = aContext;
		mDuration = encodeBundle.getDuration();
		mStorageCleaner = StorageCleaner.getInstance(mContext);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		mListener.onEncoderResult(ProcessingResult.BREAK());

		mStorageCleaner.setConvertingAudio(false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mStorageCleaner.setConvertingAudio(true);

		mListener.onEncoderResult(ProcessingResult.PROCESSING());
	}

	@Override
	protected ProcessingResult doInBackground(Void... arg0) {
		// The same CameraSize sets both the output frame and the overlay view, so the overlay
		// image matches the video size.
		CameraSize cameraSize = new CameraSize();
		long durationMillis = 0;
		try {

			checkFiles();

			VideoDescription videoDescription = new VideoDescription();
			videoDescription.setAudioFilename(mSoundUri.getPath());
			videoDescription.setOutputWidth(cameraSize.getWidth());
			videoDescription.setOutputHeight(cameraSize.getHeight());
			videoDescription.setOutputFilename(mVideoUri.getPath());

			OverlayView overlayView = new OverlayView(mContext, cameraSize.getWidth(), cameraSize.getHeight());
			overlayView.requestLayout();
			String overlayFile = overlayView.getOverlayFilePath().getAbsolutePath();

			videoDescription.setOverlayFilename(overlayFile);

			boolean plachasedContent = PaymentFactory.isPurchased(mContext);

			int segmentSize = getSegmentSize(mSegments);

			// The video ends when the overlay ends: with a free limit of 60000, an overlay of 5000
			// and mDuration 90000, the overlay starts at 55000 and the max time is 60 s.
			long overlayTimestamp = getOverlayTimeStamp(plachasedContent);
			durationMillis = overlayTimestamp + Config.getOverlayDuration();
			videoDescription.setMaxTime(durationMillis * 0.001d);

			videoDescription.setOverlayTimestamp(overlayTimestamp * SECOND_IN_MILLIS);

			// The array is sized by the count of non-blocked segments, and the loop reads that
			// many segments from the start of the list.
			VideoChunk[] videoChunks = new VideoChunk[segmentSize];
			for (int i = 0; i < segmentSize; i ++ ){
				VideoChunk videoChunk = new VideoChunk();
				IMediaSegment targetSegment = (IMediaSegment) mSegments.get(i);
				if(i == segmentSize - 1){
					// The last chunk is stretched by the overlay duration so a picture stays on
					// screen while the overlay plays, e.g. offset 1.0, mDuration 30000 and overlay
					// 3000 give 33 s.
					videoChunk.setDisplayTill((targetSegment.getRightOffset() * mDuration + Config.getOverlayDuration()) * SECOND_IN_MILLIS);
				} else {
					videoChunk.setDisplayTill(targetSegment.getRightOffset() * mDuration * SECOND_IN_MILLIS);
				}
				// Only MOVIE attachments are set as video; every other attachment type is passed
				// as a picture file.
				if(targetSegment.getAttachmentType() ==AttachmentType.MOVIE){
					videoChunk.setVideoFilename(targetSegment.getAttachment().getUri().getPath());
				}else{
					videoChunk.setPictureFilename(targetSegment.getAttachment().getUri().getPath());
				}
				videoChunks[i] = videoChunk;
			}
			videoDescription.setVideoChunks(videoChunks);
			videoDescription.setProgressListener(new ProgressListener() {

					@Override
					public void onProgress(double progress) {
						// A raw progress of 0.4567 becomes 45.67 percent and 4567 in hundredths,
						// so repeated or falling reports leave the notification unchanged.
						float progressPercent = (float) (progress * 100d);
						int intProgress = (int) (progressPercent * 100);
						if (intProgress > mProgress){
							mProgress = intProgress;
							//notify message
							Notificator.showProgress(mContext, progressPercent, String.format("%s %s", mContext.getString(R.string.convert_video_progress), String.format("%.2f", progressPercent) + "%"), null);
						}
					}
				});
			VideoCreator videoCreator = new VideoCreator();
			videoCreator.createVideo(videoDescription);
		} catch (OutOfMemoryError e){
			return ProcessingResult.ERROR(new Exception("Not enough space"));
		} catch (LogicException | FileAccessException | FileNotFoundException e) {
			return ProcessingResult.ERROR(e);
		}
		// Reached only after createVideo returns; the result carries the output uri and the
		// computed video length in milliseconds.
		return ProcessingResult.SUCCESS(mVideoUri, durationMillis);
	}

	/**
	 * Counts segments whose isBlocked() is false; each element is cast to IMediaSegment, so any
	 * other ISegment type throws ClassCastException.
	 */
	private int getSegmentSize(List<ISegment> pSegments) {
		int result = 0;
		for (ISegment iSegment : mSegments) {
			IMediaSegment iMediaSegment = (IMediaSegment) iSegment;
			if(!iMediaSegment.isBlocked()){
				result ++;
			}
		}
		return result;
	}

	/**
	 * A free user whose recording is over the free limit gets the overlay just before that limit.
	 * Otherwise the overlay sits at the end, clamped at 0, so a 2000 recording with a 5000 overlay
	 * starts it at 0.
	 */
	private long getOverlayTimeStamp(boolean aPlachasedContent) {
		long result;
		if(!aPlachasedContent && mDuration > Config.getMaxMarketFreeDuration()){
			result = Config.getMaxMarketFreeDuration() - Config.getOverlayDuration();
		} else{
			result = Math.max(0, mDuration - Config.getOverlayDuration());
		}
		return result;
	}

	/**
	 * Throws for the first missing file; blocked segments are skipped, and the sound file is
	 * checked after all segments.
	 */
	private void checkFiles() throws FileNotFoundException {
		for (int i = 0; i < mSegments.size(); i++) {
			IMediaSegment segment = (IMediaSegment) mSegments.get(i);
			checkSegment(segment);
		}
		checkFile(mSoundUri.getPath());
	}

	private void checkSegment(IMediaSegment segment) throws FileNotFoundException {
		if(!segment.isBlocked()){
			if(segment.getAttachment() == null || segment.getAttachment().getUri() == null){
				throw new FileNotFoundException("enable to find file for segment");
			}
			String filepath = segment.getAttachment().getUri().getPath();
			checkFile(filepath);
		}
	}

	/**
	 * Returns true or throws; it never returns false.
	 */
	private boolean checkFile(String path) throws FileNotFoundException {
		File file = new File(path);
		if(!file.exists()){
			throw new FileNotFoundException("enable to find file: " + path);
		}
		return true;
	}

	/**
	 * Clears the progress notification and the converting mark before the listener sees the final
	 * result.
	 */
	@Override
	protected void onPostExecute(ProcessingResult result){
		Notificator.cancelAllNotification(mContext);
		mStorageCleaner.setConvertingAudio(false);
		mListener.onEncoderResult(result);
	}
}
