/*
 * Describes a kind of media file by a file name prefix, an extension without the dot, and a
 * standard public directory. The directory's File is resolved once, when each constant is created.
 * getType maps a type string such as a MIME type back to a constant by its extension.
 */
package com.beldenex.timemachine.ui.helpers;

import android.os.Environment;

import java.io.File;

/**
 * Media type description
 * with prefix() methods and extension()
 */
public enum MediaType {
    IMAGE_JPG("IMG_", "jpg", Environment.DIRECTORY_PICTURES),
    VIDEO("VID_", "mp4", Environment.DIRECTORY_MOVIES),
    IMAGE_PNG("IMG_", "png", Environment.DIRECTORY_PICTURES),
    AUDIO_MP3("AUD_", "mp3", Environment.DIRECTORY_MUSIC),
    AUDIO_ACC("AUD_", "acc", Environment.DIRECTORY_MUSIC),
    AUDIO_AMR("AUD_", "amr", Environment.DIRECTORY_MUSIC),
    AUDIO_WAV("AUD_", "wav", Environment.DIRECTORY_MUSIC),
    AUDIO_X_WAV("AUD_", "x-wav", Environment.DIRECTORY_MUSIC),
    AUDIO("AUD_", "mp3", Environment.DIRECTORY_MUSIC),
    ROOT("", "", "");

    public File getPublicDirectory() {
        return mPublicDirectory;
    }

    private final String mPrefix;
    private final String mExtension;
    private String mDirectoryName;
    private File mPublicDirectory;

    private MediaType(String prefix, String extension, String publicDirectory) {
        mPrefix = prefix;
        mExtension = extension;
        mDirectoryName = publicDirectory;
        mPublicDirectory = Environment.getExternalStoragePublicDirectory(publicDirectory);
    }


    public String getDirectoryName() {
        return mDirectoryName;
    }

    /**
     * Get media type prefix
     * @return prefix
     */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * Get media type extension
     * @return extension
     */
    public String getExtension() {
        // Adds the leading dot, so VIDEO gives ".mp4".
        return "." + mExtension;
    }

    /**
     * Return media type by extension
     *
     * @param type extension
     * @param defaultMediaType default media type
     * @return media type
     */
    public static MediaType getType(String type, MediaType defaultMediaType) {
        if (type != null) {
            String[] parts = type.split("/");
            // Only strings that split into exactly two parts are matched, comparing the second
            // part to the extension and ignoring case. The first constant in declaration order
            // wins, so "audio/mp3" gives AUDIO_MP3, not AUDIO. A null string, or one without a
            // slash, gives defaultMediaType.
            if (parts.length == 2) {
                for (MediaType mediatype : values()) {
                    if (mediatype.mExtension.equalsIgnoreCase(parts[1])) {
                        return mediatype;
                    }
                }
            }
        }
        return defaultMediaType;
    }
}
