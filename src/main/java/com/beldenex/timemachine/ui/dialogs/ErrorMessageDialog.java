package com.beldenex.timemachine.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import ch.cyvitec.zeitmaschine.R;

/**
 * Shows an error message with a title and a details text, optionally
 * formatted as HTML.
 *
 */
public class ErrorMessageDialog extends DialogFragment implements View.OnClickListener {

	public static final String LOG_TAG = "Mup.PulseDialogFragment";

	public static final String titleResIdString = "titleResId";
	public static final String detailsTitleResIdString = "detailsTitleResId";
	public static final String formatDetailsString = "formatDetails";

	/**
	 * Creates new instance of ErrorMessageDialog.
	 *
	 * @param subtitleResId
	 *            string id for title of dialog window
	 * @param detailsTitleResId
	 *            string id of the text that will be displayed below the title
	 * @param formatText
	 *            if this is set to false does not format text, it will just
	 *            display it as a simple text
	 * @return the new dialog fragment
	 */
	public static ErrorMessageDialog newInstance(int subtitleResId,
			int detailsTitleResId, boolean formatText) {
		ErrorMessageDialog frag = new ErrorMessageDialog();
		Bundle args = new Bundle();

		args.putInt(titleResIdString, subtitleResId);
		args.putInt(detailsTitleResIdString, detailsTitleResId);
		args.putBoolean(formatDetailsString, formatText);

		frag.setArguments(args);
		return frag;
	}


	/**
	 * Returns null when the fragment is not attached to an activity.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		Dialog dialogLayout = null;

		if (activity != null) {
			dialogLayout = new Dialog(activity);
			dialogLayout.setContentView(R.layout.dialog_text_only);

			// Only the layout's own background is drawn.
			dialogLayout.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			// The close button gets its own listener that dismisses the dialog directly.
			dialogLayout.findViewById(R.id.button_close_dialog)
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});

			Bundle bundle = getArguments();
			// Without arguments the dialog is shown with the layout's default texts.
			if (bundle != null) 
				initText(
						bundle.getInt(titleResIdString),
						bundle.getInt(detailsTitleResIdString),
						bundle.getBoolean(formatDetailsString),
						dialogLayout
				);
		}
		return dialogLayout;
	}

	/**
	 * Handler for close button.
	 */
	public void onClick(View v) {
		dismiss();
	}

	/**
	 * Handler for the dialog being dismissed
	 */
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	/**
	 * Initializes title and subtitle text
	 *
	 * @param dialogTitleResId
	 *            string id for the subtitle text
	 * @param textDetailResId
	 *            string id for text of the detail layout
	 * @param formatDetails
	 *            if true will format detail title and detail text
	 * @param dialogLayout
	 */
	private void initText(int dialogTitleResId, int textDetailResId,
			boolean formatDetails, Dialog dialogLayout) {
		// Both texts get the same treatment: either both are parsed as HTML or both are shown
		// plain.
		if (formatDetails) {
			initTextDetails(R.id.text_dialog_title, dialogTitleResId,
					dialogLayout);
			initTextDetails(R.id.text_dialog_details, textDetailResId,
					dialogLayout);
		} else {
			initTextOnly(R.id.text_dialog_title, dialogTitleResId,
					dialogLayout);
			initTextOnly(R.id.text_dialog_details, textDetailResId,
					dialogLayout);
		}
	}

	/**
	 * Initializes text for text view.
	 *
	 * @param textViewId
	 *            id of text view that will display text
	 * @param stringResId
	 *            string id of text to display
	 * @param dialogLayout
	 */
	private void initTextOnly(int textViewId, int stringResId,
			Dialog dialogLayout) {
		// An id of 0 or below leaves the view's text unchanged, so pass 0 to omit a text.
		if (stringResId > 0) {
			TextView tv = (TextView) dialogLayout.findViewById(textViewId);
			tv.setText(stringResId);
		}
	}

	/**
	 * Initializes and formats text for text view.
	 *
	 * @param textViewId
	 *            id of text view that will display text
	 * @param stringResId
	 *            string id of text to display
	 * @param dialogLayout
	 */
	private void initTextDetails(int textViewId, int stringResId,
			Dialog dialogLayout) {
		if (stringResId > 0) {
			TextView tv = (TextView) dialogLayout.findViewById(textViewId);
			// The string resource holds HTML markup that Html.fromHtml turns into styled spans.
			String string = getActivity().getString(stringResId);
			Spanned htmlString = Html.fromHtml(string);
			tv.setText(htmlString);
		}
	}
}
