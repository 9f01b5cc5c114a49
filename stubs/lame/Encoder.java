/*
 * Stand-in for lame.Encoder (a Java binding of the LAME MP3 encoder that no registry serves): the
 * members the app calls, doing the work with de.sciss:jump3r, a Java port of LAME.
 */
package lame;

import java.io.File;
import java.io.IOException;

import de.sciss.jump3r.Main;

/**
 * Encodes a WAV file into an MP3 file: initialize, optionally setPreset, encode, cleanup.
 */
public class Encoder {

    private final File mSrc;
    private final File mDst;
    private int mPreset;

    public Encoder(File src, File dst) {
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
    }

    /**
     * 0 (the default) encodes with LAME's default settings; any other value is an average bit
     * rate in kbit/s, as LAME's "--preset &lt;kbps&gt;".
     */
    public void setPreset(int preset) {
        mPreset = preset;
    }

    public void encode() throws IOException {
        String[] args;
        if (mPreset == 0) {
            args = new String[] {"--silent", mSrc.getAbsolutePath(), mDst.getAbsolutePath()};
        } else {
            args = new String[] {"--silent", "--preset", String.valueOf(mPreset),
                    mSrc.getAbsolutePath(), mDst.getAbsolutePath()};
        }
        int result;
        try {
            result = new Main().run(args);
        } catch (RuntimeException e) {
            throw new IOException("encoding failed: " + mSrc, e);
        }
        if (result != 0 || !mDst.isFile() || mDst.length() == 0) {
            throw new IOException("encoding failed (" + result + "): " + mSrc);
        }
    }

    public void cleanup() {
        // jump3r closes its files when run returns; nothing is held between calls.
    }
}
