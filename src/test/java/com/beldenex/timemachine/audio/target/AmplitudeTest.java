/*
 * Tests Amplitude.updateBitmap, which renders a WAV's levels into a pixel buffer sized for a
 * bitmap. render writes an eight-sample WAV, wraps it in a TargetManager that returns that target,
 * and draws on a separate thread. finish keeps idling the main looper while joining, because the
 * render thread waits on work it posts there; the second test recycles the bitmap while that work
 * is pending.
 */
package com.beldenex.timemachine.audio.target;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.beldenex.timemachine.AppHost;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmplitudeTest {
    /**
     * Small distinct values passed as the background, amplitude and shadow colours, so the buffer
     * can be compared to them directly.
     */
    private static final int BG = 1, AMPL = 2, SHADOW = 3;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Draws loud, loud, silent, silent, loud, loud, silent, silent into a 4 x 3 bitmap, on a render thread. */
    private Thread render(Bitmap bitmap, int[] buffer) throws IOException {
        File wav = AppHost.wav(tmp.newFile("a.wav"), (short) 1000, (short) 1000, (short) 0, (short) 0,
                (short) 1000, (short) 1000, (short) 0, (short) 0);
        final Target target = TargetFactory.createTarget(wav);
        TargetManager manager = new TargetManager(RuntimeEnvironment.getApplication()) {
            @Override
            Target getTarget() {
                return target;
            }
        };
        // 1000 is the same value as the loud samples.
        final Amplitude amplitude = new Amplitude(manager, (short) 1000);
        // Ranges.of(0, 1) covers the whole file; the AtomicBoolean is new and never changed by the
        // test.
        Thread thread = new Thread(() -> amplitude.updateBitmap(Ranges.of(0, 1), bitmap, buffer,
                BG, AMPL, SHADOW, new AtomicBoolean()));
        thread.start();
        return thread;
    }

    private static void finish(Thread thread) throws InterruptedException {
        // At most 500 rounds of one idle and a 10 ms join, about 5 s, before the assertion fails.
        for (int i = 0; i < 500 && thread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        assertFalse("the render thread still waits", thread.isAlive());
    }

    @Test
    public void eachColumnTakesItsOwnSamples() throws Exception {
        int[] buffer = new int[12];
        // Eight samples over four columns give two per column: (1000, 1000), (0, 0), (1000, 1000),
        // (0, 0); the buffer holds 4 x 3 = 12 pixels.
        finish(render(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), buffer));
        // The top row: loud, silent, loud, silent.
        assertArrayEquals(new int[] {AMPL, BG, AMPL, BG}, java.util.Arrays.copyOfRange(buffer, 0, 4));
    }

    @Test
    public void bitmapRecycledBeforeItsPixelsArriveEndsTheRender() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Thread thread = render(bitmap, new int[12]);
        // Sleep until the render thread has posted work to the main looper, then recycle the
        // bitmap before that work runs; the test passes as long as the thread still ends.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        bitmap.recycle();
        finish(thread);
    }
}
