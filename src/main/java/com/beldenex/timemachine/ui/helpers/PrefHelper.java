/*
 * Reads and writes app settings through one private SharedPreferences file, with a private lookup
 * for the preferences and for an editor. The two path getters return an empty string when no path
 * is stored, and isFirstLaunch is a one-time flag.
 */
package com.beldenex.timemachine.ui.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class PrefHelper {
    private final static String TIMEMACHINE_PREF_KEY = "timeMachinePrefKey";
    private static final String PREF_FIRST_LAUNCH = "prefFirstLaunch";
    private final static String WAVEFORM = "waveform";

    private final static String RECENT_LOGIN = "recent_login";
    private final static String AUDIO_PATH = "audio_path";
    private final static String VIDEO_PATH = "video_path";
    private final static String PREF_CUTTED_FILE = "prefCuttedFile";
    private static final String VIDEO_COUNT = "videoCount";

    private static final Gson GSON = new Gson();

    private static SharedPreferences getPref(Context context) {
       return context.getSharedPreferences(TIMEMACHINE_PREF_KEY, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPref(context).edit();
    }

    /**
     * Returns an empty string, not null, when no path has been saved.
     */
    public static String getCurrentAudioPath(Context context){
        return getPref(context).getString(AUDIO_PATH, "");
    }

    public static String getCurrentVideoPath(Context context){
        return getPref(context).getString(VIDEO_PATH, "");
    }


    /**
     * Returns true only if false has never been stored. The flag is cleared on every call, so a
     * second call returns false even within the same run.
     */
    public static boolean isFirstLaunch(Context context) {
        boolean result = getPref(context).getBoolean(PREF_FIRST_LAUNCH, true);
        // commit writes synchronously, so the cleared flag is stored before this method returns.
        getEditor(context).putBoolean(PREF_FIRST_LAUNCH, false).commit();
        return result;
    }
}
