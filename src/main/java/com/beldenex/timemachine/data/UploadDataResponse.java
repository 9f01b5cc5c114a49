/*
 * Wraps the Gson-read uploadState list and reduces it to a success flag and an error message.
 */
package com.beldenex.timemachine.data;

import java.util.List;

public class UploadDataResponse {

    public static final String DEFAULT_SERVER_ERROR_MESSAGE = "Unknown server error";

    private List<UploadData> uploadState;

    public List<UploadData> getUploadState() {
        return uploadState;
    }

    /**
     * A null or empty list counts as failure.
     */
    public boolean isSuccess() {
        return uploadState != null && uploadState.size() > 0 && uploadState.get(0).isSuccess();
    }

    /**
     * The first entry's message can itself be null.
     */
    public String getErrorMessage(){
        return uploadState == null ? DEFAULT_SERVER_ERROR_MESSAGE
                : uploadState.size() > 0 ? uploadState.get(0).getErrorMessage() : DEFAULT_SERVER_ERROR_MESSAGE ;
    }
}
