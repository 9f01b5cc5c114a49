/*
 * Renders the waveform of the target PCM file into an int pixel buffer, which the main thread then
 * copies into a Bitmap. updateBitmap opens the file through a PcmInputStream limited to the kept
 * ranges and chooses between two readers. readMorePixels runs when there are no more samples than
 * columns and spreads each sample over several columns; readMoreSamples folds each run of samples
 * into one root-mean-square column. Both draw through drawLine, stop once the cancel signal is
 * set, and finish with postBuffer. The bitmap's own monitor guards every recycled check and pixel
 * copy, and invalidate() turns later renders into no-ops.
 */
package com.beldenex.timemachine.audio.target;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.arellomobile.android.anlibsupport.common.SdkVersionUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

class Amplitude implements IAmplitude {
	/**
	 * Main-thread handler whose messages are marked asynchronous when SdkVersionUtils.geVersion
	 * accepts LOLLIPOP_MR1, so synchronization barriers on the main looper do not hold them back.
	 */
	protected static final Handler HANDLER = new Handler(Looper.getMainLooper()) {
		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			if (SdkVersionUtils.geVersion(Build.VERSION_CODES.LOLLIPOP_MR1)) {
				msg.setAsynchronous(true);
			}
			return super.sendMessageAtTime(msg, uptimeMillis);
		}
	};
	private static final HandlerThread AMPLITUDE_THREAD = new HandlerThread("Amplitude thread");

	protected static final Handler AMPLITUDE_HANDLER;

	public static final float SHADOW_PART = 1f / 3f;
	public static final float REAL_PART = 1f - SHADOW_PART;
	static {
		AMPLITUDE_THREAD.start();
		AMPLITUDE_HANDLER = new Handler(AMPLITUDE_THREAD.getLooper());
	}

	private final TargetManager mTargetManager;
	private final short mMax;

	/**
	 * Short.MIN_VALUE has no positive short, so abs(-32768) gives 32767.
	 */
	private static short abs(short value) {
		return value < 0 ? (short) Math.min(-value, Short.MAX_VALUE) : value;
	}

	public Amplitude(TargetManager targetManager, short max) {
		mTargetManager = targetManager;
		mMax = max;
	}

	/**
	 * Volatile because invalidate() and the render path may run on different threads.
	 */
	private volatile boolean mValid = true;

	void invalidate() {
		mValid = false;
	}

	void checkValid() {
		if (!mValid) {
			throw new IllegalStateException("Amplitude is not in valid state");
		}
	}

	double getSize(IDeletedRanges deletedRanges) {
		// Total length of the kept ranges, measured against the player duration, which counts as 0
		// while the target manager is not initialized.
		return deletedRanges.getRanges().getSumTotal(getDuration());
	}

	private int getDuration() {
		return mTargetManager.isInitialized() ? mTargetManager.getPlayer().getDuration() : 0;
	}

	@Override
	public DynamicAmplitudeDrawable getDynamicAmplitudeDrawable(IDeletedRanges deletedRanges) {
		return new DynamicAmplitudeDrawable(this, deletedRanges);
	}

	@Override
	public AmplitudeDrawable getStaticAmplitudeDrawable(IDeletedRanges deletedRanges) {
		return new StaticAmplitudeDrawable(this, deletedRanges);
	}

	void updateBitmap(Ranges ranges, Bitmap bitmap, final int[] buffer, int bgColor, int amplColor, int amplShadowColor, AtomicBoolean cancelSignal) {
		// Nothing is drawn after invalidate(). Read errors below are swallowed and leave the
		// bitmap as it was.
		if (mValid) {
			final Target target = mTargetManager.getTarget();
			PcmInputStream is = null;
			try {
				is = new PcmInputStream(new DataInputStream(new BufferedInputStream(new FileInputStream(target.file))),
						ranges, target.file.length());

				int width;
				synchronized (bitmap) {
					if (bitmap.isRecycled()) {
						return;
					}
					width = bitmap.getWidth();
				}

				// A sample count of 0 makes this ratio infinite, which takes the readMorePixels
				// branch.
				double sampleCount = ranges.getSumTotal(is.getHeader().getSampleCount());
				// At least one pixel per sample: stretch samples, otherwise aggregate them
				if (width / sampleCount >= 1) {
					readMorePixels(is, bitmap, buffer, ranges, bgColor, amplColor, amplShadowColor, cancelSignal);
				} else {
					readMoreSamples(is, bitmap, buffer, ranges, bgColor, amplColor, amplShadowColor, cancelSignal);
				}
			} catch (FileNotFoundException ignored) {
			} catch (IOException ignored) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	private void readMorePixels(PcmInputStream is, Bitmap bitmap, int[] buffer, Ranges ranges, int bgColor, int amplColor, int amplShadowColor, AtomicBoolean cancelSignal) throws IOException {
		int height;
		int width;
		synchronized (bitmap) {
			if (bitmap.isRecycled()) {
				return;
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}

		int sampleCount = (int) ranges.getSumTotal(is.getHeader().getSampleCount());
		// Truncated: with 1000 columns and 300 samples this is 3, so 900 columns are drawn and the
		// last 100 keep whatever the buffer already held.
		int pixelPerSample = (int) ((float)width / sampleCount);

		short[] buff = new short[4096];
		int read;
		int x = 0;
		int i;
		int j;
		while ((read = is.readSample(buff, 0, buff.length)) != -1) {
			for (i = 0; i < read; ++i) {
				short sample = abs(buff[i]);
				for (j = 0; j < pixelPerSample; ++j) {
					if(!drawLine(buffer, width, height, x, sample, bgColor, amplColor, amplShadowColor, cancelSignal)) {
						return;
					}
					x++;
				}
			}
		}
		postBuffer(bitmap, buffer, width, height);
	}

	private void readMoreSamples(PcmInputStream is, Bitmap bitmap, int[] buffer, Ranges ranges, int bgColor, int amplColor, int amplShadowColor, AtomicBoolean cancelSignal) throws IOException {
		int height;
		int width;
		synchronized (bitmap) {
			if (bitmap.isRecycled()) {
				return;
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}

		int sampleCount = (int) Math.floor(ranges.getSumTotal(is.getHeader().getSampleCount()));
		float sPPF = sampleCount / (float) width;
		// At least 1, since this branch runs only when samples outnumber columns. With 10000
		// samples over 300 columns it is 33, so 9900 samples fill the width and the loop stops
		// before reading the rest.
		int samplePerPixel = (int) Math.floor(sPPF);
		short[] buff = new short[4096];
		int read;
		long sample = 0;
		int i;
		int cur;
		int x = 0;
		int collected = 0;
		int max = 0;
		LinkedList<Integer> integers = new LinkedList<Integer>();
		int summ = 0;
		while ((read = is.readSample(buff, 0, buff.length)) != -1 && x < width) {
			for (i = 0; i < read && x < width; ++i) {
				if(collected < samplePerPixel) {
					cur = abs(buff[i]);
					sample += cur;
					if(cur > max) {max = cur;}
					collected++;
					// Each square is divided before it is added, so summ never exceeds the square
					// of the loudest sample and stays within int range. Its square root is the
					// column's root-mean-square level.
					summ += (cur * cur) / samplePerPixel;
				}
				// A full column is drawn as soon as its last sample is in.
				if (collected == samplePerPixel) {
					long s = sample / collected;
					sample /= samplePerPixel;
					// Columns drawn here use Color.GRAY below the border instead of the shadow
					// colour passed in.
					if(!drawLine(buffer, width, height, x, (long)Math.sqrt(summ), bgColor, amplColor, Color.GRAY, cancelSignal)) {
						return;
					}
					integers.clear();
					x++;
					collected = 0;
					max = 0;
					summ = 0;
				}
			}
		}
		// Reached only when the stream ended partway through a column; that partial level is then
		// repeated across every column still left.
		if(collected != 0) {
			long s = sample/collected;
			while(x < width) {
				if(!drawLine(buffer, width, height, x, (long)Math.sqrt(summ), bgColor, amplColor, Color.GRAY, cancelSignal)) {
					return;
				}
				x++;
			}
		}
		postBuffer(bitmap, buffer, width, height);
	}

	/**
	 * Blocks the rendering thread until the main thread has copied the buffer, so the buffer can
	 * be reused once this returns. An interrupt ends the wait early; the main thread never waits.
	 */
	private void postBuffer(Bitmap bitmap, int[] buffer, int width, int height) {
		final CountDownLatch copied = new CountDownLatch(1);
		HANDLER.post(new Runnable() {
			@Override
			public void run() {
				// A bitmap recycled meanwhile takes no pixels, and the render thread is still let go.
				synchronized (bitmap) {
					if (!bitmap.isRecycled()) {
						bitmap.setPixels(buffer, 0, width, 0, 0, width, height);
					}
				}
				copied.countDown();
			}
		});
		try {
			copied.await();
		} catch (InterruptedException ignored) {
		}
	}

	private boolean drawLine(int[] buffer, int width, int height, int x, long sample, int bgColor, int amplColor, int amplShadowColor, AtomicBoolean cancelSignal) {
		// Returns false at once when cancelled, and callers then return without posting the
		// buffer.
		if (!cancelSignal.get()) {
			int y;
			int idx;
			// The border sits two thirds of the way down. With height 90, mMax 32767 and a sample
			// of 16384, value is about 45: rows 30 to 59 get the amplitude colour, rows 60 to 75
			// the shadow colour, and the rest the background.
			float value = (height / (float) mMax) * sample;
			int shadowBorderY = (int) (height * REAL_PART);
			for (y = 0; y < height; ++y) {
				idx = x + y * width;
				// An index past the end of the buffer ends this column early, but the column still
				// counts as drawn.
				if(idx >= buffer.length) return true;
				if (y < shadowBorderY - REAL_PART * value
						|| y > shadowBorderY + SHADOW_PART * value) {
					buffer[idx] = bgColor;
				} else if (y < shadowBorderY) {
					buffer[idx] = amplColor;
				} else {
					buffer[idx] = amplShadowColor;
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
