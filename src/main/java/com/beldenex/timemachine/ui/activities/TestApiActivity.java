/*
 * Manual test screen for ApiManager with two buttons. Login uses placeholder credentials and a
 * Retrofit callback that shows a toast and, on success, enables the upload button. Upload builds
 * an UploadVideoData from fixed device paths and sample texts, sends it, and only logs the
 * returned response.
 */
package com.beldenex.timemachine.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.arellomobile.android.anlibsupport.inject.InjectView;
import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.beldenex.timemachine.app.api.ApiManager;
import com.beldenex.timemachine.data.LoginData;
import com.beldenex.timemachine.data.UploadDataResponse;
import com.beldenex.timemachine.data.UploadVideoData;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TestApiActivity extends AnLibActivity {

    private static final String TAG = "TestApiActivity";

    @InjectView(R.id.activity_test_api_button_login)
    private Button mLoginButton;

    @InjectView(R.id.activity_test_api_button_upload_video)
    private Button mUploadButton;

    private ApiManager mApiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_api);

        // Created once and shared by both click handlers.
        mApiManager = new ApiManager(this);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // login reports through the callback instead of returning a value. Success is the
                // only place in this code that enables mUploadButton.
                mApiManager.login("YOUR_USERNAME", "YOUR_PASSWORD", new retrofit.Callback<LoginData>() {
                            @Override
                            public void success(LoginData s, Response response) {
                                Toast.makeText(TestApiActivity.this, "Success Login", Toast.LENGTH_LONG).show();
                                mUploadButton.setEnabled(true);
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                // Failure only shows the error's localized message and leaves the
                                // upload button as it was.
                                Toast.makeText(TestApiActivity.this, "Error Login: " + retrofitError.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
        });

        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every image slot gets the same fixed path, and the video gets another fixed path
                // on the device.
                final UploadVideoData uploadVideoData = new UploadVideoData();
                String path = "/storage/emulated/0/DCIM/ice_maze.jpg";
                uploadVideoData.setBildImagePath(path);
                String videoPath = "/storage/emulated/0/Movies/Z-moviemaker/AUD_20151001_110052.mp4";

                uploadVideoData.setVideoPath(videoPath);
                uploadVideoData.setTeaserImagePath(path);
                uploadVideoData.setPortraitImagePath(path);
                uploadVideoData.setBildImagePath1(path);
                uploadVideoData.setBildImagePath2(path);
                uploadVideoData.setBildImagePath3(path);
                uploadVideoData.setTextFields("Title", "Sample", "Sample", "Project", "2010");
                uploadVideoData.setVideoDuration(-1);

                // uploadVideoData goes over the network, so it runs on a thread of its own, and its
                // response is only logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike login, this call returns the response itself rather than using a
                        // callback.
                        UploadDataResponse responseData = mApiManager.uploadVideoData(uploadVideoData);
                        SysLog.d(TAG, "run() called with " + responseData.toString());
                    }
                }).start();
            }
        });
    }
}
