/*
 * Asks the user for a media name in an editable field prefilled with a default, then hands an
 * accepted name to the host activity through EditNameListener. On OK an empty field falls back to
 * the default. A name that StorageHelper reports as already existing for the media type goes to
 * ExistVideoNameDialog together with an alternative. onCorrectName checks the characters and
 * replaces a rejected name with the default plus a timestamp. The host must implement
 * EditNameListener, since each hand-off casts getActivity() to it.
 */
package com.beldenex.timemachine.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditVideoNameDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "EditVideoNameDialog";

    public static final String simpleNameString = "simpleName";

    private static final String KEY_TITLE_RES_ID = "TITLE_RES_ID";
    private static final String KEY_MESSAGE_RES_ID = "MESSAGE_RES_ID";
    public static final String KEY_MEDIA_TYPE = "EditVideoNameDialog.key_MEDIA_TYPE";

    private EditText mEditText = null;

    private MediaType mMediaType;

    private String mInitialName;
    private int mTitleId;
    private int mMessageId;

    public static EditVideoNameDialog newInstance(String defName, int titleResId, int messageId, MediaType mediaType) {
        EditVideoNameDialog frag = new EditVideoNameDialog();
        Bundle args = getBundle(defName, titleResId, messageId, mediaType);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Package-visible so other code in this package can build the same argument set; the media
     * type is stored as a Serializable.
     */
    @NonNull
    static Bundle getBundle(String defName, int titleResId, int messageId, MediaType mediaType) {
        Bundle args = new Bundle();
        args.putString(simpleNameString, defName);
        args.putInt(KEY_TITLE_RES_ID, titleResId);
        args.putInt(KEY_MESSAGE_RES_ID, messageId);
        args.putSerializable(KEY_MEDIA_TYPE, mediaType);
        return args;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            // The dialog cannot be built without its arguments, so a missing bundle fails here at
            // once.
            throw new IllegalArgumentException("add parameters");
        }

        mTitleId = bundle.getInt(KEY_TITLE_RES_ID);
        mMessageId = bundle.getInt(KEY_MESSAGE_RES_ID);
        mMediaType = (MediaType) bundle.getSerializable(KEY_MEDIA_TYPE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(org.ffmpeg.android.R.drawable.ic_launcher)
                .setTitle(mTitleId)
                .setMessage(getString(mMessageId))
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this);
        // The empty FrameLayout is set as the view before create, and the edit-text layout is
        // inflated into it afterwards; because a root is passed, inflate returns that frame, which
        // findViewById then searches.
        FrameLayout frameView = new FrameLayout(getActivity());
        builder.setView(frameView);
        AlertDialog alertDialog = builder.create();
        View inflateDialogView = alertDialog.getLayoutInflater().inflate(R.layout.dialog_edittext, frameView);
        mEditText = (EditText) inflateDialogView.findViewById(R.id.edit_text_dialog);
        mInitialName = bundle.getString(simpleNameString);
        mEditText.setText(mInitialName);
        // Puts the cursor after the prefilled text; defName must not be null, or length() throws.
        mEditText.setSelection(mInitialName.length());
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Dialog.BUTTON_POSITIVE == which) {
            String userFileName = mEditText.getText().toString();
            if (TextUtils.isEmpty(userFileName)) {
                userFileName = mInitialName;
                // When even the default name is taken, it is swapped for the name
                // StorageHelper.getSimpleName returns for it.
                if (StorageHelper.isFileExist(getActivity(), userFileName, mMediaType)) {
                    userFileName = StorageHelper.getSimpleName(getActivity(), userFileName, mMediaType);
                }
                mEditText.setText(userFileName);
            }
            // onCorrectName reads the EditText again, which an empty field has left holding the
            // fallback name.
            if (!StorageHelper.isFileExist(getActivity(), userFileName, mMediaType)) {
                onCorrectName();
                dismiss();
            } else {
                // Passes the alternative from getSimpleName as the new name and the typed name as
                // the old one; the choice between them is made in that dialog.
                ExistVideoNameDialog existNameDialog = ExistVideoNameDialog.newInstance(
                        StorageHelper.getSimpleName(getActivity(), userFileName, mMediaType), userFileName);
                existNameDialog.show(getActivity().getSupportFragmentManager(), "existDialog");
            }
        } else if (Dialog.BUTTON_NEGATIVE == which) {
            dismiss();
        }
    }

    public interface EditNameListener {
        void onNameEdited(String name);
    }

    public void onCorrectName() {
        String name = mEditText.getText().toString();
        if (isCorrect(name)) {
            ((EditNameListener) getActivity()).onNameEdited(name);
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // The fallback is the default name with the timestamp appended directly, so a default
            // of clip becomes clip followed by eight date digits, an underscore and six time
            // digits.
            String oldName = getArguments().getString(simpleNameString) + timeStamp;
            Toast.makeText(getActivity(), getActivity().getString(R.string.incorrectNameReplaced, oldName), Toast.LENGTH_SHORT).show();
            ((EditNameListener) getActivity()).onNameEdited(oldName);
        }
    }

    public boolean isCorrect(String name) {
        // Accepts only ASCII letters, digits, underscore, parentheses and spaces, so Trip (2)
        // passes while trip.mp4 fails on the dot.
        return !TextUtils.isEmpty(name) && (name.matches("[a-zA-Z0-9_() ]+"));
    }

}
