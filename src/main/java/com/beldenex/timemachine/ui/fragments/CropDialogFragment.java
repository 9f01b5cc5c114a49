/*
 * Shows a dialog in which the user picks a region of the image given by the URI argument and saves
 * that region as a JPEG. When the view is created, the image is loaded through BitmapUtils at the
 * CameraSize width and height. It is handed to a CropView with the same width-to-height ratio, and
 * the dialog dismisses itself if nothing could be loaded. When a button event is configured, the
 * negative button only recycles the loaded bitmap. Any other action crops, writes the result to a
 * new output file and puts that file's URI into the event.
 */
package com.beldenex.timemachine.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;
import com.arellomobile.android.anlibsupport.inject.InjectArgument;
import com.arellomobile.android.anlibsupport.inject.InjectDialogView;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.beldenex.timemachine.data.CameraSize;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;
import com.beldenex.timemachine.utils.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class CropDialogFragment extends AnLibDialogFragment
{
	/**
	 * Filled from the arguments bundle under ARG_IMAGE_URI, which addArguments writes.
	 */
	@InjectArgument(ARG_IMAGE_URI)
	private Uri mImageUri;

	@InjectDialogView(R.id.view_crop)
	private CropView mCropView;

	/**
	 * Full loaded image, kept so the negative button can recycle it.
	 */
	private Bitmap mImage;

	public static final String ARG_IMAGE_URI = "argImageUri";

	public static final String ARG_IMAGE_RATIO = "argImageRatio";

	public static final String ARG_IMAGE_WIDTH = "argImageWidth";

	public static final String ARG_IMAGE_HEIGHT = "argImageHeight";

	private static final String TAG = "CropDialogFragment";

	@Override
	@SuppressLint("InflateParams")
	protected View onCreateDialogView(Bundle bundle, LayoutInflater layoutInflater)
	{
		// There is no parent at inflation time, so the layout is inflated without a root, which
		// the lint suppression covers.
		return layoutInflater.inflate(R.layout.dialog_crop_view, null, false);
	}

	@Override
	protected void onDialogViewCreated(View dialogView, Bundle savedInstanceState)
	{
		super.onDialogViewCreated(dialogView, savedInstanceState);

		CameraSize cameraSize = new CameraSize();
		int width = cameraSize.getWidth();
		int height = cameraSize.getHeight();
		// The frame keeps the camera's proportions; for example, a 1600x1200 size gives 1.333.
		float ratio = (float) width / (float) height;

		mImage = BitmapUtils.rotateBitmap(getActivity(), mImageUri, width, height);

		if (mImage != null)
		{
			mCropView.setImage(mImage);
			mCropView.setRatio(ratio);
			mCropView.requestLayout();
		}
		else
		{
			// Without a bitmap the crop view would have no background and nothing could be
			// cropped.
			this.dismiss();
		}
	}

	@Override
	protected void onDialogCreated(Dialog dialog)
	{
		super.onDialogCreated(dialog);
		// Touches outside the dialog no longer close it, so only the buttons end it.
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void configureDialogEvent(DialogEvent dialogEvent)
	{
		// The output file is fetched before the button is known, but it is only written and
		// reported on the non-negative path.
		File imageFile = StorageHelper.getOutputMediaFile(MediaType.IMAGE_JPG, getAnLibActivity());
		if (dialogEvent.getAction() == DialogInterface.BUTTON_NEGATIVE)
		{
			mImage.recycle();
		}
		else
		{
			// The crop is taken from the full bitmap at its own pixel size, not at the on-screen
			// size.
			Bitmap cropImage = mCropView.getCropImage();
			try
			{
				StorageHelper.compressAndSave(cropImage, imageFile, Bitmap.CompressFormat.JPEG);
			}
			catch (FileNotFoundException e)
			{
				// A failure to open the file is only logged; the code goes on and the event still
				// carries the file's URI.
				SysLog.e(TAG, "configureDialogEvent ", e);
			}
			// The cropped copy is not needed after compression, so its pixel memory is released
			// here.
			cropImage.recycle();
			
			dialogEvent.setData(Uri.fromFile(imageFile));
		}
	}

	/**
	 * Writes the image URI into the caller's bundle and returns that same bundle, so the call can
	 * be chained.
	 */
	public static Bundle addArguments(Bundle args, Uri image)
	{
		args.putParcelable(ARG_IMAGE_URI, image);
		return args;
	}
}
