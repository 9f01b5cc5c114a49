/*
 * Asks the user to confirm deleting a project and passes the confirmed action on to whichever
 * object listens for it. add() registers one instance on the activity under a fixed tag, or
 * returns the one already there. deleteProject keeps the action in saved state and shows a yes/no
 * dialog as a child fragment, with its events aimed back at this fragment's tag. On the positive
 * button, onDialogEvent hands the kept action to the nearest ancestor fragment implementing
 * DeleteProjectListener, or else to the activity.
 */
package com.beldenex.timemachine.ui.fragments;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.app.AnLibDialogFragment;
import com.arellomobile.android.anlibsupport.app.AnLibFragment;
import com.arellomobile.android.anlibsupport.app.DialogEvent;
import com.arellomobile.android.anlibsupport.app.DialogFactory;
import com.arellomobile.android.anlibsupport.inject.InjectSavedState;
import com.beldenex.timemachine.audio.OnDeleteProjectAction;

public class DeleteProjectFragment extends AnLibFragment implements AnLibDialogFragment.OnDialogEventListener
{
	/**
	 * Tag under which add() registers the fragment; deleteProject reads it back through getTag()
	 * to route dialog events here.
	 */
	private static final String FRAGMENT_DELETE_PROJECT = "fragmentDeleteProject";

	private static final String DIALOG_DELETE_PROJECT = "dialogDeleteProject";
	
	/**
	 * Kept in saved state, so the action is still there if the fragment is recreated while the
	 * dialog is showing.
	 */
	@InjectSavedState
	private OnDeleteProjectAction mAction;

	public interface DeleteProjectListener
	{
		void onDeleteProject(OnDeleteProjectAction projectAction);
	}

	public void deleteProject(OnDeleteProjectAction deleteAction)
	{
		mAction = deleteAction;
		final AnLibDialogFragment dialogFragment = DialogFactory.createDialog(AnLibDialogFragment.class, R.string.delete_audio_dialog_title, R.string.delete_audio_dialog_message, R.string.delete_project_yes, R.string.delete_project_no);
		dialogFragment.setEventTargetFragment(getTag());
		// Shown even after the host has saved its state, in which case the transaction may be lost
		// on restore.
		dialogFragment.showAllowingStateLoss(getChildFragmentManager(), DIALOG_DELETE_PROJECT);
	}

	@Override
	public void onDialogEvent(AnLibDialogFragment dialogFragment, DialogEvent dialogEvent)
	{
		if(TextUtils.equals(dialogFragment.getTag(), DIALOG_DELETE_PROJECT)){
			// Any other button does nothing, and mAction keeps its value until the next
			// deleteProject call.
			if(dialogEvent.getAction() == DialogInterface.BUTTON_POSITIVE){
				DeleteProjectListener listener = getListener();
				if(listener != null){
					listener.onDeleteProject(mAction);
				}
			}
		}
	}

	/**
	 * Walks up the parent fragments and returns the first listener found, falls back to the
	 * activity, and returns null if neither listens, in which case the confirmation is dropped.
	 */
	private DeleteProjectListener getListener()
	{
		DeleteProjectListener listener;
		Fragment parent = getParentFragment();
		while (parent != null)
		{
			if (parent instanceof DeleteProjectListener)
			{
				return (DeleteProjectListener) parent;
			}
			parent = parent.getParentFragment();
		}
        if (getActivity() instanceof DeleteProjectListener)
        {
            listener = (DeleteProjectListener) getActivity();
        }
        else
        {
            listener = null;
        }
		return listener;
	}

    public static DeleteProjectFragment add(AnLibActivity activity)
    {
        final DeleteProjectFragment deleteProjectFragment;
        if (!activity.hasFragment(FRAGMENT_DELETE_PROJECT))
        {
            deleteProjectFragment = new DeleteProjectFragment();
            activity.addFragment(FRAGMENT_DELETE_PROJECT, deleteProjectFragment);
            // Runs the add at once, so the fragment is attached and a later add() finds it through
            // hasFragment.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        else
        {
            // The cast assumes that the fragment under this tag is always one added by this
            // method.
            deleteProjectFragment = (DeleteProjectFragment) activity.findFragment(FRAGMENT_DELETE_PROJECT);
        }
        return deleteProjectFragment;
    }
}
