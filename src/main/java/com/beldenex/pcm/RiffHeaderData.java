/*
 * Converts between a RIFF/WAVE byte header and a format plus data size. readFrom walks the chunks
 * with little-endian helpers, tracking the byte position so that a missing or oversized data size
 * can be repaired from the stream length. asByteArray writes the fixed canonical layout with the
 * same helpers in reverse. The constructor makes sure the stored format is always a
 * WavAudioFormat, so a format tag is available for writing and validation.
 */
package com.beldenex.pcm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The header of a RIFF/WAVE file: its PCM format and the size of its "data" chunk. Written as the
 * canonical 44-byte header (RIFF size at offset 4, data size at offset 40); read from any WAVE
 * file, skipping chunks other than "fmt " and "data" (LIST, fact, ...).
 */
public class RiffHeaderData {

	private static final int PCM_RIFF_HEADER_SIZE = 44;

	/**
	 * Largest unsigned 32-bit value; the size fields in the header are unsigned 32-bit.
	 */
	private static final long UINT_MAX = 0xFFFFFFFFL;

	private final WavAudioFormat mFormat;
	private final long mDataSize;

	/**
	 * @param format   the PCM format
	 * @param dataSize byte size of the sample data
	 */
	public RiffHeaderData(PcmAudioFormat format, long dataSize) {
		// A WavAudioFormat is kept with its tag; any other PcmAudioFormat is taken as integer PCM.
		if (format instanceof WavAudioFormat) {
			mFormat = (WavAudioFormat) format;
		} else {
			mFormat = WavAudioFormat.wavFormat(format.getSampleRate(), format.getSampleSizeInBits(),
					format.getChannels());
		}
		mDataSize = dataSize;
	}

	public PcmAudioFormat getFormat() {
		return mFormat;
	}

	/**
	 * Number of frames (one sample per channel): 88200 data bytes of 16-bit mono give 44100.
	 */
	public long getSampleCount() {
		int blockAlign = mFormat.getBlockAlign();
		// A zero block align (zero channels or zero bits) gives 0 instead of a division by zero.
		return blockAlign > 0 ? mDataSize / blockAlign : 0;
	}

	/**
	 * True for integer PCM with 8, 16, 24 or 32 bits, at least one channel and a positive rate.
	 */
	public boolean isValidPcmFormat() {
		int bits = mFormat.getSampleSizeInBits();
		return mFormat.getFormatTag() == WavAudioFormat.WAVE_FORMAT_PCM
				&& (bits == 8 || bits == 16 || bits == 24 || bits == 32)
				&& mFormat.getChannels() > 0
				&& mFormat.getSampleRate() > 0;
	}

	/**
	 * The canonical 44-byte little-endian header: "RIFF", 36 + data size, "WAVE", a 16-byte
	 * "fmt " chunk, "data", data size.
	 */
	public byte[] asByteArray() {
		byte[] header = new byte[PCM_RIFF_HEADER_SIZE];
		// Clamps so that 36 + dataSize still fits in 32 unsigned bits. The int casts below keep
		// the low 32 bits, which putInt writes as an unsigned value; larger sizes are written as
		// the clamp.
		long dataSize = Math.min(mDataSize, UINT_MAX - 36);
		putAscii(header, 0, "RIFF");
		putInt(header, 4, (int) (dataSize + 36));
		putAscii(header, 8, "WAVE");
		putAscii(header, 12, "fmt ");
		putInt(header, 16, 16);
		putShort(header, 20, mFormat.getFormatTag());
		putShort(header, 22, mFormat.getChannels());
		putInt(header, 24, mFormat.getSampleRate());
		// Byte rate; for example, 44100 Hz 16-bit stereo gives 44100 * 4 = 176400.
		putInt(header, 28, mFormat.getSampleRate() * mFormat.getBlockAlign());
		putShort(header, 32, mFormat.getBlockAlign());
		putShort(header, 34, mFormat.getSampleSizeInBits());
		putAscii(header, 36, "data");
		putInt(header, 40, (int) dataSize);
		return header;
	}

