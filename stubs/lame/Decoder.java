/*
 * Stand-in for lame.Decoder (a Java binding of LAME's MP3 decoder that no registry serves): the
 * members the app calls, doing the work with de.sciss:jump3r, a Java port of LAME. jump3r keeps the
 * MP3's rate and channels; the result is brought here to the app's reference format, 44.1 kHz
 * 16-bit mono (channels averaged, rate converted by linear interpolation).
 */
package lame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import de.sciss.jump3r.Main;

/**
 * Decodes an MP3 file into a 44.1 kHz 16-bit mono WAV file: initialize, decode, cleanup.
 */
public class Decoder {

    private static final int OUT_RATE = 44100;
    private static final int HEADER_SIZE = 44;

    private final File mSrc;
    private final File mDst;
    private File mTemp;

    public Decoder(File src, File dst) {
        mSrc = src;
        mDst = dst;
    }

    /**
     * @throws IOException when the source can't be read
     */
    public void initialize() throws IOException {
        if (!mSrc.isFile() || !mSrc.canRead()) {
            throw new IOException("unable to read " + mSrc);
        }
        mTemp = new File(mDst.getAbsolutePath() + ".decode.wav");
    }

    public void decode() throws IOException {
        if (mTemp == null) {
            throw new IOException("not initialized");
        }
        int result;
        try {
            result = new Main().run(new String[] {"--silent", "--decode",
                    mSrc.getAbsolutePath(), mTemp.getAbsolutePath()});
        } catch (RuntimeException e) {
            throw new IOException("decoding failed: " + mSrc, e);
        }
        if (result != 0 || !mTemp.isFile() || mTemp.length() < HEADER_SIZE) {
            throw new IOException("decoding failed (" + result + "): " + mSrc);
        }
        toReferenceFormat(mTemp, mDst);
    }

    public void cleanup() {
        if (mTemp != null && mTemp.exists()) {
            //noinspection ResultOfMethodCallIgnored
            mTemp.delete();
        }
    }

    /**
     * Reads jump3r's 16-bit WAV (canonical 44-byte header) and writes it as 44.1 kHz mono.
     */
    private static void toReferenceFormat(File src, File dst) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(src)));
        OutputStream out = null;
        long count = 0;
        try {
            byte[] header = new byte[HEADER_SIZE];
            in.readFully(header);
            int channels = le16(header, 22);
            int rate = le32(header, 24);
            int bits = le16(header, 34);
            if (bits != 16 || channels < 1 || rate <= 0) {
                throw new IOException("unexpected decoder output: " + bits + " bit, " + channels
                        + " channels, " + rate + " Hz");
            }
            out = new BufferedOutputStream(new FileOutputStream(dst));
            out.write(new byte[HEADER_SIZE]);

            // output sample k sits at source frame k * step, between frames base and base + 1
            double step = (double) rate / OUT_RATE;
            long base = 0;
            int a = readFrame(in, channels);
            int b = readFrame(in, channels);
            while (a != Integer.MIN_VALUE) {
                double pos = count * step;
                while (pos < base + 1 && (b != Integer.MIN_VALUE || pos <= base)) {
                    int next = b == Integer.MIN_VALUE ? a : b;
                    int v = (int) Math.round(a + (next - a) * (pos - base));
                    out.write(v & 0xFF);
                    out.write((v >> 8) & 0xFF);
                    pos = ++count * step;
                }
                if (b == Integer.MIN_VALUE) {
                    break;
                }
                a = b;
                b = readFrame(in, channels);
                base++;
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        RandomAccessFile file = new RandomAccessFile(dst, "rw");
        try {
            file.write(wavHeader(count * 2));
        } finally {
            file.close();
        }
    }

    /**
     * One frame averaged over its channels, or Integer.MIN_VALUE at the end of the data.
     */
    private static int readFrame(DataInputStream in, int channels) throws IOException {
        int sum = 0;
        try {
            for (int c = 0; c < channels; c++) {
                sum += Short.reverseBytes(in.readShort());
            }
        } catch (EOFException e) {
            return Integer.MIN_VALUE;
        }
        return sum / channels;
    }

    private static byte[] wavHeader(long dataSize) {
        byte[] h = new byte[HEADER_SIZE];
        ascii(h, 0, "RIFF");
        put32(h, 4, (int) (dataSize + 36));
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        put32(h, 16, 16);
        put16(h, 20, 1);
        put16(h, 22, 1);
        put32(h, 24, OUT_RATE);
        put32(h, 28, OUT_RATE * 2);
        put16(h, 32, 2);
        put16(h, 34, 16);
        ascii(h, 36, "data");
        put32(h, 40, (int) dataSize);
        return h;
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int off) {
        return le16(b, off) | le16(b, off + 2) << 16;
    }

    private static void put16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void put32(byte[] b, int off, int v) {
        put16(b, off, v);
        put16(b, off + 2, v >> 16);
    }

    private static void ascii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }
}
