/*
 * Endpoint constants; login and upload share BASE_URL, and TIME_OUT already begins with the query
 * separator.
 */
package com.beldenex.timemachine.data;

public interface Urls {
    String BASE_URL = "https://www.videoportal.example/api";
    String LOGIN_URL = BASE_URL;
    String UPLOAD_URL = BASE_URL;
    String QUESTION = "?";
    String TIME_OUT = "?requestTimeout=500";
}
