/*
 * Checks two StorageHelper rules on Robolectric's application. A content URI whose last segment
 * encodes ../ is still copied into the app's video folder. checkMemory gives false when the app
 * folder can't be created.
 */
package com.beldenex.timemachine.ui.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void contentCopyStaysInAppFolder() {
        Application app = RuntimeEnvironment.getApplication();
        // %2F is an encoded slash, so the decoded last segment reads ../../clip.
        Uri uri = Uri.parse("content://clips/1/..%2F..%2Fclip");
        // Robolectric's content resolver serves these three bytes for the URI, so openPath has
        // something to copy.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));

        File file = StorageHelper.openPath(uri, app, MediaType.VIDEO);

        // A parent equal to the video folder shows that the copy landed directly inside it and not
        // along the ../ path.
        assertEquals(StorageHelper.getOutputMediaStorageFile(app, MediaType.VIDEO), file.getParentFile());
    }

    @Test
    public void checkMemoryFailsWithoutAppFolder() throws Exception {
        // external storage lies under a plain file, so the app folder can't be made
        ShadowEnvironment.setExternalStorageDirectory(new File(tmp.newFile(), "sdcard").toPath());

        // tmp.newFile makes a plain file, and a folder can't be created below it, as the comment
        // above says.
        assertFalse(StorageHelper.checkMemory(RuntimeEnvironment.getApplication()));
    }
}
