/*
 * Wraps a stream so that skip loops until the full count is skipped or the stream ends, falling
 * back to single-byte reads when the wrapped skip makes no progress.
 */
package com.arellomobile.android.anlibsupport.network;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream whose skip goes on until n bytes are skipped or the stream ends, where a network
 * stream's skip may stop early and return 0 before the end.
 */
public class FlushedInputStream extends FilterInputStream
{
	public FlushedInputStream(InputStream inputStream)
	{
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException
	{
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n)
		{
			// Asks only for the remainder; for example, n = 100 with 60 already skipped asks for
			// 40.
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			if (bytesSkipped == 0L)
			{
				// skip made no progress: read one byte to tell the end of the stream from a stall
				int b = read();
				if (b < 0)
				{
					// At the end of the stream the return value is less than n.
					break;
				}
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
