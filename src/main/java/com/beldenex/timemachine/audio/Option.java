package com.beldenex.timemachine.audio;

import ch.cyvitec.zeitmaschine.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Options that each pair a string resource id with a numeric id, 0 to 5 in declaration order.
 */
public enum Option {
    CREATE_AUDIO(R.string.start_new_project_create_new_audio, 0),
    SELECT_AUDIO(R.string.start_new_project_select_existing_audio, 1),
    UPLOAD_VIDEO(R.string.upload_existed_video, 2),
    BY_PRO(R.string.buy_pro, 3),
    SELECT_AUDIO_FROM_SD(R.string.source_audio, 4),
    RECORD_WAW(R.string.source_record, 5);

    private final int mResId;
    private final int mId;
    Option(int resId, int id) {
        mResId = resId;
        mId = id;
    }

    /**
     * Collects the given options into a new mutable ArrayList, keeping their order and any
     * duplicates; with no arguments the list is empty.
     */
    public static ArrayList<Option> of(Option... options) {
        ArrayList<Option> list = new ArrayList<Option>();
        Collections.addAll(list, options);
        return list;
    }

    public int getResId() {
        return mResId;
    }

    public int getId() {
        return mId;
    }
}
