/*
 * Drives a Stater through completions of an enum's actions. A listener logs each reported change
 * along with whether both actions are complete. The test then checks that a Bundle saved at that
 * point restores the completed set into a new Stater.
 */
package com.arellomobile.android.anlibsupport.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each change is reported; checkActions holds once all actions of the set are complete; the
 * state survives a save and restore.
 */
@RunWith(RobolectricTestRunner.class)
public class StaterTest {
	private enum Action { BIND, ENCODE }

	@Test
	public void changesChecksAndRestore() {
		final List<String> changes = new ArrayList<String>();
		Stater stater = new Stater(Action.class);
		stater.setOnStateChangeListener(new Stater.OnStateChangeListener() {
			@Override
			public void onStateChanged(Stater s, String id) {
				changes.add(id + " " + s.checkActions(EnumSet.of(Action.BIND, Action.ENCODE)));
			}
		});
		stater.actionComplete(Action.ENCODE);
		// Completing ENCODE a second time must report nothing, since the expected log below holds
		// a single ENCODE entry.
		stater.actionComplete(Action.ENCODE);
		stater.actionComplete(Action.BIND);
		assertEquals("[ENCODE false, BIND true]", changes.toString());

		Bundle state = new Bundle();
		stater.saveState(state);
		// Uncompleting after the save must leave the bundle as it was: the restored Stater below
		// still sees BIND complete.
		stater.actionUncomplete(Action.BIND);
		assertFalse(stater.checkActions(EnumSet.of(Action.BIND)));

		Stater restored = new Stater(Action.class);
		restored.restoreState(state);
		assertTrue(restored.checkActions(EnumSet.of(Action.BIND, Action.ENCODE)));
	}
}
