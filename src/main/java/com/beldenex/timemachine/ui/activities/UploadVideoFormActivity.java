/*
 * Collects the data for a video upload: five text fields and up to six images, each taken from the
 * gallery or the camera, and hands them back to the calling activity as an UploadVideoData. A
 * caller starts it through the static startActivityForResult and unpacks the answer with
 * getResult. A tapped image view leads to selectPicture. The picked image returns through
 * onActivityResult, where loadImage stores its path in the shared mUploadVideoData and shows it.
 * Every image result and text edit re-runs checkFields to enable or disable the OK button, and the
 * model survives recreation through onSaveInstanceState and onCreate.
 */
package com.beldenex.timemachine.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import com.bumptech.glide.Glide;
import com.beldenex.timemachine.app.Config;
import com.beldenex.timemachine.data.LoginData;
import com.beldenex.timemachine.data.UploadVideoData;
import com.beldenex.timemachine.ui.dialogs.ChooseUploadImageDialog;
import com.beldenex.timemachine.ui.dialogs.ExitDialog;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.File;
import java.io.IOException;

public class UploadVideoFormActivity extends FragmentActivity implements View.OnClickListener, ChooseUploadImageDialog.ChooseUploadImageListener, ExitDialog.OnExitListener, TextWatcher {

    /**
     * Extras key under which the caller's project group label reaches initForm.
     */
    public static final String PROJECT_NAME_STRING = "project_name_string";
    /**
     * Extras key under which the finished UploadVideoData is returned to the caller and read back
     * by getResult.
     */
    public static final String UPLOAD_VIDEO_DATA = "upload_video_data";
    /**
     * Folder under external storage that holds the camera output files; loadImage rebuilds the
     * same path to find them.
     */
    private final static String TEMP_FILE_DIR = "Zeitmaschine";
    private final static String TEMP_FILE_IMAGE = "IMG_";
    /**
     * Model shared by every method here: loadImage writes image paths into it, setUploadVideoData
     * writes the text fields, and checkFields reads it. It must be non-null before any text
     * listener fires.
     */
    private UploadVideoData mUploadVideoData;
    /**
     * Bundle key for the serialized model in saved instance state.
     */
    private String uploadVideoDataString = "UploadVideoData";

