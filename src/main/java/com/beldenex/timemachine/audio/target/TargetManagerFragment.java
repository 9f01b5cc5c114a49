/*
 * Retained fragment that holds the ITargetManager, so the manager outlives activity recreation.
 * The manager is created in onCreate and dropped in onDestroy, and getTargetManager returns null
 * outside that span.
 */
package com.beldenex.timemachine.audio.target;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class TargetManagerFragment extends Fragment {

	private ITargetManager mTargetManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the fragment is retained, onCreate runs once across configuration changes, so
		// the same manager is kept.
		setRetainInstance(true);
		mTargetManager = TargetManager.getInstance(getActivity());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mTargetManager = null;
	}
	
	public ITargetManager getTargetManager() {
		return mTargetManager;
	}
}
