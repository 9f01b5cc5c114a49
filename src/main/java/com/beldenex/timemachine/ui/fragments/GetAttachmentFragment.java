/*
 * Lets the user pick an image or a video for a segment and hands the result to an
 * AttachmentListener. getImage or getVideo stores the segment id and type, then opens a list
 * dialog. onDialogEvent starts a camera activity or a gallery picker for the chosen row, and
 * onActivityResult turns the returned data into an Attachment. Images go through a crop dialog
 * first, and its confirm event delivers the attachment back in onDialogEvent. The stored segment
 * id and type are read by these later callbacks, so they must last from the request until the
 * result.
 */
package com.beldenex.timemachine.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.AnLibFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;
import com.arellomobile.android.anlibsupport.app.DialogFactory;
import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.beldenex.timemachine.app.Config;
import com.beldenex.timemachine.audio.payment.PaymentFactory;
import com.beldenex.timemachine.audio.segment.attachment.Attachment;
import com.beldenex.timemachine.audio.segment.attachment.AttachmentType;
import com.beldenex.timemachine.audio.source.Sources;
import com.beldenex.timemachine.audio.source.VideoSourceIntent;
import com.beldenex.timemachine.ui.activities.TakePhotoActivity;
import com.beldenex.timemachine.ui.activities.TakeVideoActivity;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;
import com.beldenex.timemachine.utils.BitmapUtils;

import java.io.File;

public class GetAttachmentFragment extends AnLibFragment implements AnLibDialogFragment.OnDialogEventListener {
    /**
     * Tag under which add() registers the fragment. showChooser and cropImage route dialog events
     * back to this fragment through its tag.
     */
    private static final String FRAGMENT_GET_PICTURE = "fragmentGetPicture";
    private static final String DIALOG_GET_PICTURE = "dialogGetPicture";
    private static final String DIALOG_GET_VIDEO = "dialogGetVideo";
    private static final String DIALOG_CROP_PICTURE = "dialogCropPicture";
    /**
     * The request codes are distinct so onActivityResult can tell the sources apart; the image
     * camera and the image gallery share one result path.
     */
    public static final int REQUEST_CODE_IMAGE_GALLERY = 326;
    public static final int REQUEST_CODE_CAMERA = 132;
    public static final int REQUEST_CODE_VIDEO_GALLERY = 327;
    public static final int REQUEST_CODE_VIDEO_CAMERA = 134;
    private int mFinish;
    private int mStart;

    /**
     * Read back when results and dialog events arrive, which may be after the fragment has been
     * recreated.
     */
    @InjectSavedState
    private long mSegmentId;
    @InjectSavedState
    private AttachmentType mAttachmentType;
    @InjectSavedState
    private Uri mUri;


    /**
     * Returns the existing tagged fragment if one is present, so repeated calls reuse one
     * instance. executePendingTransactions commits the add at once, so the returned fragment
     * already has its tag and child fragment manager when getImage or getVideo is called right
     * after.
     */
    public static GetAttachmentFragment add(AnLibActivity activity) {
        GetAttachmentFragment fragment;
        if (!activity.hasFragment(FRAGMENT_GET_PICTURE)) {
            fragment = new GetAttachmentFragment();
            activity.addFragment(FRAGMENT_GET_PICTURE, fragment);
            activity.getSupportFragmentManager().executePendingTransactions();
        } else {
            fragment = (GetAttachmentFragment) activity.findFragment(FRAGMENT_GET_PICTURE);
        }
        return fragment;
    }

    /**
     * This instance is not added to any activity. showChooser and cropImage target getTag(), which
     * a fragment added through add() carries.
     */
    public static GetAttachmentFragment newInstance() {
        return new GetAttachmentFragment();
    }

    public void getImage(long segmentId) {
        mSegmentId = segmentId;
        mAttachmentType = AttachmentType.IMAGE;

        showChooser(R.string.image_loading_message, R.array.load_image_providers, DIALOG_GET_PICTURE);
    }