	public static RiffHeaderData readFrom(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			// Passes the file length, so a zero or too-large data size is taken from the file
			// instead.
			return readFrom(in, file.length());
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the header and leaves the stream at the first byte of sample data.
	 *
	 * @param length byte length of the whole stream when known (greater than 0). A data size of 0
	 *               or one reaching past that length (a recording that was never closed, a
	 *               streamed file) is then taken from the length instead. 0 or less: unknown, the
	 *               header's data size is used as it is.
	 * @throws IOException when the stream is not RIFF/WAVE or ends before the "data" chunk
	 */
	public static RiffHeaderData readFrom(DataInputStream in, long length) throws IOException {
		byte[] id = new byte[4];
		in.readFully(id);
		if (!"RIFF".equals(ascii(id))) {
			throw new IOException("not a RIFF file");
		}
		// The RIFF size is read and discarded; only the chunk walk and the length argument decide
		// sizes.
		readUInt(in);
		in.readFully(id);
		if (!"WAVE".equals(ascii(id))) {
			throw new IOException("not a WAVE file");
		}
		// Bytes consumed so far: 12 for "RIFF", its size and "WAVE". Each chunk header then adds 8
		// for its id and size.
		long position = 12;
		WavAudioFormat format = null;
		while (true) {
			in.readFully(id);
			long size = readUInt(in);
			position += 8;
			String chunk = ascii(id);
			if ("fmt ".equals(chunk)) {
				if (size < 16) {
					throw new IOException("fmt chunk too short: " + size);
				}
				int tag = readUShort(in);
				int channels = readUShort(in);
				// Rates above Integer.MAX_VALUE wrap to negative, which isValidPcmFormat then
				// rejects.
				int sampleRate = (int) readUInt(in);
				readUInt(in); // byte rate
				readUShort(in); // block align
				int bits = readUShort(in);
				// The byte rate and block align read from the file are dropped; getBlockAlign
				// recomputes them from bits and channels.
				format = new WavAudioFormat(tag, sampleRate, bits, channels);
				// Skips any extension past the 16 basic bytes plus the pad byte of an odd size;
				// for example, size 18 skips 2 and size 17 also skips 2.
				skipFully(in, size - 16 + (size & 1));
				position += size + (size & 1);
			} else if ("data".equals(chunk)) {
				if (format == null) {
					throw new IOException("data chunk before fmt chunk");
				}
				// Example: in a 100044-byte file whose data header ends at position 44, 100000
				// bytes are available, so a size of 0 or 0xFFFFFFFF becomes 100000. A length of 0
				// or less skips this repair, and a position past the length gives 0.
				long available = length - position;
				if (length > 0 && (size == 0 || size > available)) {
					size = Math.max(0, available);
				}
				// Returns with the stream at the first sample byte; chunks after "data" are never
				// read.
				return new RiffHeaderData(format, size);
			} else {
				// Unknown chunks are skipped together with their pad byte, so odd-sized chunks
				// keep the next id aligned.
				skipFully(in, size + (size & 1));
				position += size + (size & 1);
			}
		}
	}

	private static void skipFully(DataInputStream in, long count) throws IOException {
		while (count > 0) {
			int step = (int) Math.min(count, Integer.MAX_VALUE);
			// skipBytes may return 0 before the end, so one byte is read to tell a stall from the
			// end of the stream; the int cast limits one call to Integer.MAX_VALUE bytes.
			int skipped = in.skipBytes(step);
			if (skipped <= 0) {
				in.readByte(); // throws EOFException at the end
				skipped = 1;
			}
			count -= skipped;
		}
	}

	private static long readUInt(DataInputStream in) throws IOException {
		// DataInputStream reads big-endian, so reversing the bytes gives RIFF's little-endian
		// value; the mask keeps sizes above 2^31 positive.
		return Integer.reverseBytes(in.readInt()) & UINT_MAX;
	}

	private static int readUShort(DataInputStream in) throws IOException {
		return Short.reverseBytes(in.readShort()) & 0xFFFF;
	}

	private static String ascii(byte[] bytes) {
		// Maps each byte to the char of the same value, so any four bytes give a four-char id that
		// compares reliably with the ASCII ids.
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return new String(chars);
	}

	private static void putAscii(byte[] buffer, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			buffer[offset + i] = (byte) text.charAt(i);
		}
	}

	private static void putInt(byte[] buffer, int offset, int value) {
		// Writes the low byte first, as RIFF is little-endian.
		buffer[offset] = (byte) value;
		buffer[offset + 1] = (byte) (value >> 8);
		buffer[offset + 2] = (byte) (value >> 16);
		buffer[offset + 3] = (byte) (value >> 24);
	}

	private static void putShort(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) value;
		buffer[offset + 1] = (byte) (value >> 8);
	}
}
