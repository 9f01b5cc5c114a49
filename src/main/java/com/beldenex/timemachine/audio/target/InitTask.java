/*
 * Prepares an audio target in the background. It copies the chosen content Uri into the output
 * file or, with no Uri, reuses an output file that must already exist. It then builds a Target
 * from that file, scans its PCM samples inside the DeletedRanges ranges for the peak amplitude,
 * and opens a prepared MediaPlayer wrapped in a Player. Each failure becomes an InitTaskResult
 * holding only the exception, and onPostExecute hands the result to TargetManager.inited on the
 * main thread together with the listener.
 */
package com.beldenex.timemachine.audio.target;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

class InitTask extends AsyncTask<Void, Void, InitTask.InitTaskResult> {

    private final TargetManager mTargetManager;
    private final File mOutput;
    private final Uri mUri;
    private final Context mContext;
    private final ITargetManager.OnTargetInitListener mListener;

    public InitTask(Context context, TargetManager targetManager, Uri source, File output, ITargetManager.OnTargetInitListener listener) {
        mContext = context;
        mTargetManager = targetManager;
        mUri = source;
        mOutput = output;
        mListener = listener;
    }

    private static short abs(short s) {
        return (short) (s < 0 ? Math.min(-s, Short.MAX_VALUE) : s);
    }

    @Override
    protected InitTaskResult doInBackground(Void... params) {
        InputStream in = null;
        OutputStream out = null;
        try {
            if (mUri != null) {
                in = new BufferedInputStream(mContext.getContentResolver().openInputStream(mUri));
                File outFile = mOutput;
                // An existing file is deleted first so the copy starts from an empty file; if the
                // delete fails, the task ends with that IOException as its result.
                if (outFile.exists()) {
                    boolean deleteRes = outFile.delete();
                    if (!deleteRes) {
                        throw new IOException("Could not delete existing file");
                    }
                }
                out = new BufferedOutputStream(new FileOutputStream(outFile));

                byte[] buff = new byte[8192];
                int read = -1;
                // Cancellation is checked before each 8192-byte chunk. A cancelled task returns
                // null, and AsyncTask then calls the empty onCancelled instead of onPostExecute,
                // so the listener hears nothing.
                while (!isCancelled()) {
                    if ((read = in.read(buff)) == -1) {
                        break;
                    }
                    out.write(buff, 0, read);
                }
                if (isCancelled()) {
                    return null;
                }
                out.flush();

            } else {
                // With no Uri the existing output file is reused, and if it is absent the task
                // ends with a FileNotFoundException result.
                if (!mOutput.exists()) {
                    throw new FileNotFoundException("No file for restore");
                }
            }
        } catch (FileNotFoundException e) {
            return InitTaskResult.of(e);
        } catch (IOException e) {
            return InitTaskResult.of(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        final File outFile = mOutput;

        Target outputTarget;
        try {
            outputTarget = TargetFactory.createTarget(outFile);
        } catch (IOException | NullPointerException e) {
            return InitTaskResult.of(e);
        }

        // The peak is taken only over the samples that fall inside the ranges returned here.
        final DeletedRanges deletedRangesObj = DeletedRanges.getInstance(null);
        Ranges deletedRanges = deletedRangesObj.getRanges();
        short maxAmplitudeValue = getMaxAmplitudeValue(deletedRanges, outputTarget);

        // A peak of 0 covers two cases: an all-silent selection, and any IOException while
        // reading, because getMaxAmplitudeValue swallows it. Either way the file is rejected.
        if (maxAmplitudeValue == 0) {
            return InitTaskResult.of(new IllegalArgumentException("Invalid file type"));
        }

        Amplitude amplitude = new Amplitude(mTargetManager, maxAmplitudeValue);

        final Player player;
        // prepare() runs synchronously, which is acceptable because doInBackground runs off the
        // main thread. On any failure the MediaPlayer is released before the error result is
        // returned.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(outFile.getAbsolutePath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            player = new Player(mTargetManager, mediaPlayer);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            mediaPlayer.release();
            return InitTaskResult.of(e);
        }

        return InitTaskResult.of(player, amplitude, outputTarget);
    }

    /**
     * Opens the target file and lets PcmInputStream read the RIFF header, then returns the peak of
     * the samples within ranges. Any IOException, including one from a bad header, is swallowed
     * and yields 0.
     */
    short getMaxAmplitudeValue(Ranges ranges, Target target) {
        short max = 0;
        PcmInputStream pcmIn = null;
        DataInputStream ffin = null;
        try {
            ffin = new DataInputStream(new BufferedInputStream(new FileInputStream(target.file)));
            pcmIn = new PcmInputStream(ffin, ranges, target.file.length());

            max = getMaxAmplitudeValue(pcmIn);
        } catch (IOException e) {
        } finally {
            // Closing the file stream also covers a PCM stream whose header could not be read.
            if (ffin != null) {
                try {
                    ffin.close();
                } catch (IOException e) {
                }
            }
        }
        return max;
    }

    /**
     * abs(-32768) gives 32767, the largest short.
     */
    private short getMaxAmplitudeValue(PcmInputStream stream) throws IOException {
        short max = 0;
        short[] samples = new short[4096];
        LinkedList<Double> amplitudesList = new LinkedList<>();
        while (true) {
            // readSample returns a count of samples. It can return fewer than requested at a range
            // boundary, and it returns -1 once no range is left.
            int count = stream.readSample(samples, 0, samples.length);

            if (count == -1)
                break;

            // Each sample's magnitude is compared with the running peak, so samples -200, 150 and
            // 90 give 200.
            for (int i = 0; i < count; i++) {
                short val = abs(samples[i]);
                if (val > max) {
                    max = val;
                }
            }
        }
        return max;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(InitTaskResult result) {
        // Runs on the main thread. A null result never arrives here, because a cancelled task
        // skips onPostExecute.
        mTargetManager.inited(result, mListener);
    }

    /**
     * Holds either a player, amplitude and target on success, or only an exception on failure; the
     * two factory methods keep those cases apart.
     */
    public static class InitTaskResult {
        public final Player player;
        public final Amplitude amplitude;
        public final Exception exception;
        public final Target target;

        private InitTaskResult(Player player, Amplitude amplitude, Target target, Exception exception) {
            this.player = player;
            this.amplitude = amplitude;
            this.exception = exception;
            this.target = target;
        }

        private static InitTaskResult of(Exception e) {
            return new InitTaskResult(null, null, null, e);
        }

        private static InitTaskResult of(Player player, Amplitude amplitude, Target target) {
            return new InitTaskResult(player, amplitude, target, null);
        }
    }
}
