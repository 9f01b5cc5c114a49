/*
 * Tests the MP3 source flow. VideoActivity's select-audio option launches Mp3SourceActivity, which
 * opens a chooser for audio content, decodes the picked file and returns a WAV Uri, and
 * VideoActivity then loads that WAV into its segment editor. The first test makes a real MP3 with
 * the ffmpeg command-line tool, so that program must be on the machine's path. The second test
 * feeds text under an .mp3 name and expects a cancelled result with a toast. setUp installs
 * AppHost's helpers for started services, the media store and media durations before each test.
 */
package com.beldenex.timemachine.audio.source;

import static com.beldenex.timemachine.AppHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;
import com.beldenex.timemachine.AppHost;
import com.beldenex.timemachine.audio.VideoActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ch.cyvitec.zeitmaschine.R;

/**
 * Job 4: select audio on the video screen, pick an MP3 in the chooser, and the decoded WAV opens
 * in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp3SourceActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        AppHost.runStartedServices();
        AppHost.legacyMediaStore();
        AppHost.mediaDurationsFromFiles();
    }

    @Test
    public void selectedMp3OpensInVideoEditor() throws Exception {
        File mp3 = new File(tmp.getRoot(), "song.mp3");
        // lavfi's sine source makes a 440 Hz tone for 3 seconds at 22050 Hz, written as 2
        // channels; a nonzero exit code fails the test before any activity runs.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=3:sample_rate=22050", "-ac", "2",
                mp3.getAbsolutePath()).inheritIO().start();
        assertEquals(0, process.waitFor());

        ActivityController<VideoActivity> videoController = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity video = videoController.get();
        video.findViewById(R.id.layout_projection_x_3_button_middle).performClick();
        // Idle 300 ms so that the option's delayed start of the source activity happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // peek leaves the request queued, so getNextStartedActivityForResult can later pair the
        // result with it.
        Intent sourceIntent = shadowOf(video).peekNextStartedActivityForResult().intent;
        assertEquals(Mp3SourceActivity.class.getName(), sourceIntent.getComponent().getClassName());
        // The video screen is paused and stopped while the source screen is in front, then
        // restarted below to receive the result.
        videoController.pause().stop();

        Mp3SourceActivity source = Robolectric.buildActivity(Mp3SourceActivity.class, sourceIntent).setup().get();
        ShadowActivity shadowSource = shadowOf(source);
        // The activity starts a chooser that wraps the actual pick intent in EXTRA_INTENT.
        Intent chooser = shadowSource.getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        // The result is delivered against the chooser request; decoding is not finished when this
        // returns, so the test waits for the activity to finish.
        shadowSource.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp3)));
        waitFor(source::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowSource.getResultCode());
        File wav = new File(Sources.mp3(source).getSource(shadowSource.getResultIntent()).getPath());
        RiffHeaderData header = RiffHeaderData.readFrom(wav);
        // The output is 44100 Hz, 16-bit mono although the input was 22050 Hz stereo; 3 s gives
        // 132300 samples, and 4410 allows 0.1 s either way.
        assertTrue(header.getFormat().isEqualsFormat(WavAudioFormat.wavFormat(44100, 16, 1)));
        assertEquals(3 * 44100, header.getSampleCount(), 4410);

        // Restart, deliver the result to the pending request, then resume; the editor is ready
        // when the segments view is visible and the start options are gone.
        videoController.restart();
        shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowSource.getResultIntent());
        videoController.resume();
        waitFor(() -> video.findViewById(R.id.segments).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, video.findViewById(R.id.act_video_frame_layout_start_options).getVisibility());
        // setupDuration is checked in milliseconds: 3000 within 100.
        assertEquals(3000, video.setupDuration(), 100);
    }

    @Test
    public void unreadableFileClosesWithCorruptedMessage() throws Exception {
        File junk = tmp.newFile("notes.mp3");
        Files.write(junk.toPath(), "not audio".getBytes());
        Mp3SourceActivity source = Robolectric.buildActivity(Mp3SourceActivity.class).setup().get();
        ShadowActivity shadowSource = shadowOf(source);
        shadowSource.receiveResult(shadowSource.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(junk)));
        waitFor(source::isFinishing);
        // Idle so that any toast posted while finishing is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowSource.getResultCode());
        // The toast is the corrupted-file message and the try-another-file hint joined by one
        // space.
        assertEquals(source.getString(R.string.select_audio_error_file_corrupted) + " "
                + source.getString(R.string.try_to_load_another_file_or_use_other_file_manager),
                ShadowToast.getTextOfLatestToast());
    }
}
