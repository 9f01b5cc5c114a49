/*
 * Holds the result of a login request, filled either from an org.json object through build or by
 * Gson through the SerializedName keys, which are the same JSON names build reads. Only the first
 * entry of the reply's auth array is used. Callers read the fields through plain getters, and
 * getProjectGroupStateBoolean turns the group state text into a flag.
 */
package com.beldenex.timemachine.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginData implements Serializable {

    private final static String TAG = "LoginData";

    private static final long serialVersionUID = 1701029718706187910L;

    /**
     * These constants are both the Gson names and the keys build reads, so renaming one changes
     * both paths at once.
     */
    private final static String AUTHENTICATED = "AUTHENTIFICATD";
    private final static String PROJECT_GROUP_ID = "PROJECTGROUPID";
    private final static String PROJECT_GROUP_LABEL = "PROJECTGROUPLABEL";
    private final static String PASSED_USERNAME = "PASSEDUSERNAME";
    private final static String PASSED_PASSWORD = "PASSEDPASSWORD";
    private final static String RETURN_MESSAGE = "RETURNMESSAGE";
    private final static String RETURN_MESSAGE_LANG = "RETURNMESSAGELANG";
    private final static String LOGIN_SESSION = "LOGINSESSION";
    private final static String PROJECT_GROUP_STATE = "PROJECTGROUPSTATE";
    private static final String PROJECT_GROUP_STATE_ACTIVE = "active";

    public final static String KEY_CACHE = "LoginData" + ".key_cache_";

    @SerializedName(AUTHENTICATED)
    private boolean mAuthenticated;
    @SerializedName(PROJECT_GROUP_ID)
    private String mProjectGroupId;
    @SerializedName(PROJECT_GROUP_LABEL)
    private String mProjectGroupLabel;
    @SerializedName(PASSED_USERNAME)
    private String mPassedUserName;
    @SerializedName(PASSED_PASSWORD)
    private String mPassedUserPassword;
    @SerializedName(RETURN_MESSAGE)
    private String mReturnMessage;
    @SerializedName(RETURN_MESSAGE_LANG)
    private String mReturnMessageLang;
    @SerializedName(LOGIN_SESSION)
    private String mLoginSession;
    @SerializedName(PROJECT_GROUP_STATE)
    private String mProjectGroupState;


    /**
     * When obj has no auth array, the returned object keeps Java defaults: false for the flag and
     * null for every string.
     */
    public static LoginData build(JSONObject obj) {
        LoginData data = new LoginData();
        JSONArray array = obj.optJSONArray("auth");
        if (array != null) {
            // Only index 0 is read; any further entries in the array are ignored.
            JSONObject auth = array.optJSONObject(0);
            data.mAuthenticated = auth.optBoolean(AUTHENTICATED);
            // optString falls back to an empty string when a key is missing, and optBoolean to
            // false, so a parsed entry leaves none of these fields null.
            data.mProjectGroupId = auth.optString(PROJECT_GROUP_ID);
            data.mProjectGroupLabel = auth.optString(PROJECT_GROUP_LABEL);
            data.mPassedUserName = auth.optString(PASSED_USERNAME);
            data.mPassedUserPassword = auth.optString(PASSED_PASSWORD);
            data.mReturnMessage = auth.optString(RETURN_MESSAGE);
            data.mReturnMessageLang = auth.optString(RETURN_MESSAGE_LANG);
            data.mLoginSession = auth.optString(LOGIN_SESSION);
            data.mProjectGroupState = auth.optString(PROJECT_GROUP_STATE);
        }
        return data;
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }

    public String getProjectGroupLabel() {
        return mProjectGroupLabel;
    }

    public String getProjectGroupId() {
        return mProjectGroupId;
    }

    public String getPassedUsername() {
        return mPassedUserName;
    }

    public String getPassedPassword() {
        return mPassedUserPassword;
    }

    public String getReturnMessage() {
        return mReturnMessage;
    }

    public String getReturnMessageLang() {
        return mReturnMessageLang;
    }

    public String getLoginSession() {
        return mLoginSession;
    }

    public String getProjectGroupState() {
        return mProjectGroupState;
    }

    /**
     * Compares against "active" with case-sensitive equals, so "Active" yields false.
     */
    public boolean getProjectGroupStateBoolean() {
        return mProjectGroupState.equals(PROJECT_GROUP_STATE_ACTIVE);
    }
}
