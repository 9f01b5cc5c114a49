/*
 * Drains an InputStream into memory in 8 KB chunks.
 */
package com.arellomobile.android.anlibsupport.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Utils {

	private Utils() {
	}

	/** Reads the stream to its end; the caller closes it. */
	public static byte[] streamToBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// read returns -1 only at the end of the stream; an empty stream yields a zero-length
		// array.
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}
}
