/*
 * Samples a recorder's amplitude every 20 ms on the main looper into a ring buffer and serves the
 * newest samples to a drawing view. start posts the sampling runnable and stop removes it. Each
 * run writes one sample at mPosition, then advances mPosition, wrapping to 0. It also raises mMax
 * when the recorder reports a larger maximum. fill reads backwards from the slot before mPosition,
 * so callers get the newest samples first.
 */
package com.beldenex.audioeditor;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;

public class AmplitudeController implements IAmplitudeController {

    /**
     * On API 22 and up, every message is marked asynchronous, which lets it pass synchronization
     * barriers in the main queue.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            if (SdkVersionUtils.geVersion(Build.VERSION_CODES.LOLLIPOP_MR1)) {
                msg.setAsynchronous(true);
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    };

    private static final double FULL_CAPACITY_COEFFICIENT = 1.5;

    private final int mLength;
    private final int mSourceLength;
    private int[] mSource;
    private volatile int mPosition = 0;
    /**
     * Starting scale for callers; it only ever grows and clear leaves it as is.
     */
    private int mMax = 1000;
    private IVoiceRecorder mVoiceRecorder;
    private UpdateSourceRunnable mUpdateSourceRunnable = new UpdateSourceRunnable();

    public AmplitudeController(IVoiceRecorder voiceRecorder, int length) {
        this.mVoiceRecorder = voiceRecorder;
        this.mLength = length;
        // The ring holds 1.5 times the requested length; for example, a length of 100 gives 150
        // slots.
        mSourceLength = (int) (mLength * FULL_CAPACITY_COEFFICIENT);
        mSource = new int[mSourceLength];
    }

    @Override
    public void fill(int[] array) {
        // mPosition is the next write slot, so the newest sample is one behind it. When mPosition
        // is 0, the first read wraps to the last slot.
        int position = mPosition - 1;
        for (int i = 0; i < array.length; i++) {
            if (position < 0) {
                position = mSourceLength-1;
            }
            array[i] = mSource[position];
            position--;
        }
    }

    @Override
    public int getMax() {
        return mMax;
    }

    @Override
    public void start() {
        mUpdateSourceRunnable.start();

    }

    @Override
    public void stop() {
        mUpdateSourceRunnable.end();

    }

    @Override
    public void clear() {
        // Zeroes the samples and the write position, so the next fill returns zeros until new
        // samples arrive.
        mPosition = 0;
        for (int i = 0; i < mSourceLength; i++) {
            mSource[i] = 0;
        }
    }

    private final class UpdateSourceRunnable implements Runnable {

        private static final long DELAY = 20;

        public void start() {
            HANDLER.postDelayed(this, DELAY);
        }

        public void end() {
            HANDLER.removeCallbacks(this);
        }

        @Override
        public void run() {
            final int amplitude;
            if (mVoiceRecorder == null) {
                amplitude = 0;
            } else {
                // A null recorder records silence instead of failing.
                amplitude = updateAmplitudeParams(mVoiceRecorder.getAmplitude(), mVoiceRecorder.getMaxAmplitude());
            }
            // Write first, then advance, so mPosition always points at the oldest slot, the one to
            // overwrite next.
            mSource[mPosition] = amplitude;
            mPosition++;
            if (mPosition == mSourceLength) {
                mPosition = 0;
            }
            // The runnable reschedules itself, so sampling continues until end removes it.
            HANDLER.postDelayed(this, DELAY);
        }

        private int updateAmplitudeParams(double amplitude, double maxAmplitude) {
            // mMax never decreases, so a loud burst keeps the scale raised for the rest of this
            // controller's life.
            if (mMax < maxAmplitude) {
                mMax = (int) maxAmplitude;
            }
            return (int) amplitude;
        }

    }

}
