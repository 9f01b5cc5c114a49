/*
 * Holds a fragment manager and a DialogFactory together. Both are given at construction and never
 * changed.
 */
package com.arellomobile.android.anlibsupport.app;

import android.support.v4.app.FragmentManager;

/**
 * Pairs a fragment manager with the application's DialogFactory.
 */
public class DialogShower {
	private final FragmentManager mManager;
	private final DialogFactory mFactory;

	public DialogShower(FragmentManager manager, DialogFactory factory) {
		mManager = manager;
		mFactory = factory;
	}
}
