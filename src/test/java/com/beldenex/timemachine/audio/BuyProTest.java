/*
 * Checks the video screen's purchase path in two states. Unpaid, the buy option's confirm button
 * opens the store page with ACTION_VIEW and the app stays unpaid. With the purchase flag preset in
 * shared preferences, a project opens with its segment unblocked, the buy menu item and buy start
 * option gone, and a smaller overlay logo. openProject is package-visible and static, so other
 * tests can open a VideoActivity on a tone WAV passed through the application's transfer data.
 */
package com.beldenex.timemachine.audio;

import static com.beldenex.timemachine.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.beldenex.timemachine.AppHost;
import com.beldenex.timemachine.app.TimeMachineApplication;
import com.beldenex.timemachine.audio.payment.PaymentFactory;
import com.beldenex.timemachine.audio.payment.PaymentFragment;
import com.beldenex.timemachine.audio.segment.IMediaSegment;
import com.beldenex.timemachine.audio.segment.ISegment;
import com.beldenex.timemachine.audio.source.EditorSourceIntent;
import com.beldenex.timemachine.ui.views.OverlayView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.cyvitec.zeitmaschine.R;

/**
 * Job 10: buy pro. Without a store on the machine billing is not supported, the app stays unpaid
 * and the store page opens; the paid state (as PlayPurchaseManager saves it) unblocks the project.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyProTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** VideoActivity opened with a tone WAV of the given length handed over as the audio screen does. */
    static VideoActivity openProject(File wav, int seconds) throws Exception {
        AppHost.toneWav(wav, seconds);
        AppHost.runStartedServices();
        AppHost.legacyMediaStore();
        AppHost.mediaDurationsFromFiles();
        Intent data = new Intent();
        // The source intent is stored under VideoActivity's class before the activity is built, so
        // it is there when the screen starts.
        EditorSourceIntent.putSource(data, Uri.fromFile(wav));
        ((TimeMachineApplication) RuntimeEnvironment.getApplication()).getTransferData().put(VideoActivity.class, data);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        // The project counts as loaded once play is enabled.
        waitFor(() -> activity.findViewById(R.id.btn_play).isEnabled());
        return activity;
    }

    private static void chooseBuyOptionAndYes(VideoActivity activity) {
        activity.findViewById(R.id.layout_projection_x_3_button_bottom).performClick();
        // Waits for the delayed start option to act, as in the audio editor test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartOptionsFragment.DELAY_MILLIS));
        // Looked up by tag. If the option never showed the dialog, this is null and the next line
        // fails.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogBuyFullVersion");
        assertEquals(activity.getString(R.string.dialog_buy_full_msg), shadowOf((AlertDialog) dialog.getDialog()).getMessage());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, including starting the store page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyOptionWithoutStoreStaysUnpaidAndOpensStorePage() {
        AppHost.runStartedServices();
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        // This test needs no project, only the billing check that the screen runs at start.
        shadowOf(Looper.getMainLooper()).idle();

        // billing was looked for at the start and found not supported: yes opens the store page
        chooseBuyOptionAndYes(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(PaymentFragment.ZEITMASCHINE_TV_APPSTORE), store.getData());
        assertFalse(PaymentFactory.isPurchased(activity));
    }

    @Test
    public void paidStateUnblocksSegmentsDropsBuyItemsAndShrinksLogo() throws Exception {
        // the paid state as PlayPurchaseManager saves it after a verified purchase
        RuntimeEnvironment.getApplication().getSharedPreferences("PurchasePrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("prefPurchased", true).commit();

        VideoActivity activity = openProject(tmp.newFile("track.wav"), 15);

        List<ISegment> segments = activity.getSegmentManager().getSegmentList();
        assertEquals(1, segments.size());
        assertFalse(((IMediaSegment) segments.get(0)).isBlocked());
        // A null item means the buy entry was removed from the drawer menu.
        assertNull(activity.getMenu().findItem(R.id.navigation_item_video_buy_pro));
        // the start options are create and select audio only
        assertNotNull(activity.findViewById(R.id.layout_projection_x_2_button_top));
        assertNull(activity.findViewById(R.id.layout_projection_x_3_button_bottom));

        // the overlay's logo takes a quarter of the height, not the free version's 45 %
        OverlayView overlay = new OverlayView(activity, 640, 480);
        overlay.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // A quarter of the 480 px overlay height is 120. The free version's 45 % would be 216.
        assertEquals(120, overlay.getChildAt(0).getMeasuredHeight());
    }
}
