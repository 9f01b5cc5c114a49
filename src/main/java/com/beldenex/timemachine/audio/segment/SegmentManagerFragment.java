/*
 * Retained fragment that holds the segment manager across configuration changes and saves its
 * state into the fragment's bundle.
 */
package com.beldenex.timemachine.audio.segment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class SegmentManagerFragment extends Fragment {
    private ISegmentManager mSegmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        // With a null bundle, the manager gets no saved state to restore from.
        mSegmentManager = AudioSegmentManager.getInstance(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mSegmentManager.saveState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, getSegmentManager returns null, just as it does before onCreate.
        mSegmentManager = null;
    }

    public ISegmentManager getSegmentManager() {
        return mSegmentManager;
    }
}
