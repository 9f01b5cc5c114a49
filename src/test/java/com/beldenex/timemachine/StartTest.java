/*
 * Checks the app's cold start under Robolectric. It covers the services the application started by
 * itself, the three option texts on the launcher screen, the right drawer locked closed, a bound
 * worker service, and the info button opening InfoActivity.
 */
package com.beldenex.timemachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import ch.cyvitec.zeitmaschine.R;

import com.beldenex.timemachine.app.TimeMachineService;
import com.beldenex.timemachine.audio.InfoActivity;
import com.beldenex.timemachine.audio.VideoActivity;
import com.beldenex.timemachine.audio.source.RecordService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsServicesAndLauncherShowsStartOptions() {
        List<String> started = new ArrayList<>();
        // getAllStartedServices reads without removing, unlike the runStartedServices call below,
        // so the order of the start calls is compared as it happened.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            started.add(intent.getComponent().getClassName());
        assertEquals(Arrays.asList(RecordService.class.getName(), TimeMachineService.class.getName()), started);
        // Creating the services first registers their binders, so the activity's bind calls below
        // get connected.
        AppHost.runStartedServices();

        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.start_new_project_create_new_audio),
                ((TextView) activity.findViewById(R.id.layout_projection_x_3_button_top_text)).getText().toString());
        assertEquals(activity.getString(R.string.start_new_project_select_existing_audio),
                ((TextView) activity.findViewById(R.id.layout_projection_x_3_button_middle_text)).getText().toString());
        assertEquals(activity.getString(R.string.buy_pro),
                ((TextView) activity.findViewById(R.id.layout_projection_x_3_button_bottom_text)).getText().toString());
        // The right-hand drawer is locked closed, so user gestures can't open it on this screen.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.drawer)).getDrawerLockMode(Gravity.RIGHT));
        assertTrue("the worker service is bound", shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() > 0);

        activity.findViewById(R.id.layout_projection_common_button_info).performClick();
        // Under Robolectric the click only records the intent; getNextStartedActivity returns that
        // intent without starting InfoActivity.
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
    }
}
