package com.beldenex.timemachine.audio.target;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmplitudeTest {
    private static final int BG = 1, AMPL = 2, SHADOW = 3;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Draws the samples of a WAV into a bitmap of the given width, 3 px high, on a render thread. */
    private Thread render(Bitmap bitmap, int[] buffer, short... samples) throws IOException {
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples)
            pcm.putShort(sample);
        File wav = tmp.newFile("a.wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(new RiffHeaderData(WavAudioFormat.wavFormat(44100, 16, 1), pcm.capacity()).asByteArray());
            out.write(pcm.array());
        }
        final Target target = TargetFactory.createTarget(wav);
        TargetManager manager = new TargetManager(RuntimeEnvironment.getApplication()) {
            @Override
            Target getTarget() {
                return target;
            }
        };
        final Amplitude amplitude = new Amplitude(manager, (short) 1000);
        Thread thread = new Thread(() -> amplitude.updateBitmap(Ranges.of(0, 1), bitmap, buffer,
                BG, AMPL, SHADOW, new AtomicBoolean()));
        thread.start();
        return thread;
    }

    private static void finish(Thread thread) throws InterruptedException {
        for (int i = 0; i < 500 && thread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        assertFalse("the render thread still waits", thread.isAlive());
    }

    @Test
    public void eachColumnTakesItsOwnSamples() throws Exception {
        int[] buffer = new int[12];
        finish(render(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), buffer,
                (short) 1000, (short) 1000, (short) 0, (short) 0, (short) 1000, (short) 1000, (short) 0, (short) 0));
        // The top row: loud, silent, loud, silent.
        assertArrayEquals(new int[] {AMPL, BG, AMPL, BG}, java.util.Arrays.copyOfRange(buffer, 0, 4));
    }

    @Test
    public void bitmapRecycledBeforeItsPixelsArriveEndsTheRender() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Thread thread = render(bitmap, new int[12], (short) 1000, (short) 1000, (short) 0, (short) 0,
                (short) 1000, (short) 1000, (short) 0, (short) 0);
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        bitmap.recycle();
        finish(thread);
    }
}
