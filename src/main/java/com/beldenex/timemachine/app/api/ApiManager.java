/*
 * Talks to the web service with Retrofit multipart requests. login sends the credentials with a
 * language of en or de. On success it stores the first returned LoginData in private preferences
 * as Base64 of its Java serialization; a failed request or empty answer clears that cache.
 * uploadVideoData then reads the cached login and builds the upload form from an UploadVideoData
 * plus copies of its files. It splits the session string into CFID and CFTOKEN query values. login
 * reports through a callback, while the upload blocks until the response arrives, so Android
 * requires it to run off the main thread.
 */
package com.beldenex.timemachine.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.beldenex.timemachine.data.LoginData;
import com.beldenex.timemachine.data.LoginResponse;
import com.beldenex.timemachine.data.UploadDataResponse;
import com.beldenex.timemachine.data.UploadVideoData;
import com.beldenex.timemachine.data.Urls;
import com.beldenex.timemachine.exoplayer.VideoLengthComputator;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;


import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class ApiManager {

    private final static String TAG = "ApiManager";

    public static final String KEY_LOGIN_DATA = "ApiManager.key_LOGIN_DATA";

    private SharedPreferences mSharedPreferences;

    public static String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    public static String MIME_TYPE_VIDEO_MP_4 = "video/mp4";

    private Context mContext;

    public static class LoginRequestField {
        public static String Username = "username";
        public static String Password = "password";
        public static String Method = "method";
        public static String Langx = "langx";
        public static String Returnformat = "returnformat";
        public static String Callback = "callback";
    }

    /**
     * Part names of the upload form; the file parts among them are added only when the matching
     * path points to an existing file.
     */
    public static class UploadRequestField {
        public static String Title = "title";
        public static String Name = "name";
        public static String Vorname = "vorname";
        public static String JAHRGANG = "JAHRGANG";
        public static String Nameproj = "nameproj";
        public static String Returnformat = "returnformat";
        public static String ProjID = "projID";
        public static String Sessiontoken = "sessiontoken";
        public static String Lang = "lang";
        public static String Laufzeit = "Laufzeit";
        public static String Video = "video";
        public static String Bild = "bild";
        public static String Portrait = "portrait";
        public static String Teaser = "teaser";
        public static String Bild1 = "bild1";
        public static String Bild2 = "bild2";
        public static String Bild3 = "bild3";
    }

    public ApiManager(Context context) {
        mContext = context;
        // The preferences file is named by KEY_LOGIN_DATA, and the cached login is stored under
        // LoginData.KEY_CACHE.
        mSharedPreferences = mContext.getSharedPreferences(KEY_LOGIN_DATA, Context.MODE_PRIVATE);
    }

    public void login(String login, String password, @NonNull final Callback<LoginData> callback) {
        // Only English and German pass through; any other device language, for example fr, is sent
        // as en.
        String language = Locale.getDefault().getLanguage();

        if (!language.equals(Locale.ENGLISH.getLanguage()) && !language.equals(Locale.GERMAN.getLanguage())) {
            language = Locale.ENGLISH.getLanguage();
        }

        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
        multipartTypedOutput.addPart(LoginRequestField.Username, new TypedString(login));
        multipartTypedOutput.addPart(LoginRequestField.Password, new TypedString(password));
        multipartTypedOutput.addPart(LoginRequestField.Method, new TypedString("auth"));
        multipartTypedOutput.addPart(LoginRequestField.Langx, new TypedString(language));
        multipartTypedOutput.addPart(LoginRequestField.Returnformat, new TypedString("json"));
        multipartTypedOutput.addPart(LoginRequestField.Callback, new TypedString("zm2013"));

        ServiceGenerator
                .createService(ApiService.class, Urls.LOGIN_URL)
                .login(multipartTypedOutput, new Callback<LoginResponse>() {
                    @Override
                    public void success(LoginResponse loginResponse, Response response) {
                        // A null response, a null auth list or an empty one counts as failure;
                        // otherwise only the first LoginData is used.
                        if (loginResponse != null && loginResponse.getAuth() != null && !loginResponse.getAuth().isEmpty()) {
                            try {
                                LoginData data = loginResponse.getAuth().get(0);
                                // The login is cached before the caller's success callback runs,
                                // so an upload started from that callback already finds the
                                // session.
                                mSharedPreferences.edit().putString(LoginData.KEY_CACHE, ApiManager.toString(data)).apply();

                                callback.success(data, response);
                            } catch (IOException e) {
                                // A serialization error is reported as failure, but any login
                                // cached earlier is left in place here, unlike the other failure
                                // paths.
                                callback.failure(RetrofitError.unexpectedError(response.getUrl(), e));
                                SysLog.d(TAG, "Error", e);
                            }
                        } else {
                            callback.failure(RetrofitError.unexpectedError(response.getUrl(), new IllegalArgumentException("Empty response")));
                            mSharedPreferences.edit().remove(LoginData.KEY_CACHE).apply();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mSharedPreferences.edit().remove(LoginData.KEY_CACHE).apply();
                        callback.failure(error);
                    }
                });
    }

    /**
     * The whole session string must match. Group 1 gives the CFID value and group 2 the CFTOKEN
     * value, so "CFID=12&CFTOKEN=ab" yields 12 and ab.
     */
    private static final String SESSION_ID_REG_EXP = "CFID=(.*)&CFTOKEN=(.*)";

    public UploadDataResponse uploadVideoData(UploadVideoData d) throws RetrofitError {
        MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();


        // With no cached login these stay null and no form parts are added, so the request goes
        // out with an empty form.
        String CFID = null;
        String CFTOKEN = null;

        String loginCache = mSharedPreferences.getString(LoginData.KEY_CACHE, null);
        if (loginCache != null) {
            try {
                // The UNKNOWN_DURATION set by TimeMachineService.upload is replaced by the length
                // measured from the video file before the Laufzeit part is built.
                if (d.getVideoDuration() == UploadVideoData.UNKNOWN_DURATION) {
                    VideoLengthComputator videoLengthComputator = new VideoLengthComputator(d.getVideoPath(), mContext);
                    d.setVideoDuration(videoLengthComputator.getLength());
                }

                // fromString returns the object only when its class is exactly LoginData, and null
                // otherwise.
                LoginData data = fromString(loginCache, LoginData.class);
                String sessionId = data.getLoginSession();
                // The cached session is HTML-escaped, e.g. "CFID=1&amp;CFTOKEN=2" becomes
                // "CFID=1&CFTOKEN=2", which the regexp below can match.
                sessionId = sessionId.replace("&amp;", "&");

                multipartTypedOutput.addPart(UploadRequestField.Title, new TypedString(d.getTitle()));
                multipartTypedOutput.addPart(UploadRequestField.Name, new TypedString(d.getName()));
                multipartTypedOutput.addPart(UploadRequestField.Vorname, new TypedString(d.getVorname()));
                multipartTypedOutput.addPart(UploadRequestField.Nameproj, new TypedString(d.getNameOfProject()));
                multipartTypedOutput.addPart(UploadRequestField.JAHRGANG, new TypedString(d.getYear()));
                multipartTypedOutput.addPart(UploadRequestField.Returnformat, new TypedString("json"));
                multipartTypedOutput.addPart(UploadRequestField.ProjID, new TypedString(data.getProjectGroupId()));
                multipartTypedOutput.addPart(UploadRequestField.Sessiontoken, new TypedString(sessionId));
                multipartTypedOutput.addPart(UploadRequestField.Lang, new TypedString("de")); //app always sends language de
                multipartTypedOutput.addPart(UploadRequestField.Laufzeit, new TypedString(d.getVideoDurationInFloatString()));

                // Each file part is a timestamped copy in the temp storage folder; a null path or
                // a file that does not exist leaves that part out.
                TypedFile videoTypedFile = getFileBody(mContext, d.getVideoPath(), MIME_TYPE_VIDEO_MP_4, UploadRequestField.Video);
                if (videoTypedFile != null) {
                    multipartTypedOutput.addPart(UploadRequestField.Video, videoTypedFile);
                }
                TypedFile bildImageTypedFile = getFileBody(mContext, d.getBildImagePath(), MIME_TYPE_IMAGE_JPEG, UploadRequestField.Bild);
                if (bildImageTypedFile != null) {
                    multipartTypedOutput.addPart(UploadRequestField.Bild, bildImageTypedFile);
                }
                TypedFile portraitTypedFile = getFileBody(mContext, d.getPortraitImagePath(), MIME_TYPE_IMAGE_JPEG, UploadRequestField.Portrait);
                if (portraitTypedFile != null) {
                    multipartTypedOutput.addPart(UploadRequestField.Portrait, portraitTypedFile);
                }
                TypedFile teaserTypedFile = getFileBody(mContext, d.getTeaserImagePath(), MIME_TYPE_IMAGE_JPEG, UploadRequestField.Teaser);
                if (teaserTypedFile != null) {
                    multipartTypedOutput.addPart(UploadRequestField.Teaser, teaserTypedFile);
                }

                TypedFile bildImageTypedFile1 = getFileBody(mContext, d.getBildImagePath1(), MIME_TYPE_IMAGE_JPEG, UploadRequestField.Bild1);
                if (bildImageTypedFile1 != null) {
                    multipartTypedOutput.addPart(UploadRequestField.Bild1, bildImageTypedFile1);
                }
                TypedFile bildImageTypedFile2 = getFileBody(mContext, d.getBildImagePath2(), MIME_TYPE_IMAGE_JPEG, UploadRequestField.Bild2);
                if (bildImageTypedFile2 != null) {
                    multipartTypedOutput.addPart(UploadRequestField.Bild2, bildImageTypedFile2);
                }
                TypedFile bildImageTypedFile3 = getFileBody(mContext, d.getBildImagePath3(), MIME_TYPE_IMAGE_JPEG, UploadRequestField.Bild3);
                if (bildImageTypedFile3 != null) {
                    multipartTypedOutput.addPart(UploadRequestField.Bild3, bildImageTypedFile3);
                }
                // The session format is checked after the file copies exist; if it does not match,
                // the upload stops with a RetrofitError and nothing is sent.
                if (sessionId.matches(SESSION_ID_REG_EXP)) {
                    CFID = sessionId.replaceAll(SESSION_ID_REG_EXP, "$1");
                    CFTOKEN = sessionId.replaceAll(SESSION_ID_REG_EXP, "$2");
                } else {
                    throw RetrofitError.unexpectedError(Urls.UPLOAD_URL, new RuntimeException("Session id did not match regexp"));
                }
            } catch (IOException | ClassNotFoundException e) {
                SysLog.d(TAG, "Error", e);
                // Read and deserialization errors are wrapped, so callers see only the unchecked
                // RetrofitError that the signature declares.
                throw RetrofitError.unexpectedError(Urls.UPLOAD_URL, e);
            }
        }

        // A new service proxy for the upload URL is built on each call.
        ApiService apiService = ServiceGenerator.createService(ApiService.class, Urls.UPLOAD_URL);

        // Blocks until the server answers; returns the parsed response, or throws RetrofitError on
        // a network, conversion or HTTP error.
        return apiService.uploadContent(CFID, CFTOKEN, multipartTypedOutput);
    }

    /**
     * Copies the file into the temp folder under a name made of the current time, the part name
     * and the original extension, for example "<yyyyMMdd_HHmmss>bild.jpg". The result of
     * createNewFile is ignored, so a copy with the same name from the same second reuses that
     * file. Returns null for a null path or a missing file.
     */
    public static TypedFile getFileBody(Context context, String filePath, String mimeType, String specialName) throws IOException {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                File sendFile = new File(StorageHelper.getOutputMediaStorageFileTemp(context) + File.separator + timeStamp + specialName + "." + getFileExtension(file.getAbsolutePath()));
                sendFile.createNewFile();

                StorageHelper.copy(file, sendFile);

                return new TypedFile(mimeType, sendFile);
            }
        }

        return null;
    }

    private static String getFileExtension(String fileName) {

        // Splits on every dot and keeps the last piece, so "/a/clip.v2.mp4" gives "mp4", while a
        // path with no dot gives the whole path.
        String[] filenameArray = fileName.split("\\.");
        return filenameArray[filenameArray.length - 1];
    }

    /**
     * Decodes the Base64 text and reads one serialized object. An object of another class, even a
     * subclass of t, yields null instead of an exception.
     */
    private static <T extends Serializable> T fromString(String string, Class<T> t) throws IOException, ClassNotFoundException {
        byte[] data = Base64.decode(string, Base64.DEFAULT);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        Object o = ois.readObject();
        T result = null;
        if (o.getClass().equals(t)) {
            result = (T) o;
        }
        ois.close();
        return result;
    }

    /**
     * Inverse of fromString: Java-serializes the object and Base64-encodes it with DEFAULT flags,
     * which add line breaks that Base64.decode accepts.
     */
    private static String toString(Serializable o) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        oos.close();
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

}
