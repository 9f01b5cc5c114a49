/*
 * Static helpers that build, fill, register and delete media files under two app-named roots: a
 * folder inside each media type's public directory, and a folder on external storage with one
 * subfolder per media type. getFileName strips known audio extensions from a URI's last segment
 * and adds "(n)" when that name is taken in the public folder; getFileUri and getVideoUri turn the
 * result into a file URI. openPath and getFileFromDataIntent copy picked content into the
 * external-storage tree, and galleryAddMediaFile writes MediaStore rows and asks for a media scan.
 * The getOutputMediaFile overloads also create a ".nomedia" marker in the external-storage root,
 * and checkMemory measures free space there.
 */
package com.beldenex.timemachine.ui.helpers;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.ffmpeg.android.R;

public class StorageHelper {
    private static final String TAG = "StorageHelper";
    /**
     * Chunk size for copy(InputStream, OutputStream).
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Appended to the app name itself, so the temp folder is a sibling named like "<app>_temp",
     * not a subfolder.
     */
    private static final String TEMP_DIR_NAME = "_temp";
    /**
     * checkMemory warns and returns false below this many megabytes.
     */
    private static final float MIN_MEMORY_IN_MB = 500f;
    /**
     * Marker file name; Android's media scanner skips folders that contain a file with this name.
     */
    private static final String NO_MEDIA_FILE_STRING = ".nomedia";

    /**
     * Reuses the audio file's base name for a video, so "song.mp3" becomes "song" plus the video
     * extension, or "song(1)" if that is taken.
     */
    public static Uri getVideoUri(Context mContext, Uri audioUri) {
        String fileName = getFileName(mContext, audioUri, MediaType.VIDEO);
        return getFileUri(mContext, fileName, MediaType.VIDEO);
    }

    public static String getFileName(Context mContext, Uri audioUri, MediaType type) {
        // audioUri must have a last path segment, of which only the last name is kept. Each
        // replace removes the text anywhere in the name, not only at the end, and only in these
        // exact casings, so "a.Mp3" keeps its extension.
        String fileName = new File(audioUri.getLastPathSegment()).getName().replace(".mp3", "")
                .replace(".MP3", "")
                .replace(".WAV", "")
                .replace(".3gp", "")
                .replace(".wav", "")
                .replace(".aac", "");
        // The existence check and getSimpleName both look in the public folder for type, through
        // isFileExist.
        if (isFileExist(mContext, fileName, type)) {
            fileName = getSimpleName(mContext, fileName, type);
        }
        return fileName;
    }

    /**
     * Returns the last path element with the same extension stripping as getFileName, e.g.
     * "/a/b/rec.wav" gives "rec"; returns null for a null file.
     */
    public static String getName(File audio) {
        String result = null;
        if (audio != null) {
            String path = audio.getAbsolutePath();
            String[] names = path.split(File.separator);
            // Splitting the root path "/" drops all trailing empty strings and yields an empty
            // array, so result stays null.
            if (names.length != 0) {
                result = names[names.length - 1];
                result = result.replace(".mp3", "")
                        .replace(".MP3", "")
                        .replace(".WAV", "")
                        .replace(".3gp", "")
                        .replace(".wav", "")
                        .replace(".aac", "");
            }
        }
        return result;
    }

    /**
     * Path is public folder, separator, name, then the type's extension; nothing is created on
     * disk.
     */
    public static Uri getFileUri(Context mContext, String fileName, MediaType type) {
        return Uri.fromFile(new File(getPublicStorage(mContext, type) + File.separator
                + fileName + type.getExtension()));
    }

    /**
     * Only builds the File, e.g. prefix + "yyyyMMdd_HHmmss" + extension with no separator after
     * the prefix; Locale.US keeps the digits ASCII.
     */
    public static File getPublicMediaFile(MediaType type, Context mContext) {
        File mediaStorageDir = new File(getPublicStorage(mContext, type));

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String filename = mediaStorageDir.getPath() + File.separator + type.getPrefix() + timeStamp + type.getExtension();
        return new File(filename);
    }

    /**
     * Folder named after the app_name string inside the type's public directory, created on
     * demand; null when it can't be made.
     */
    private static String getPublicStorage(Context mContext, MediaType type) {
        File f = new File(type.getPublicDirectory(), mContext.getString(R.string.app_name));
        if (!createDirIfNotExist(f)) {
            return null;
        }
        return f.getAbsolutePath();
    }