    /**
     * Gallery request codes run from 101 to 106, one per image slot. Each camera code is the
     * matching gallery code plus 100, which showPhotoCamera relies on.
     */
    public static final int REQUEST_CODE_BILD = 101;
    public static final int REQUEST_CODE_PORTRAIT = 102;
    public static final int REQUEST_CODE_TEASER = 103;
    public static final int REQUEST_CODE_BILD_1 = 104;
    public static final int REQUEST_CODE_BILD_2 = 105;
    public static final int REQUEST_CODE_BILD_3 = 106;
    public static final int REQUEST_CAMERA_CODE_BILD = 201;
    public static final int REQUEST_CAMERA_CODE_PORTRAIT = 202;
    public static final int REQUEST_CAMERA_CODE_TEASER = 203;
    public static final int REQUEST_CAMERA_CODE_BILD_1 = 204;
    public static final int REQUEST_CAMERA_CODE_BILD_2 = 205;
    public static final int REQUEST_CAMERA_CODE_BILD_3 = 206;



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled pick or capture leaves the slot and the OK
        // button unchanged.
        switch (resultCode) {
            case RESULT_OK:
                loadImage(requestCode, data);
                break;
        }
    }

    /**
     * Works in two passes. The first switch resolves the image file from the request code,
     * returning early when there is none. The second switch stores the path in the matching model
     * setter and shows it in the matching view, then re-checks the form. A code outside both lists
     * leaves file null, skips every setter, and only re-checks the form.
     */
    private void loadImage(int requestCode, Intent data) {
        File file = null;
        switch (requestCode) {
            case REQUEST_CODE_BILD:
            case REQUEST_CODE_PORTRAIT:
            case REQUEST_CODE_TEASER:
            case REQUEST_CODE_BILD_1:
            case REQUEST_CODE_BILD_2:
            case REQUEST_CODE_BILD_3:
                // Gallery picks get their file from the returned intent through StorageHelper; a
                // null result ends the method without touching the model.
                file = StorageHelper.getFileFromDataIntent(data, UploadVideoFormActivity.this, MediaType.IMAGE_JPG);
                if (file == null) {
                    return;
                }
                break;
            case REQUEST_CAMERA_CODE_BILD:
            case REQUEST_CAMERA_CODE_PORTRAIT:
            case REQUEST_CAMERA_CODE_TEASER:
            case REQUEST_CAMERA_CODE_BILD_1:
            case REQUEST_CAMERA_CODE_BILD_2:
            case REQUEST_CAMERA_CODE_BILD_3:
                // Camera results carry no file in the intent, so the path is rebuilt from the
                // request code exactly as showPhotoCamera built it. For example, code 203 gives
                // IMG_203.jpg inside the temp folder.
                File path = new File(Environment.getExternalStorageDirectory(), UploadVideoFormActivity.TEMP_FILE_DIR);
                file = new File(path, UploadVideoFormActivity.TEMP_FILE_IMAGE + (requestCode) + ".jpg");
                if (!file.exists()) {
                    return;
                }
                break;
        }
        switch (requestCode) {
            case REQUEST_CODE_BILD:
            case REQUEST_CAMERA_CODE_BILD:
                mUploadVideoData.setBildImagePath(file.getPath());
                updateImage(file, R.id.image_bild);
                break;
            case REQUEST_CODE_PORTRAIT:
            case REQUEST_CAMERA_CODE_PORTRAIT:
                mUploadVideoData.setPortraitImagePath(file.getPath());
                updateImage(file, R.id.image_portrait);
                break;
            case REQUEST_CODE_TEASER:
            case REQUEST_CAMERA_CODE_TEASER:
                mUploadVideoData.setTeaserImagePath(file.getPath());
                updateImage(file, R.id.image_teaser);
                break;
            case REQUEST_CODE_BILD_1:
            case REQUEST_CAMERA_CODE_BILD_1:
                mUploadVideoData.setBildImagePath1(file.getPath());
                updateImage(file, R.id.image_bild_1);
                break;
            case REQUEST_CODE_BILD_2:
            case REQUEST_CAMERA_CODE_BILD_2:
                mUploadVideoData.setBildImagePath2(file.getPath());
                updateImage(file, R.id.image_bild_2);
                break;
            case REQUEST_CODE_BILD_3:
            case REQUEST_CAMERA_CODE_BILD_3:
                mUploadVideoData.setBildImagePath3(file.getPath());
                updateImage(file, R.id.image_bild_3);
                break;
        }
        // Picking an image may complete the three required slots, so the OK button state is
        // refreshed here.
        findViewById(R.id.button_ok).setEnabled(checkFields());
    }

    /**
     * Skips null paths, so an unset slot keeps whatever its view shows from the layout.
     */
    private void updateImageFromFileString(String path, int resource) {
        if (path != null) {
            File file = new File(path);
            updateImage(file, resource);
        }
    }

    private void updateImage(File file, int resource) {
        ImageView image = (ImageView) findViewById(resource);
        if (image != null) {
            // Glide loads the file asynchronously into the view. A missing view is skipped rather
            // than failing.
            Glide.with(this).load(file).into(image);
        }
    }


    /**
     * The order matters. initStuff creates the model before initEditTexts attaches the text
     * watcher, because fillFields calls setText, which fires afterTextChanged and reads the model
     * in checkFields. fillFields must also come after initStuff so that a restored model replaces
     * the fresh one and is not overwritten by it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_video_form_layout);

        initButtons();
        initStuff();
        initForm();
        initEditTexts();
        fillFields(savedInstanceState);

        findViewById(R.id.button_ok).setEnabled(checkFields());
    }

    /**
     * On recreation, replaces the model with the serialized copy and pushes its values into the
     * text fields and image views. On first launch it does nothing.
     */
    private void fillFields(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mUploadVideoData = (UploadVideoData) savedInstanceState.getSerializable(uploadVideoDataString);
            getUploadVideoData();
        }
    }

    private void initStuff() {
        mUploadVideoData = new UploadVideoData();
    }

    private void initButtons() {
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.image_bild).setOnClickListener(this);
        findViewById(R.id.image_portrait).setOnClickListener(this);
        findViewById(R.id.image_teaser).setOnClickListener(this);
        findViewById(R.id.image_bild_1).setOnClickListener(this);
        findViewById(R.id.image_bild_2).setOnClickListener(this);
        findViewById(R.id.image_bild_3).setOnClickListener(this);
    }

    /**
     * Shows the project group label passed in by the static startActivityForResult; without extras
     * the text view keeps its layout text.
     */
    private void initForm() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            TextView projectNameText = (TextView) findViewById(R.id.text_project_name);
            if (projectNameText != null) {
                projectNameText.setText(data.getString(PROJECT_NAME_STRING));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_bild:
                selectPicture(REQUEST_CODE_BILD);
                break;
            case R.id.image_portrait:
                selectPicture(REQUEST_CODE_PORTRAIT);
                break;
            case R.id.image_teaser:
                selectPicture(REQUEST_CODE_TEASER);
                break;
            case R.id.image_bild_1:
                selectPicture(REQUEST_CODE_BILD_1);
                break;
            case R.id.image_bild_2:
                selectPicture(REQUEST_CODE_BILD_2);
                break;
            case R.id.image_bild_3:
                selectPicture(REQUEST_CODE_BILD_3);
                break;
            case R.id.button_ok:
                confirmForm();
                break;
        }
    }

    /**
     * The school version skips the chooser and always opens the gallery. Otherwise the dialog is
     * given the request code and later calls back showPhotoCamera or showImageGallery, which this
     * activity implements as the dialog's listener.
     */
    private void selectPicture(int requestCode) {
        if (Config.isSchoolVersion()) {
            showImageGallery(requestCode);
        } else {
            ChooseUploadImageDialog dialog = ChooseUploadImageDialog.newInstance(R.string.image_loading_message, R.array.load_image_providers, requestCode);
            dialog.show(getSupportFragmentManager(), getString(R.string.choose_upload_image));
        }
    }

    /**
     * Validates again on tap, showing a toast when something is missing. Only a complete form
     * copies the text fields into the model and closes the activity.
     */
    private void confirmForm() {
        if (checkFields()) {
            UploadVideoData uploadVideoData = setUploadVideoData();
            finishActivity(uploadVideoData);
        } else {
            Toast.makeText(this, getString(R.string.some_fields_are_unresolved), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns RESULT_OK with the model serialized under UPLOAD_VIDEO_DATA, then finishes.
     */
    private void finishActivity(UploadVideoData uploadVideoData) {
        Intent intent = new Intent();

        Bundle extra = new Bundle();
        extra.putSerializable(UPLOAD_VIDEO_DATA, uploadVideoData);
        intent.putExtras(extra);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns null when there is no intent, no extras, or no model under the key; otherwise it
     * returns the deserialized UploadVideoData.
     */
    public static UploadVideoData getResult(Intent data) {
        if ((data == null) || (data.getExtras() == null) || (data.getSerializableExtra(UPLOAD_VIDEO_DATA) == null)) {
            return null;
        } else {
            return (UploadVideoData) data.getSerializableExtra(UPLOAD_VIDEO_DATA);
        }
    }

    /**
     * Text fields are copied into the model only here, at confirmation. Image paths were already
     * stored by loadImage.
     */
    private UploadVideoData setUploadVideoData() {
        String title = getTextValue(R.id.edit_text_title);
        String name = getTextValue(R.id.edit_text_name);
        String vorname = getTextValue(R.id.edit_text_vorname);
        String nameOfProject = getTextValue(R.id.edit_text_nameproj);
        String year = getTextValue(R.id.edit_text_year);

        mUploadVideoData.setTextFields(title, name, vorname, nameOfProject, year);
        return mUploadVideoData;
    }

    /**
     * Copies model values into the views; the name describes the model as the source, not the
     * destination. Null text values are skipped by setEditText, so those fields keep their current
     * text.
     */
    private void getUploadVideoData() {
        setEditText(R.id.edit_text_name, mUploadVideoData.getName());
        setEditText(R.id.edit_text_title, mUploadVideoData.getTitle());
        setEditText(R.id.edit_text_vorname, mUploadVideoData.getVorname());
        setEditText(R.id.edit_text_nameproj, mUploadVideoData.getNameOfProject());
        setEditText(R.id.edit_text_year, mUploadVideoData.getYear());

        updateImageFromFileString(mUploadVideoData.getBildImagePath(), R.id.image_bild);
        updateImageFromFileString(mUploadVideoData.getPortraitImagePath(), R.id.image_portrait);
        updateImageFromFileString(mUploadVideoData.getTeaserImagePath(), R.id.image_teaser);
        updateImageFromFileString(mUploadVideoData.getBildImagePath1(), R.id.image_bild_1);
        updateImageFromFileString(mUploadVideoData.getBildImagePath2(), R.id.image_bild_2);
        updateImageFromFileString(mUploadVideoData.getBildImagePath3(), R.id.image_bild_3);
    }

    private void initEditTexts() {
        initEditText(R.id.edit_text_name);
        initEditText(R.id.edit_text_title);
        initEditText(R.id.edit_text_vorname);
        initEditText(R.id.edit_text_nameproj);
        initEditText(R.id.edit_text_year);
    }

    private void initEditText(int editTextId) {
        EditText editText = (EditText) findViewById(editTextId);
        if (editText != null) {
            editText.addTextChangedListener(this);
        }
    }

    /**
     * A null value leaves the field's existing text in place instead of clearing it.
     */
    private void setEditText(int editTextId, String value) {
        if (value != null) {
            EditText editText = (EditText) findViewById(editTextId);
            if (editText != null) {
                editText.setText(value);
            }
        }
    }


    /**
     * Only the first three image slots are required; the slots ending in 1 to 3 are optional.
     * Conditions short-circuit left to right, so a missing image stops the check before any text
     * is read.
     */
    private boolean checkFields() {
        return checkFile(mUploadVideoData.getBildImagePath()) &&
                checkFile(mUploadVideoData.getPortraitImagePath()) &&
                checkFile(mUploadVideoData.getTeaserImagePath()) &&
                checkText(R.id.edit_text_name) &&
                checkText(R.id.edit_text_title) &&
                checkText(R.id.edit_text_vorname) &&
                checkText(R.id.edit_text_nameproj) &&
                checkYear(R.id.edit_text_year);
    }

    /**
     * A path counts only if the file still exists on disk, so a deleted camera file makes its slot
     * invalid again.
     */
    private boolean checkFile(String path) {
        if (path == null) {
            return false;
        } else {
            File file = new File(path);
            return file.exists();
        }
    }

    private boolean checkText(int editTextId) {
        EditText textEdit = (EditText) findViewById(editTextId);
        String text;
        if (textEdit.getText() == null) {
            text = null;
        } else {
            text = textEdit.getText().toString();
        }
        // Accepts text of 1 to 255 characters. For example, an empty field gives false and "Test"
        // gives true.
        return (text != null) && (text.length() <= 255) && (text.length() > 0);
    }

    private String getTextValue(int editTextId) {
        EditText textEdit = (EditText) findViewById(editTextId);
        // A null editable becomes an empty string, so callers never receive null.
        return (textEdit.getText() == null) ? "" : textEdit.getText().toString();
    }

    private boolean checkYear(int editTextId) {
        String text = getTextValue(editTextId);
        // Requires a non-empty year of at least 1900. For example, "1899" gives false and "1900"
        // gives true.
        return (text != null) && !text.equals("") && Integer.parseInt(text) >= 1900;
    }

    @Override
    public void showPhotoCamera(int requestCode) {
        // Turns the gallery code for the slot into its camera code. For example, 103 for the
        // teaser becomes 203, which loadImage maps back to the teaser slot.
        requestCode += 100;
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Creates the temp folder and an empty target file, then passes its URI as
            // EXTRA_OUTPUT so the camera writes the photo there. An IOException is only printed,
            // and no camera is started in that case.
            File path = new File(Environment.getExternalStorageDirectory(), TEMP_FILE_DIR);
            path.mkdirs();
            File tempFile = new File(path, TEMP_FILE_IMAGE + requestCode + ".jpg");
            //create the file to write to
            tempFile.createNewFile();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            startActivityForResult(cameraIntent, requestCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showImageGallery(int requestCode) {
        // Opens any openable image content. The pick returns under the gallery request code, which
        // loadImage resolves through the returned intent.
        Intent photoIntent = new Intent().setAction(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(photoIntent, requestCode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Refreshes the views from the model, then stores the model under uploadVideoDataString
        // for fillFields to restore.
        getUploadVideoData();
        outState.putSerializable(uploadVideoDataString, mUploadVideoData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; it asks through an exit dialog first.
        ExitDialog exitDialog = ExitDialog.newInstance(R.string.exit_dialog_title, R.string.exit_dialog_message);
        exitDialog.show(getSupportFragmentManager(), "exit_dialog");
    }

    /**
     * Called by the exit dialog once the user confirms, and runs the default back behaviour that
     * onBackPressed above replaces.
     */
    @Override
    public void exit() {
        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Any edit in the five registered fields refreshes the OK button state.
     */
    @Override
    public void afterTextChanged(Editable s) {
        findViewById(R.id.button_ok).setEnabled(checkFields());
    }

    /**
     * Entry point for callers: starts this activity with the project group label from loginData,
     * and the caller later reads the answer with getResult.
     */
    public static void startActivityForResult(Activity activity, int requestCode, LoginData loginData) {
        Intent intent = new Intent(activity, UploadVideoFormActivity.class);
        Bundle data = new Bundle();
        data.putString(UploadVideoFormActivity.PROJECT_NAME_STRING, loginData.getProjectGroupLabel());
        intent.putExtras(data);
        activity.startActivityForResult(intent, requestCode);
    }
}
