/*
 * Checks that MeseaureTask reports a FAILED result through its callback, and releases its player,
 * when Robolectric's media player can't prepare the video. The shadow player's create listener
 * hands the test the shadow of the task's player, so the test can wait for preparation to start
 * and then raise the error itself.
 */
package com.beldenex.timemachine.audio.async;

import static com.beldenex.timemachine.AppHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;
import android.net.Uri;

import com.beldenex.timemachine.data.EncodeBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MeseaureTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProcessingResult mResult;
    private ShadowMediaPlayer mPlayer;

    /** A video the player fails to prepare: the task ends with an error and the player is released. */
    @Test
    public void unpreparableVideoEndsWithError() throws Exception {
        Uri video = Uri.fromFile(tmp.newFile("broken.mp4"));
        // the player stays preparing until it reports the error
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
        new MeseaureTask(RuntimeEnvironment.getApplication(), new EncodeBundle(null, null, video, 0),
                result -> mResult = result).execute();
        // The error can be raised only once the task's player exists and is PREPARING; firing
        // earlier would hit a null mPlayer or a player in another state.
        waitFor(() -> mPlayer != null && mPlayer.getState() == ShadowMediaPlayer.State.PREPARING);
        mPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);

        // mResult is set by the task's callback; END is the shadow's state after the player is
        // released.
        waitFor(() -> mResult.getState() == ProcessingState.FAILED);
        assertEquals(ShadowMediaPlayer.State.END, mPlayer.getState());
    }
}
