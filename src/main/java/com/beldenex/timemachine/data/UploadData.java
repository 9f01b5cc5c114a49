/*
 * Maps one entry of an upload reply, which Gson fills by matching each SerializedName key to a
 * field; the constants double as those keys. Callers can read only the success flag and the error
 * message, since the other fields have no accessor here. UploadDataResponse holds a list of these
 * and reads only its first element.
 */
package com.beldenex.timemachine.data;

import com.google.gson.annotations.SerializedName;

public class UploadData {

    private static final String SUCCESS = "SUCCESS";
    private static final String DATASETID = "DATASETID";
    private static final String PROJID = "PROJID";
    private static final String PROJNAME = "PROJNAME";
    private static final String SESSIONTOKEN = "SESSIONTOKEN";
    private static final String TITLE = "TITLE";
    private static final String VORNAME = "VORNAME";
    private static final String NAME = "NAME";
    private static final String JAHRGANG = "JAHRGANG";
    private static final String LAUFZEIT = "LAUFZEIT";
    private static final String LANG = "LANG";
    private static final String BILD = "BILD";
    private static final String TEASER = "TEASER";
    private static final String PORTRAIT = "PORTRAIT";
    private static final String MOREIMAGE1 = "MOREIMAGE1";
    private static final String MOREIMAGE2 = "MOREIMAGE2";
    private static final String MOREIMAGE3 = "MOREIMAGE3";
    private static final String VIDEO = "VIDEO";
    private static final String ERRORMESSAGE = "ERRORMESSAGE";

    /**
     * Gson builds this class through its implicit no-argument constructor, so the false
     * initializer stays when the reply has no SUCCESS key and a missing key reads as failure.
     */
    @SerializedName(SUCCESS)
    private boolean mSuccess = false;
    @SerializedName(DATASETID)
    private String mDateSetId;
    @SerializedName(PROJID)
    private String mProjId;
    @SerializedName(PROJNAME)
    private String mProjName;
    @SerializedName(SESSIONTOKEN)
    private String mSessionToken;
    @SerializedName(TITLE)
    private String mTitle;
    @SerializedName(VORNAME)
    private String mVorname;
    @SerializedName(NAME)
    private String mName;
    /**
     * mYear and mDuration are bound to JAHRGANG and LAUFZEIT; their Java names differ from the
     * keys, so match them by the annotation.
     */
    @SerializedName(JAHRGANG)
    private String mYear;
    @SerializedName(LAUFZEIT)
    private String mDuration;
    @SerializedName(LANG)
    private String mLang;
    @SerializedName(BILD)
    private String mBild;
    @SerializedName(TEASER)
    private String mTeaser;
    @SerializedName(PORTRAIT)
    private String mPortrait;
    @SerializedName(MOREIMAGE1)
    private String mMoreImage1;
    @SerializedName(MOREIMAGE2)
    private String mMoreImage2;
    @SerializedName(MOREIMAGE3)
    private String mMoreImage3;
    @SerializedName(VIDEO)
    private String mVideo;
    @SerializedName(ERRORMESSAGE)
    private String mErrorMessage;

    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * Returns null when the reply carried no ERRORMESSAGE key.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