    /**
     * Returns true if something already exists at f or the folders were made; false only when
     * mkdirs fails and no directory appeared.
     */
    public static boolean createDirIfNotExist(File f) {
        boolean ret = true;
        if (!f.exists()) {
            // Another thread (the StorageCleaner) may create the same folder in between.
            if (!f.mkdirs() && !f.isDirectory()) {
                Log.d("TIM", "failed to create directory");
                ret = false;
            }
        }
        return ret;
    }

    /**
     * JPEG at quality 100; every exception, including a missing folder, is logged and swallowed,
     * so the caller can't see a failure.
     */
    public static void compressAndSave(Bitmap bm, String name) {
        try {
            FileOutputStream out = new FileOutputStream(name);
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            SysLog.e(TAG, "can not compress", e);
        }
    }

    /**
     * Unlike the other overload, failing to open the file throws FileNotFoundException to the
     * caller, while flush and close errors are only printed.
     */
    public static void compressAndSave(Bitmap bm, File name, Bitmap.CompressFormat format) throws FileNotFoundException {
        FileOutputStream fos = new FileOutputStream(name);
        try {
            bm.compress(format, 100, fos);
        } finally {
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ROOT returns the app folder itself; other types add their own subfolder. Each level is
     * created if missing, and null comes back if either level fails.
     */
    public static File getOutputMediaStorageFile(Context mContext, MediaType type) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.app_name));
        if (!createDirIfNotExist(mediaStorageDir)) {
            return null;
        }
        if (type != MediaType.ROOT) {
            mediaStorageDir = new File(mediaStorageDir, type.getDirectoryName());
            if (!createDirIfNotExist(mediaStorageDir)) {
                return null;
            }
        }
        return mediaStorageDir;
    }

    public static File getOutputMediaStorageFileTemp(Context mContext) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mContext.getString(R.string.app_name) + TEMP_DIR_NAME);
        if (!createDirIfNotExist(mediaStorageDir)) {
            return null;
        }
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("TIM", "failed to create directory");
                return null;
            }
        }
        return mediaStorageDir;
    }

    /**
     * Timestamped name using the type's prefix.
     */
    public static File getOutputMediaFile(MediaType type, Context mContext) {
        return getOutputMediaFile(type, type.getPrefix(), true, mContext);
    }

    /**
     * With byTimeStamp, "_yyyyMMdd_HHmmss" follows simpleName, so "clip" becomes
     * "clip_<date>_<time>" plus extension; without it the name is used as given and a later write
     * replaces any file of that name.
     */
    public static File getOutputMediaFile(MediaType type, String simpleName, boolean byTimeStamp, Context mContext) {
        File mediaStorageDir = getOutputMediaStorageFile(mContext, type);
        if (mediaStorageDir == null) {
            return null;
        }
        createNoMediaFile(mContext);
        String timeStamp = "";
        if (byTimeStamp) {
            timeStamp = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US).format(new Date());
        }
        String filename = mediaStorageDir.getPath() + File.separator + simpleName + timeStamp + type.getExtension();
        return new File(filename);
    }

    /**
     * Every "/" is removed so the name can't point into a subfolder, e.g. "a/b" becomes "ab"; no
     * timestamp is added.
     */
    public static File getOutputMediaFile(MediaType type, Context mContext, String simpleName) {
        simpleName = simpleName.replace("/", "");
        File mediaStorageDir = getOutputMediaStorageFile(mContext, type);
        if (mediaStorageDir == null) {
            return null;
        }
        createNoMediaFile(mContext);
        String filename = mediaStorageDir.getPath() + File.separator + simpleName + type.getExtension();
        return new File(filename);
    }

    static void createNoMediaFile(Context mContext) {
        File mediaStorageDir = getOutputMediaStorageFile(mContext, MediaType.ROOT);
        if (mediaStorageDir == null) return;
        File noMediaFile = new File(mediaStorageDir.getPath() + File.separator + NO_MEDIA_FILE_STRING);
        try {
            // createNewFile returns false when the marker already exists, so this log fires on
            // every call after the first even though the marker is in place.
            if (noMediaFile.createNewFile() == false) {
                SysLog.e(TAG, "can not createNoMediaFile ");
            }
        } catch (IOException e) {
            SysLog.e(TAG, "can not createNoMediaFile ", e);
        }
    }

    /**
     * Writes only the r bytes just read, so 10000 bytes go out as 4096, 4096 and 1808; returns the
     * byte count and leaves both streams open.
     */
    public static long copy(InputStream from, OutputStream to)
            throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    /**
     * Writes through the ContentResolver on a file URI; on IOException the error is logged and the
     * same URI is still returned.
     */
    public static Uri saveByteArrToFile(Context mContext, byte[] data, int orientation) {
        File pictureFile = getOutputMediaFile(MediaType.IMAGE_JPG, mContext);
        Uri imageFileUri = Uri.fromFile(pictureFile);
        try {
            OutputStream imageFileOS = mContext.getContentResolver().openOutputStream(imageFileUri);
            try {
                imageFileOS.write(data);
                imageFileOS.flush();
            } finally {
                imageFileOS.close();
            }
        } catch (IOException e) {
            SysLog.e(TAG, "can not save file", e);
        }
        return imageFileUri;

    }

    /**
     * A "file" URI is used in place without copying; any other scheme is copied into app storage
     * by openPath. Returns null when the intent, scheme or data is missing.
     */
    public static File getFileFromDataIntent(Intent data, Context mContext, MediaType mediaType) {
        if (data == null || data.getScheme() == null || data.getData() == null) {
            return null;
        }
        if (data.getScheme().equals("file")) {
            return new File(data.getData().getPath());
        } else {
            return openPath(data.getData(), mContext, mediaType);
        }
    }

    /**
     * The type comes from the resolver's MIME type, with mediaType passed as the fallback to
     * MediaType.getType. The name comes from getFileName, and the content is copied into the
     * external-storage folder for that type without a timestamp.
     */
    public static File openPath(Uri path, Context mContext, MediaType mediaType) {
        MediaType type = getContentType(path, mContext, mediaType);
        boolean corrupted = false;
        String fileName = getFileName(mContext, path, type);
        File output = getOutputMediaFile(type, fileName, false, mContext);
        FileOutputStream fos = null;
        InputStream inputStream = null;
        try {
            fos = new FileOutputStream(output);
            inputStream = mContext.getContentResolver().openInputStream(
                    path);
            IOUtils.copy(inputStream, fos);
        } catch (IOException e) {
            // Any failure to open or copy makes the method return null instead of the output file.
            corrupted = true;
        } finally {
            // Each stream is closed in its own try, so a failing close on one still lets the other
            // close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    SysLog.e(TAG, "openPath ", e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    SysLog.e(TAG, "openPath ", e);
                }
            }
        }
        return corrupted ? null : output;
    }

    /**
     * Reads the DATA column of the first row the query returns; a null cursor yields null.
     */
    public static String getPath(Context mContext, Uri path) {
        String uriString = null;
        String[] proj = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.TITLE};
        Cursor cursor = mContext.getContentResolver().query(path, proj, null,
                null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            uriString = cursor.getString(column_index);
            cursor.close();
        }
        return uriString;
    }

    private static MediaType getContentType(Uri uri, Context mContext, MediaType mediaType) {
        String contentType = mContext.getContentResolver().getType(uri);
        return MediaType.getType(contentType, mediaType);
    }

    public static void galleryAddMediaFile(Context mContext, String fileName, MediaType type) {
        galleryAddMediaFile(mContext, new File(fileName), type);
    }

    /**
     * Three steps in order: a MediaStore row from addContent, a scan broadcast for the file URI,
     * then SingleMediaScanner.start.
     */
    public static void galleryAddMediaFile(Context mContext, File file, MediaType type) {
        addContent(mContext, file, type);
        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        mContext.sendBroadcast(mediaScanIntent);
        SingleMediaScanner.start(mContext, file, type);
    }

    /**
     * Only AUDIO and VIDEO add rows; other types do nothing.
     */
    private static void addContent(Context mContext, File file, MediaType type) {
        String name = getName(file);
        switch (type) {
            case AUDIO:
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The MIME type is always "audio/wav", whatever the file's extension; TITLE gets
                // the full path and DISPLAY_NAME the stripped name.
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
                values.put(MediaStore.Audio.Media.ARTIST, mContext.getString(R.string.app_name));
                values.put(MediaStore.Audio.Media.ALBUM, mContext.getString(R.string.app_name));
                values.put(MediaStore.Audio.Media.SIZE, file.length());
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // Rows with the same DATA path are removed first, so re-adding one file leaves a
                // single row.
                mContext.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                mContext.getContentResolver().insert(uri, values);
                break;
            case VIDEO:
                // Video rows carry only the path and album and are inserted without the prior
                // delete used for audio.
                ContentValues video = new ContentValues();
                video.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                video.put(MediaStore.Video.Media.ALBUM, mContext.getString(R.string.app_name));
                ContentResolver cr = mContext.getContentResolver();
                cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
                break;
        }
    }

    /**
     * Lists direct entries only, as absolute paths; subfolders are not descended into.
     */
    public static List<String> getAllFileNamesFromFolder(File mediaStorageDir) {
        List<String> fileList = new ArrayList<String>();
        for (File f : mediaStorageDir.listFiles()) {
            fileList.add(f.getAbsolutePath());
        }
        return fileList;
    }

    /**
     * Deletes each direct entry whose absolute path doesn't exactly match (case-sensitive) a path
     * in nonDelete; a failed delete is only logged.
     */
    public static void deleteAllFilesFromDir(List<File> nonDelete, Context mContext, File mediaStorageDir) {
        if (mediaStorageDir != null && mediaStorageDir.exists()) {
            for (File fileEntry : mediaStorageDir.listFiles()) {
                boolean delete = true;
                for (File ndf : nonDelete) {
                    if (TextUtils.equals(ndf.getAbsolutePath(), fileEntry.getAbsolutePath())) {
                        delete = false;
                        break;
                    }
                }
                if (delete) {
                    if (fileEntry.delete() == false) {
                        SysLog.d(TAG, "deleteAllFilesFromDir can not delete" + fileEntry);
                    }
                }
            }
            // The marker lives in the ROOT folder, so if that folder was just emptied this puts
            // the marker back.
            createNoMediaFile(mContext);
        }
    }

    /**
     * Keeps the current audio and video paths stored in PrefHelper, compared ignoring case; unlike
     * the other overload it does not restore the marker.
     */
    public static void deleteAllFilesFromDir(Context mContext, File mediaStorageDir) {
        List<String> fileNamesFromFolder = getAllFileNamesFromFolder(mediaStorageDir);
        for (String name : fileNamesFromFolder) {
            if (PrefHelper.getCurrentAudioPath(mContext).equalsIgnoreCase(name)) continue;
            if (PrefHelper.getCurrentVideoPath(mContext).equalsIgnoreCase(name)) continue;
            File file = new File(name);
            if (file.delete() == false) {
                SysLog.d(TAG, "deleteAllFilesFromDir can not delete" + name);
            }
        }
    }

    public static boolean isFileExist(Context mContext, String fileName, MediaType type) {
        fileName = getPublicStorage(mContext, type) + File.separator + fileName + type.getExtension();
        return new File(fileName).exists();
    }


    /**
     * Tries "(1)", "(2)" and so on and returns the first free name: with rec.wav and rec(1).wav
     * present, "rec" gives "rec(2)". The suffix goes after the name as given, so "rec(1)" would
     * become "rec(1)(1)".
     */
    public static String getSimpleName(Context mContext, String fileName, MediaType type) {
        int i = 1;
        while (true) {
            String newName = fileName + "(" + i + ")";
            if (!isFileExist(mContext, newName, type)) {
                return newName;
            }
            i++;
        }
    }

    /**
     * True for the large and xlarge screen-size buckets.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * The destination is opened, and so created or emptied, before the source; nested finally
     * blocks close each stream that was opened.
     */
    public static void copy(File source, File destination) throws IOException {
        FileOutputStream fo = new FileOutputStream(destination);
        try {
            FileInputStream fi = new FileInputStream(source);
            try {
                IOUtils.copy(fi, fo);
            } finally {
                fi.close();
            }
        } finally {
            fo.close();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static float megabytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        long bytesAvailable;
        // API 18 and later use the long getters; older code casts to long before multiplying,
        // since 4096-byte blocks times 1,000,000 blocks is 4,096,000,000 and would overflow int.
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        // Bytes over 1048576, e.g. 524,288,000 bytes gives 500.0 MB.
        return bytesAvailable / (1024.f * 1024.f);
    }

    public static boolean checkMemory(Context mContext) {
        boolean ok = true;
        File file = StorageHelper.getOutputMediaStorageFile(mContext, MediaType.ROOT);
        // Without the app folder there is no room to write, so that counts as 0 MB free.
        float freeMem = file == null ? 0 : StorageHelper.megabytesAvailable(file);
        // At most two decimals in the default locale, e.g. 123.456 gives "123.46". The message is
        // built every time but shown only under the limit.
        String freeMemString = new DecimalFormat("#.##").format(freeMem);
        String message = mContext.getString(ch.cyvitec.zeitmaschine.R.string.out_of_memory_error_message, freeMemString);
        SysLog.d(TAG, "checkMemory() called with free memmory: " + freeMem + " show message: " + message);
        if (freeMem < MIN_MEMORY_IN_MB) {
            ok = false;
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
        return ok;
    }
}
