/*
 * Static hooks: initUri gives no starting URI, and initSegments leaves the given segment manager
 * unchanged.
 */
package com.beldenex.timemachine.audio;

import android.net.Uri;

import com.beldenex.timemachine.audio.segment.ISegmentManager;

public class DeveloperMode {
    private static final boolean isEnabled = false;

    public static Uri initUri() {
        return null;
    }

    public static void initSegments(ISegmentManager segmentManager) {
    }
}
