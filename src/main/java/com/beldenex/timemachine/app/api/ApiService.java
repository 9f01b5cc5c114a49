/*
 * Declares the two Retrofit endpoints: login posts a multipart form and answers through a
 * callback, while uploadContent posts one synchronously with CFID and CFTOKEN as query parameters.
 */
package com.beldenex.timemachine.app.api;

import com.beldenex.timemachine.data.LoginResponse;
import com.beldenex.timemachine.data.UploadDataResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;

public interface ApiService {

    @POST("/app-ws.cfm")
    void login(@Body MultipartTypedOutput parameters, Callback<LoginResponse> callback);

    @POST("/app-ws.cfm/")
    UploadDataResponse uploadContent(@Query("CFID") String CFID, @Query("CFTOKEN") String CFTOKEN, @Body MultipartTypedOutput parameters);

}
