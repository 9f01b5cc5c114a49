/*
 * Holds fixed settings behind static getters: the school-version flag is off, and the two
 * durations are 11 * 1000 and 3000.
 */
package com.beldenex.timemachine.app;

public class Config {

    private final static boolean PARAM_SCHOOL_VERSION = false;
    private final static long MAX_MARKET_FREE_DURATION = 11 * 1000;
    private final static long OVERLAY_DURATION = 3000;

    public static boolean isSchoolVersion() {
        return PARAM_SCHOOL_VERSION;
    }

    public static long getMaxMarketFreeDuration() {
        return MAX_MARKET_FREE_DURATION;
    }

    public static long getOverlayDuration() {
        return OVERLAY_DURATION;
    }
}
