/*
 * Sets up the process when the app starts. It turns SysLog to debug mode, starts the recording
 * service and the encode/upload service, creates the ApiManager and transfer store that the app
 * shares through the getters, and runs a storage cleanup. A static flag records whether an
 * activity is visible. Only activityResumed and activityPaused change it, so it is accurate only
 * if activities call both.
 */
package com.beldenex.timemachine.app;

import android.content.Intent;

import com.arellomobile.android.anlibsupport.app.AnLibApplication;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.beldenex.timemachine.app.api.ApiManager;
import com.beldenex.timemachine.audio.StorageCleaner;
import com.beldenex.timemachine.audio.source.RecordService;

public class TimeMachineApplication extends AnLibApplication {

    /**
     * Flag shows that current Activity is visible
     */
    private static boolean activityVisible;

    private ApiManager mApiManager;
    private BackStackTransferData mTransferData;

    @Override
    public void onCreate() {
        super.onCreate();
        System.setProperty("sysLog.Mode", SysLog.DEBUG);
        System.setProperty("sysLog.ModeGlobal", SysLog.DEBUG);
        System.setProperty("sysLog.Level", SysLog.DEBUG);
        startService(new Intent(this, RecordService.class));

        // These objects are created only here, so getApiManager and getTransferData return null
        // until onCreate has run.
        mApiManager = new ApiManager(this);
        mTransferData = new BackStackTransferData();

        startService(new Intent(this, TimeMachineService.class));
        StorageCleaner.getInstance(this).clean(null, null);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        TimeMachineApplication.activityVisible = true;
    }

    public static void activityPaused() {
        TimeMachineApplication.activityVisible= false;
    }

    public ApiManager getApiManager() {
        return mApiManager;
    }

    public BackStackTransferData getTransferData() {
        return mTransferData;
    }

}
