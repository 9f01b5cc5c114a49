/*
 * Stand-in for com.google.android.exoplayer.util.Util of ExoPlayer 1 (no longer served by a
 * registry): only the member the app calls, written from its caller.
 */
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {

    private Util() {
    }

    /**
     * A user agent naming the app, its version and the Android release, e.g.
     * "ExoPlayerDemo/1.0 (Linux;Android 15) ExoPlayerLib/1".
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") ExoPlayerLib/1";
    }
}