    /**
     * The dialog reports the chosen row index to onDialogEvent. The tag passed here is what
     * onDialogEvent compares to tell the picture menu from the video menu.
     */
    protected void showChooser(int title, int variants, String tag){
        AnLibDialogFragment getPictureDialog = DialogFactory.createListDialog(
                AnLibDialogFragment.class,
                title,
                variants);
        getPictureDialog.setEventTargetFragment(getTag());
        getPictureDialog.showAllowingStateLoss(getChildFragmentManager(), tag);
    }

    /**
     * uri, start and finish are forwarded only to the video camera; the gallery path ignores them.
     */
    public void getVideo(long segmentId, Uri uri, int start, int finish) {
        mSegmentId = segmentId;
        mAttachmentType = AttachmentType.MOVIE;
        mUri = uri;
        mStart = start;
        mFinish = finish;

        showChooser(R.string.video_loading_message, R.array.load_video_providers, DIALOG_GET_VIDEO);
    }

    @Override
    public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent event) {
        // Row 0 of each chooser is the camera and row 1 is the gallery; any other index does
        // nothing. The camera opens only when StorageHelper.checkMemory returns true.
        if (TextUtils.equals(dialogFragment.getTag(), DIALOG_GET_PICTURE)) {
            if (event.getAction() == AnLibDialogFragment.ACTION_LIST_ITEM) {
                switch ((Integer) event.getData()) {
                    case 0:
                        if(StorageHelper.checkMemory(getActivity())) {
                            openPhotoCamera();
                        }
                        break;
                    case 1:
                        openPhotoGallery();
                        break;
                }
            }
        } else if (TextUtils.equals(dialogFragment.getTag(), DIALOG_GET_VIDEO)) {
            if (event.getAction() == AnLibDialogFragment.ACTION_LIST_ITEM) {
                switch ((Integer) event.getData()) {
                    case 0:
                        if(StorageHelper.checkMemory(getActivity())) {
                            openVideoCamera();
                        }
                        break;
                    case 1:
                        openVideoGallery();
                        break;
                }
            }
        } else if (TextUtils.equals(dialogFragment.getTag(), DIALOG_CROP_PICTURE)) {
            // Only the positive button is handled, so cancelling the crop dialog calls no
            // listener. The Uri carried by the event is used as both the content and the thumbnail
            // of the attachment.
            if (event.getAction() == AlertDialog.BUTTON_POSITIVE) {
                AttachmentListener listener = getListener();
                if (listener != null) {
                    Uri uri = (Uri) event.getData();
                    listener.onAttachmentReady(mSegmentId, new Attachment(uri, uri, mAttachmentType));
                }
            }
        }
    }

    private void openPhotoGallery() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the picker to images that can be opened
        // as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, REQUEST_CODE_IMAGE_GALLERY);
    }

    private void openVideoGallery() {
        // Sources.video builds the picker intent, and its result is read back with a new
        // VideoSourceIntent in onActivityResult.
        VideoSourceIntent videoSourceIntent = Sources.video(getAnLibActivity());
        startActivityForResult(videoSourceIntent.getIntent(), REQUEST_CODE_VIDEO_GALLERY);
    }

    private void openPhotoCamera() {
        Intent intent = new Intent(getAnLibActivity(), TakePhotoActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private void openVideoCamera() {
        Intent intent = new Intent(getAnLibActivity(), TakeVideoActivity.class);
        Bundle bundle = new Bundle();
        // TakeVideoActivity receives the sound Uri and the start and end positions under the keys
        // soundFile, start and end.
        bundle.putParcelable("soundFile", mUri);
        bundle.putInt("start", mStart);
        // Without a purchase the end is capped. For example, a finish of 90 with a free limit of
        // 30 sends 30. The capped value is also stored back into mFinish.
        if (!PaymentFactory.isPurchased(getAnLibActivity())) {
            mFinish = (int) Math.min(Config.getMaxMarketFreeDuration(), mFinish);
        }
        bundle.putInt("end", mFinish);
        intent.putExtras(bundle);

        startActivityForResult(intent, REQUEST_CODE_VIDEO_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK are ignored, so the listener hears nothing in that case.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                case REQUEST_CODE_IMAGE_GALLERY:
                    try {
                        // Both the camera result and the gallery result are resolved to a local
                        // file by StorageHelper with IMAGE_JPG. A valid image goes to the crop
                        // dialog; otherwise the listener receives a null attachment.
                        File file = StorageHelper.getFileFromDataIntent(data, getAnLibActivity(), MediaType.IMAGE_JPG);
                        Uri imageUri = Uri.fromFile(file);

                        if (BitmapUtils.isValidImage(getAnLibActivity(), imageUri)) {
                            cropImage(imageUri);
                        } else {
                            if (getListener() != null) {
                                getListener().onAttachmentReady(mSegmentId, null);
                            }
                        }
                    } catch (NullPointerException error) {
                        // A NullPointerException anywhere in this step shows a generic error toast
                        // instead of delivering an attachment.
                        Toast.makeText(getActivity(), R.string.init_error_message, Toast.LENGTH_LONG).show();
                    }
                    break;

                case REQUEST_CODE_VIDEO_CAMERA:
                    if (getListener() != null) {
                        // TakeVideoActivity returns both the video Uri and its thumbnail Uri in
                        // the result extras, under its own keys.
                        Bundle extras = data.getExtras();
                        Uri thumbnailsUri = extras.getParcelable(TakeVideoActivity.KEY_THUMBNAILS_URI);
                        Uri videoUri = extras.getParcelable(TakeVideoActivity.KEY_VIDEO_URI);
                        getListener().onAttachmentReady(mSegmentId, new Attachment(videoUri, thumbnailsUri, mAttachmentType));
                    }
                    break;

                case REQUEST_CODE_VIDEO_GALLERY:
                    if (getListener() != null) {
                        // The gallery selection is resolved to a Uri, and its path is used to
                        // build a mini thumbnail. If no thumbnail can be made, the listener
                        // receives a null attachment.
                        Uri videoGalleryUri = new VideoSourceIntent(getAnLibActivity(), 0).getSource(data);

                        Bitmap previewBitmap = ThumbnailUtils.createVideoThumbnail(videoGalleryUri.getPath(),
                                MediaStore.Images.Thumbnails.MINI_KIND);

                        if (previewBitmap == null) {
                            getListener().onAttachmentReady(mSegmentId, null);
                        } else {
                            // The thumbnail is written to a new PNG file so the attachment can
                            // refer to it by a file Uri.
                            File thumbnailsFile = StorageHelper.getOutputMediaFile(MediaType.IMAGE_PNG, getAnLibActivity());
                            StorageHelper.compressAndSave(previewBitmap, thumbnailsFile.getPath());

                            getListener().onAttachmentReady(mSegmentId, new Attachment(videoGalleryUri, Uri.fromFile(thumbnailsFile), mAttachmentType));

                            // The bitmap is recycled only after it has been compressed and saved.
                            previewBitmap.recycle();
                        }
                    }
                    break;
            }
        }
    }


    /**
     * The crop dialog's events come back to onDialogEvent under DIALOG_CROP_PICTURE, where the
     * confirmed Uri becomes the attachment.
     */
    public void cropImage(Uri image) {
        AnLibDialogFragment cropDialog = DialogFactory.createDialog(
                CropDialogFragment.class,
                0,
                0,
                R.string.ok,
                R.string.cancel);
        CropDialogFragment.addArguments(cropDialog.getArguments(), image);
        cropDialog.setEventTargetFragment(getTag());
        cropDialog.showAllowingStateLoss(getChildFragmentManager(), DIALOG_CROP_PICTURE);
    }


    /**
     * Searches the parent fragments from the nearest outward, then falls back to the activity, and
     * returns null when none of them implements AttachmentListener. It is looked up on each use
     * rather than cached, so it follows the current fragment hierarchy.
     */
    private AttachmentListener getListener() {
        AttachmentListener listener = null;
        Fragment parent = getParentFragment();
        while (parent != null) {
            if (parent instanceof AttachmentListener) {
                listener = (AttachmentListener) parent;
                break;
            }
            parent = parent.getParentFragment();
        }

        if (listener == null) {
            listener = getActivity() instanceof AttachmentListener ? (AttachmentListener) getActivity() : null;
        }

        return listener;
    }

    public interface AttachmentListener {
        /**
         * attachment is null when a picked image is not valid or when a gallery video yields no
         * thumbnail.
         */
        void onAttachmentReady(long segmentId, Attachment attachment);
    }
}
