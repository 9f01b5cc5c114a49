package com.arellomobile.android.anlibsupport.imagecache;

/**
 * An image cache as handed out by IApplicationClient.
 */
public interface ImageCache {
}
