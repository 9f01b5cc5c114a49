/*
 * Acts as the RendererBuilder that reads only the duration. It opens the Uri through the content
 * resolver and walks ISO base media boxes, going into moov until it finds mvhd, then converts that
 * box's duration to milliseconds. The result or failure goes straight back to the DemoPlayer on
 * the calling thread.
 */
package com.beldenex.timemachine.exoplayer;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the duration of an MP4 / 3GP file (ISO base media) from its movie header box
 * (moov/mvhd).
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context mContext;
    private final String mUserAgent;
    private final Uri mUri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        mContext = context;
        mUserAgent = userAgent;
        mUri = uri;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        long durationMs;
        try {
            // A null stream is turned into an IOException so that it takes the same error path.
            InputStream in = mContext.getContentResolver().openInputStream(mUri);
            if (in == null) {
                throw new IOException("unable to open " + mUri);
            }
            try {
                // Long.MAX_VALUE marks the top level as having no known end; the walk stops at
                // mvhd or with an EOFException.
                durationMs = readDurationMs(new DataInputStream(in), Long.MAX_VALUE);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            player.onRenderersError(e);
            return;
        }
        player.onRenderers(durationMs);
    }

    /**
     * Walks the boxes of one level (up to end bytes), descending into moov, until mvhd.
     */
    private static long readDurationMs(DataInputStream in, long end) throws IOException {
        long position = 0;
        while (position + 8 <= end) {
            // Box sizes are big-endian 32-bit, masked to stay unsigned.
            long size = in.readInt() & 0xFFFFFFFFL;
            int type = in.readInt();
            long header = 8;
            // Size 1 means a 64-bit size follows the type, making the header 16 bytes; size 0
            // means the box runs to the end of the enclosing range.
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - position;
            }
            // A size smaller than its own header would give a negative skip and move the position
            // backwards.
            if (size < header) {
                throw new IOException("bad box size " + size);
            }
            if (type == box("moov")) {
                // Descends with the moov body as the new range and positions counting from 0;
                // whatever this returns or throws is final, and boxes after moov are not read.
                return readDurationMs(in, size - header);
            }
            if (type == box("mvhd")) {
                int version = in.readUnsignedByte();
                skip(in, 3); // flags
                long timescale;
                long duration;
                // Version 1 has 64-bit creation and modification times and duration; version 0
                // uses 32 bits for all three.
                if (version == 1) {
                    skip(in, 16); // creation and modification time
                    timescale = in.readInt() & 0xFFFFFFFFL;
                    duration = in.readLong();
                } else {
                    skip(in, 8);
                    timescale = in.readInt() & 0xFFFFFFFFL;
                    duration = in.readInt() & 0xFFFFFFFFL;
                }
                if (timescale == 0) {
                    throw new IOException("mvhd without a timescale");
                }
                // The duration is in timescale units; for example, 36000 at a timescale of 600
                // gives 60000 ms, and integer division drops fractions of a millisecond.
                return duration * 1000 / timescale;
            }
            // Skips the body of any other box, such as ftyp, free or mdat.
            skip(in, size - header);
            position += size;
        }
        // Reached when fewer than 8 bytes of the range remain, for example a moov that holds no
        // mvhd.
        throw new IOException("no movie header (moov/mvhd) found");
    }

    private static int box(String type) {
        // Packs the four chars big-endian, the same order readInt produces, so the packed "moov"
        // equals the type read from the file.
        return type.charAt(0) << 24 | type.charAt(1) << 16 | type.charAt(2) << 8 | type.charAt(3);
    }

    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 before the end, so one byte is read to tell a stall from the end
            // of the stream.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
