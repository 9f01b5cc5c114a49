/*
 * Records 16-bit mono microphone audio at 44100 Hz into a WAV file. run() loops reading
 * AudioRecord buffers, writing samples only while not paused, and tracks RMS amplitude and
 * unpaused elapsed time; after the loop it patches the RIFF and data sizes into the header. Other
 * threads steer the loop through stopRecord, cancelRecord, pause and resume, which change shared
 * flags. The recorder starts paused, so resume must be called before any samples are stored.
 * Start, stop and error callbacks are posted through the Handler.
 */
package com.beldenex.audioeditor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import com.beldenex.pcm.RiffHeaderData;
import com.beldenex.pcm.WavAudioFormat;
import com.beldenex.timemachine.ui.helpers.MediaType;
import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicLong;

import org.jcaki.Bytes;

/**
 * Callbacks of the registered {@link com.beldenex.audioeditor.RecordListener} are posted
 * to the thread that created this recorder.
 */
public class VoiceRecorder implements IVoiceRecorder {

    public static final int CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int SAMPLE_RATE = 44100;
    /**
     * Minimum buffer size from AudioRecord, reused below as the short-array length, the read size
     * and the output stream's buffer size.
     */
    public static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, FORMAT);

    /**
     * Header template written with a data size of 0; run() overwrites its size fields once the
     * sample count is known.
     */
    private static final RiffHeaderData HEADER;

    // Translate the AudioRecord channel/encoding constants into WAV channel count and bit depth
    static {
        int bitsPerSample = 16;
        int channelCount = 8;
        switch (CHANNELS) {
            case AudioFormat.CHANNEL_IN_STEREO:
                channelCount = 2;
                break;
            case AudioFormat.CHANNEL_IN_MONO:
                channelCount = 1;
                break;
            default:
                break;
        }
        switch (FORMAT) {
            case AudioFormat.ENCODING_PCM_16BIT:
                bitsPerSample = 16;
                break;
            case AudioFormat.ENCODING_PCM_8BIT:
                bitsPerSample = 8;
                break;
            default:
                break;
        }
        HEADER = new RiffHeaderData(WavAudioFormat.wavFormat(SAMPLE_RATE, bitsPerSample, channelCount), 0);
    }

    private final Context mContext;
    private Handler mHandler;

    /**
     * Starts true so run() enters the loop; stopRecord clears it from another thread, ending the
     * loop after the current read.
     */
    private volatile boolean mRecording = true;
    private double mAmplitude = 0;
    private int mSize;
    /**
     * Starts true: until resume() is called, samples are read and measured but neither written to
     * the file nor counted in the record time.
     */
    private volatile boolean mPaused = true;
    private boolean mCancelRecord;
    /**
     * Running peak of the RMS amplitude, never below its start value of 1.
     */
    private double mMaxAmplitude = 1;
    /**
     * Milliseconds of unpaused recording, summed from elapsedRealtime deltas between loop passes.
     */
    private AtomicLong mTime = new AtomicLong(0);

    private RecordListener mRecordListener;

    public VoiceRecorder(Context context, RecordListener recordListener) {
        mContext = context;
        mRecordListener = recordListener;
        mHandler = new Handler();
    }


    /**
     * Writes the low byte and then the high byte, giving the little-endian order WAV PCM data
     * uses; write(int) keeps only the low 8 bits of each shifted value.
     */
    private static void writeShort(DataOutputStream output, short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    @Override
    public void run() {
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNELS,
                                               FORMAT, BUFFER_SIZE);

        final File mediaFile = StorageHelper.getOutputMediaFile(MediaType.AUDIO_WAV, mContext);

        if (!mediaFile.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                mediaFile.createNewFile();
            } catch (IOException e) {
                recordError(e.getMessage());
                recorder.release();
                return;
            }
        }

        // Counts samples written, not bytes; the header patch below doubles it for 16-bit data.
        mSize = 0;
        DataOutputStream output = null;
        short buff[] = new short[BUFFER_SIZE];
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RecordListener listener = getCallback();
                    if (VoiceRecorder.this.getCallback() != null) {
                        listener.onRecordStart();
                    }
                }
            });
            output = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(mediaFile), BUFFER_SIZE));
            output.write(HEADER.asByteArray());
            int readSize;
            long t1 = SystemClock.elapsedRealtime();
            // If stopRecord ran before this point, the microphone is never started and the file
            // holds only the header.
            if (mRecording) {
                recorder.startRecording();
                while (mRecording) {
                    double v = 0;
                    readSize = recorder.read(buff, 0, BUFFER_SIZE);
                    if (readSize == AudioRecord.ERROR_INVALID_OPERATION
                        || readSize == AudioRecord.STATE_UNINITIALIZED) {
                        throw new IOException("unable to get access to microphone code: "
                                              + readSize);
                    } else {
                        int count = 0;
                        for (int i = 0; i < readSize; i++) {
                            if (!mPaused) {
                                writeShort(output, buff[i]);
                                count++;
                            }
                            // Adds each sample squared over readSize, so sqrt(v) is the buffer's
                            // RMS; samples 3 and 4 give 9/2 + 16/2 = 12.5 and an amplitude of
                            // about 3.54. This runs even while paused, so the level stays live.
                            v += ((double) buff[i] / readSize) * buff[i];
                        }
                        // Skipped when nothing was read, keeping the previous amplitude.
                        if (readSize > 0) {
                            mAmplitude = Math.sqrt(v);
                            if (mAmplitude > mMaxAmplitude) {
                                mMaxAmplitude = mAmplitude;
                            }
                        }
                        mSize += count;
                    }

                    long t2 = SystemClock.elapsedRealtime();
                    final long dt = t2 - t1;
                    // t1 advances even while paused, so paused time is dropped rather than added
                    // later on resume.
                    t1 = t2;
                    if (!mPaused) {
                        mTime.addAndGet(dt);
                    }

                }
            }
            output.flush();
            recorder.release();
        } catch (IOException | IllegalStateException e) {
            // On a start, read or write failure the header sizes are left at 0 and no stop
            // callback is posted.
            recordError(e.getMessage());
            recorder.release();
            return;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }

        RandomAccessFile randomAccessWriter = null;
        try {
            randomAccessWriter = new RandomAccessFile(mediaFile, "rw");
            // Offset 4 holds the RIFF chunk size, 36 plus the data bytes; one second of mono audio
            // is 44100 samples, 88200 bytes, so 88236 is stored.
            randomAccessWriter.seek(4); // Write size to RIFF header
            randomAccessWriter.write(Bytes.toByteArray(36 + mSize * 2, false));

            // Offset 40 holds the data chunk size, the PCM byte count alone.
            randomAccessWriter.seek(40); // Write size to Subchunk2Size field
            randomAccessWriter.write(Bytes.toByteArray(mSize * 2, false));
        } catch (IOException e) {
            recordError(e.getMessage());
            return;
        } finally {
            if (randomAccessWriter != null) {
                try {
                    randomAccessWriter.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }
        mRecording = false;
        // A cancelled recording still leaves the finished file on disk; only the stop callback is
        // withheld.
        if (!mCancelRecord) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RecordListener listener = getCallback();
                    if (VoiceRecorder.this.getCallback() != null) {
                        listener.onRecordStop(mediaFile);
                    }
                }
            });
        }
    }

    /**
     * The listener is looked up when the posted Runnable runs on the Handler's thread, not at the
     * moment the error occurs.
     */
    private void recordError(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RecordListener listener = getCallback();
                if (listener != null) {
                    listener.onRecordError(message);
                }
            }
        });
    }


    @Override
    public double getAmplitude() {
        return mAmplitude;
    }

    @Override
    public void stopRecord() {
        mRecording = false;
    }

    @Override
    public void cancelRecord() {
        // Set before stopping so the flag is already in place when run() checks it after the loop
        // ends.
        mCancelRecord = true;
        stopRecord();
    }

    @Override
    public void pause() {
        mPaused = true;
    }

    @Override
    public void resume() {
        mPaused = false;
    }

    @Override
    public double getMaxAmplitude() {
        return mMaxAmplitude;
    }

    @Override
    public boolean isRecorded() {
        // True once at least one sample has been written, meaning some audio was captured while
        // resumed.
        return mSize > 0;
    }

    @Override
    public long getRecordTime() {
        return mTime.get();
    }

    private RecordListener getCallback() {
        return mRecordListener;
    }
}
