package com.beldenex.timemachine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldenex.timemachine.app.api.ServiceGenerator;
import com.beldenex.timemachine.audio.VideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

/**
 * Starts the app as a user would: the application from the manifest, the host's part for its
 * services, the portal stand-in on 127.0.0.1 with the setting pointed at it, and the launcher
 * VideoActivity. Writes the screen to target/start-screen.png and prints its texts.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // One account, demo with password demo, whose uploads go under target/portal-uploads.
        PortalServer portal = new PortalServer(Collections.singletonMap("demo", "demo"), new File("target/portal-uploads"));
        portal.start(0);
        // The property is set before the launch below, pointing the app at this portal's base URL.
        System.setProperty(ServiceGenerator.PORTAL_URL_PROPERTY, portal.getBaseUrl());
        // Services the application started while it was created are built and given binders before
        // the activity binds to them.
        AppHost.runStartedServices();
        AppHost.legacyMediaStore();
        AppHost.mediaDurationsFromFiles();
        AppHost.microphoneTone((short) 8000);
        AppHost.backCamera();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out, and draw renders the
        // whole window content into it.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Portal stand-in: " + portal.getBaseUrl() + " (user demo, password demo)");
        System.out.println("Screen " + activity.getClass().getSimpleName() + " (" + png.getPath() + "):");
        printTexts(root);
        portal.stop();
    }

    /**
     * Walks the tree depth first and prints non-empty texts indented by two spaces. Any view that
     * is not VISIBLE is skipped together with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
