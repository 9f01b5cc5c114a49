/*
 * Writes an edited copy of a recording on a background thread. The source is read through a
 * PcmInputStream built from the kept Ranges, and its header and data bytes are streamed into the
 * result file. The size fields in that header are then patched in place with the number of data
 * bytes actually written. The optional second file is filled from the patched result. The outcome,
 * a file or the IOException that stopped the work, reaches the listener on the UI thread through
 * onPostExecute.
 */
package com.beldenex.timemachine.audio.target;

import android.os.AsyncTask;

import com.beldenex.timemachine.ui.helpers.StorageHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.jcaki.Bytes;

class CommitTask extends AsyncTask<Void, Void, CommitTask.CommitTaskResult> {

    private final File mFile;

    private CommitingListener mListener;
    /**
     * Destination of the edited recording; FileOutputStream creates or truncates it, and it is
     * reopened afterwards for patching.
     */
    protected File mResult;

    /**
     * Outcome handed to the listener: on failure exception is set and result is null, on success
     * exception is null and result is the written file.
     */
    public static class CommitTaskResult {
        public final Exception exception;
        public final File result;
        public final File resultCopy;

        public CommitTaskResult(Exception exception, File result) {
            this.exception = exception;
            this.result = result;
            this.resultCopy = null;
        }

        public CommitTaskResult(Exception exception, File result, File resultCopy) {
            this.exception = exception;
            this.result = result;
            this.resultCopy = resultCopy;
        }
    }

    private Ranges mRanges;
    /**
     * Optional file that receives a copy of the finished result; null skips the copy.
     */
    private File mOutputCopy;

    public CommitTask(CommitingListener listener, Ranges ranges, File file, File result, File outputCopy) {
        mRanges = ranges;
        mResult = result;
        mListener = listener;
        mFile = file;
        mOutputCopy = outputCopy;
    }

    @Override
    protected CommitTaskResult doInBackground(Void... params) {
        // Counts only the data bytes after the header, which is what both size fields written
        // below need.
        int totalSize = 0;

        PcmInputStream in = null;
        DataInputStream src = null;
        OutputStream bos = null;
        try {
            src = new DataInputStream(new BufferedInputStream(new FileInputStream(mFile)));
            in = new PcmInputStream(src, mRanges, mFile.length());

            bos = new BufferedOutputStream(new FileOutputStream(mResult));

            // The header goes out before any data, while the data length is still unknown, so its
            // size fields are overwritten in the second phase.
            bos.write(in.getHeader().asByteArray());

            byte[] buffIn = new byte[8192];
            int readSize = 0;
            // read returns -1 once the stream is exhausted; every chunk written is added to
            // totalSize.
            while ((readSize = in.read(buffIn, 0, buffIn.length)) != -1) {
                bos.write(buffIn, 0, readSize);
                totalSize += readSize;
            }
            bos.flush();
        } catch (FileNotFoundException e) {
            return new CommitTaskResult(e, null);
        } catch (IOException e) {
            return new CommitTaskResult(e, null);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
            // Closing the file stream also covers a PCM stream whose header could not be read.
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                }
            }
        }

        // Reached only when the copy above succeeded, since both catch blocks return.
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(mResult, "rw");
            // In the canonical WAV layout the field at offset 4 is the RIFF chunk size: the 36
            // header bytes after it plus the data, so 1000 data bytes give 1036.
            file.seek(4); // to the size of ChunkdID
            file.write(Bytes.toByteArray(totalSize + 36, false)); // 36+data length

            // Offset 40 holds the data chunk length, so for 1000 data bytes it is simply 1000.
            file.seek(40); // Subchunk2Size
            file.write(Bytes.toByteArray(totalSize, false)); // data length
            // Copying only after both patches means the copy carries the corrected sizes too.
            if (mOutputCopy != null) {
                StorageHelper.copy(mResult, mOutputCopy);
            }
            return new CommitTaskResult(null, mResult, mOutputCopy);
        } catch (IOException e) {
            // An IOException while patching or copying yields a failure result, even though the
            // data was already written to mResult.
            return new CommitTaskResult(e, null);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(CommitTaskResult result) {
        // AsyncTask calls this on the UI thread; the listener receives failures as well as
        // successes, so it must not be null.
        mListener.onCommited(result);
    }

    interface CommitingListener {
        void onCommited(CommitTaskResult result);
    }
}
