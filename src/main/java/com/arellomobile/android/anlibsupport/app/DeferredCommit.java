/*
 * Wraps a transaction as a Runnable so it can be queued and committed later. run uses
 * commitAllowingStateLoss, so it does not throw if state has already been saved when it runs.
 */
package com.arellomobile.android.anlibsupport.app;

import android.support.v4.app.FragmentTransaction;

/**
 * A fragment transaction held back until the activity can commit again.
 */
class DeferredCommit implements Runnable {
	private final FragmentTransaction mTransaction;

	DeferredCommit(FragmentTransaction transaction) {
		mTransaction = transaction;
	}

	@Override
	public void run() {
		mTransaction.commitAllowingStateLoss();
	}
}
