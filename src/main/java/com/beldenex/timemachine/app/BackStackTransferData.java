/*
 * Keeps one Intent per Activity class; offer hands the stored Intent back once and removes it, so
 * a second offer, or one with nothing put, returns null.
 */
package com.beldenex.timemachine.app;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class BackStackTransferData {
    private Map<Class<? extends Activity>, Intent> mData = new HashMap<>();

    public void put(Class<? extends Activity> clazz, Intent intent) {
        mData.put(clazz, intent);
    }

    public Intent offer(Class<? extends Activity> clazz) {
        Intent intent = mData.get(clazz);
        mData.remove(clazz);
        return intent;
    }

}
