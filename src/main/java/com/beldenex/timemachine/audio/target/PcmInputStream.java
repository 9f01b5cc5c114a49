/*
 * Reads 16-bit PCM from a RIFF stream and returns only the samples inside a sequence of Ranges.
 * The constructor consumes the header. Each public read call takes the next range when none is
 * active. The private read(int) then skips forward to the range start, zero-fills any part before
 * the data start, and reads up to the range end. Two bytes make one sample: readSample joins them
 * low byte first, readSampleOriginalEndian high byte first.
 */
package com.beldenex.timemachine.audio.target;

import com.arellomobile.android.anlibsupport.logger.SysLog;
import com.beldenex.pcm.RiffHeaderData;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;

public class PcmInputStream implements Closeable {
    private final byte mBuffer[] = new byte[8192];
    private final RiffHeaderData mHeader;
    private final DataInputStream mIn;
    private final Ranges mRanges;
    private Ranges.Range mRange;
    /**
     * Counts the samples consumed from the data so far, including skipped ones. It only grows, so
     * ranges are expected in ascending order.
     */
    private int mReadedSamples;

    public PcmInputStream(DataInputStream in, Ranges ranges, long fileLength) throws IOException {
        mIn = in;
        mRanges = ranges;
        mHeader = RiffHeaderData.readFrom(mIn, fileLength);
    }

    public RiffHeaderData getHeader() {
        return mHeader;
    }

    public int read(byte[] buffer, int offset, int size) throws IOException {
        if (mRange == null) {
            mRange = mRanges.next();
            if (mRange == null) {
                return -1;
            }
        }

        // size is in bytes here while read(int) counts samples, hence the halving.
        int newSize = (size) / 2;
        int readReal = read(newSize);
        System.arraycopy(mBuffer, 0, buffer, offset, readReal);
        return readReal;
    }

    public int readSampleOriginalEndian(short[] buffer, int offset, int size) throws IOException {
        if (mRange == null) {
            mRange = mRanges.next();
            if (mRange == null) {
                return -1;
            }
        }

        int readReal = read(size);
        int j = offset;
        for (int i = 0; i < readReal; i += 2) {
            buffer[j++] = (short) ((mBuffer[i] << 8) & 0xFF00 | mBuffer[i + 1] & 0x00FF);
        }
        return readReal / 2;
    }

    public int readSample(short[] buffer, int offset, int size) throws IOException {
        if (mRange == null) {
            mRange = mRanges.next();
            if (mRange == null) {
                return -1;
            }
        }

        int readReal = read(size);
        int j = offset;
        for (int i = 0; i < readReal; i += 2) {
            // For example, bytes 0x34 and 0x12 become the sample 0x1234.
            buffer[j++] = (short) ((mBuffer[i + 1] << 8) & 0xFF00 | mBuffer[i] & 0x00FF);
        }
        return readReal / 2;
    }

    private int read(int size) throws IOException {
        int readed;
        try {
            final long totalSamples = mHeader.getSampleCount();

            int start = (int) (mRange.getStartTotal(totalSamples));
            int end = (int) (mRange.getEndTotal(totalSamples));

            int read = -1;
            if (mReadedSamples < start) {
                // Skipping is in bytes, two per sample, so moving from sample 0 to a range
                // starting at sample 100 skips 200 bytes.
                mIn.skipBytes(((start - mReadedSamples) * 2));
                mReadedSamples = (start);
            }

            int shouldRead = end - mReadedSamples;


            // A negative start means the range begins before the data. Those samples are served as
            // zeros and are not counted in mReadedSamples.
            int zeroSamples = (start > 0) ? 0 : 0 - start;

            if (start < 0) {
                SysLog.e("TM", "FAKE SAMPLES READING");
                read = Math.min(zeroSamples * 2, Math.min(mBuffer.length, size * 2));
                for (int i = 0; i < read; i++) {
                    mBuffer[i] = 0;
                }
                if (read % 2 != 0) {
                    mBuffer[read] = 0;
                    read++;
                }
            }

            int offset = (read < 0) ? 0 : read;

            if (shouldRead < 0) {
                if (Math.abs(end) < 1.0e-5) {
                    mRange = null;
                }
            } else {
                // The read is capped by what the range still needs, by the buffer size and by the
                // caller's request, less any zero padding already placed.
                int count = mIn.read(mBuffer, offset, Math.min(shouldRead * 2, Math.min(mBuffer.length, size * 2) - offset));
                // A stream that ends before the range end ends the range.
                if (count < 0) {
                    count = 0;
                    mRange = null;
                }
                // The padding stays in front of the data read after it.
                read = offset + count;
                // An odd byte count is completed with one more byte, so no half sample is
                // returned.
                if (read % 2 != 0) {
                    mBuffer[read] = mIn.readByte();
                    read++;
                }

                readed = ((read - offset) / 2);
                mReadedSamples += readed;

                // Reaching the range end clears mRange, so the next call moves on to the next
                // range. A call can therefore return fewer samples than asked.
                if (mReadedSamples == end) {
                    mRange = null;
                }
            }
            return read;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
