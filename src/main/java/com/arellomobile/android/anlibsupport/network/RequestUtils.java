package com.arellomobile.android.anlibsupport.network;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class with some utils methods for apply data to request
 * 
 *
 */
public class RequestUtils
{
	/**
	 * Size of the single buffer that copyLarge reuses for every read.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * Apply {@link MultipartBuilder} to {@link RequestInfo}
	 * 
	 * @param request {@link RequestInfo}
	 * @param builder {@link MultipartBuilder}
	 */
	public static void apply(RequestInfo request, MultipartBuilder builder)
	{
		// Delegates entirely to the builder; the AbsRequest overload below does the same.
		builder.apply(request);
	}
	
	/**
	 * Apply {@link MultipartBuilder} to {@link AbsRequest}
	 * 
	 * @param request {@link AbsRequest}
	 * @param builder {@link MultipartBuilder}
	 */
	public static void apply(AbsRequest<?> request, MultipartBuilder builder)
	{
		builder.apply(request);
	}

	/**
	 * Convert String data to byte array data
	 */
	public static byte[] convert(String data)
	{
		return data.getBytes();
	}

	/**
	 * Apply String data as request body and set content-type header
	 */
	public static void apply(RequestInfo request, String body)
	{
		request.addHeader("Content-Type", "text/plain; charset=utf-8");

		request.setData(convert(body));
	}

	/**
	 * Apply String data as request body and set content-type header
	 */
	public static void apply(AbsRequest<?> request, String body)
	{
		// The AbsRequest overloads only fetch the request's RequestInfo and delegate, so the
		// header and body rules live in the RequestInfo versions.
		RequestInfo info = request.getRequestInfo();

		apply(info, body);
	}

	/**
	 * Convert json object to byte array
	 */
	public static byte[] convert(JSONObject jsonObject)
	{
		return jsonObject.toString().getBytes();
	}

	/**
	 * Apply json object as request body and set content-type header
	 */
	public static void apply(RequestInfo request, JSONObject jsonObject)
	{
		request.addHeader("Content-Type", "application/json; charset=utf-8");

		request.setData(convert(jsonObject));
	}

	/**
	 * Apply json object as request body and set content-type header
	 */
	public static void apply(AbsRequest<?> request, JSONObject jsonObject)
	{
		RequestInfo info = request.getRequestInfo();

		apply(info, jsonObject);
	}

	/**
	 * Convert json array to byte array
	 */
	public static byte[] convert(JSONArray jsonArray)
	{
		return jsonArray.toString().getBytes();
	}

	/**
	 * Apply json array as request body and set content-type header
	 */
	public static void apply(RequestInfo request, JSONArray jsonArray)
	{
		request.addHeader("Content-Type", "application/json; charset=utf-8");

		request.setData(convert(jsonArray));
	}

	/**
	 * Apply json array as request body and set content-type header
	 */
	public static void apply(AbsRequest<?> request, JSONArray jsonArray)
	{
		RequestInfo info = request.getRequestInfo();

		apply(info, jsonArray);
	}

	/**
	 * Convert bitmap image to byte array
	 */
	public static byte[] convert(Bitmap image, CompressFormat imageCompressFormat, int quality)
	{
		ByteArrayOutputStream baos = null;

		try
		{
			baos = new ByteArrayOutputStream();

			// Quality runs from 0 to 100, and Android ignores it for PNG. All encoded bytes land
			// in the in-memory stream.
			image.compress(imageCompressFormat, quality, baos);

			return baos.toByteArray();
		} finally
		{
			if (baos != null)
			{
				try
				{
					baos.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}
	
	/**
	 * Convert bitmap image to byte array
	 */
	public static byte[] convert(Bitmap image, CompressFormat imageCompressFormat)
	{
		// Defaults to the highest quality, 100.
		return convert(image, imageCompressFormat, 100);
	}
	
	/**
	 * Convert bitmap image to byte array
	 */
	public static byte[] convert(Bitmap image)
	{
		// PNG at quality 100 when no format is given.
		return convert(image, CompressFormat.PNG, 100);
	}

	/**
	 * Apply bitmap image as request body and set content-type header
	 */
	public static void apply(RequestInfo request, Bitmap image, CompressFormat imageCompressFormat, int quality)
	{
		String contentType = contentTypeForImage(imageCompressFormat);
		request.addHeader("Content-Type", contentType);

		request.setData(convert(image, imageCompressFormat, quality));
	}

	/**
	 * Apply bitmap image as request body and set content-type header
	 */
	public static void apply(AbsRequest<?> request, Bitmap image, CompressFormat imageCompressFormat, int quality)
	{
		RequestInfo info = request.getRequestInfo();

		apply(info, image, imageCompressFormat, quality);
	}
	
	/**
	 * Apply bitmap image as request body and set content-type header
	 */
	public static void apply(RequestInfo request, Bitmap image, CompressFormat imageCompressFormat)
	{
		apply(request, image, imageCompressFormat, 100);
	}
	
	/**
	 * Apply bitmap image as request body and set content-type header
	 */
	public static void apply(AbsRequest<?> request, Bitmap image, CompressFormat imageCompressFormat)
	{
		RequestInfo info = request.getRequestInfo();

		apply(info, image, imageCompressFormat);
	}
	
	/**
	 * Apply bitmap image as request body and set content-type header
	 */
	public static void apply(RequestInfo request, Bitmap image)
	{
		apply(request, image, CompressFormat.PNG, 100);
	}
	
	/**
	 * Apply bitmap image as request body and set content-type header
	 */
	public static void apply(AbsRequest<?> request, Bitmap image)
	{
		RequestInfo info = request.getRequestInfo();

		apply(info, image);
	}

	/**
	 * Maps the compress format to a Content-Type value. Any format other than PNG, JPEG or WEBP is
	 * logged and gives null.
	 */
	private static String contentTypeForImage(final CompressFormat imageCompressFormat)
	{
		String contentType = null;

		switch (imageCompressFormat)
		{
			case PNG:
			{
				contentType = "image/png; charset=utf-8";
			} break;
			case JPEG:
			{
				contentType = "image/jpeg; charset=utf-8";
			} break;
			case WEBP:
			{
				contentType = "image/webp; charset=utf-8";
			} break;
			default:
			{
				SysLog.ef("Network", "Unknown image compress format: " + imageCompressFormat.name());
			} break;
		}
		return contentType;
	}


	/**
	 * Set Accept-Encoding header
	 */
	public static void acceptEncoding(AbsRequest<?> request, String value)
	{
		RequestInfo info = request.getRequestInfo();

		acceptEncoding(info, value);
	}
	
	/**
	 * Set Accept-Encoding header
	 */
	public static void acceptEncoding(RequestInfo info, String value)
	{
		// The value is passed as is, e.g. "gzip" or "gzip, deflate".
		info.addHeader("Accept-Encoding", value);
	}

	/**
	 * Set Accept-Encoding header with gzip value
	 */
	public static void acceptGzip(RequestInfo request)
	{
		acceptEncoding(request, "gzip");
	}
	
	/**
	 * Set Accept-Encoding header with gzip value
	 */
	public static void acceptGzip(AbsRequest<?> request)
	{
		acceptEncoding(request, "gzip");
	}

	/**
	 * Writes the long big-endian, most significant byte first. Example: 0x0102030405060708L gives
	 * {1, 2, 3, 4, 5, 6, 7, 8}, and -1L gives eight 0xFF bytes.
	 */
	public static byte[] convert(long data)
	{
		byte[] data2 = new byte[8];

		for (int i = 7; i >= 0; --i)
		{
			// Filling from index 7 down puts the lowest byte last. The mask keeps only the low 8
			// bits, so sign bits from the arithmetic shift never reach a stored byte.
			data2[i] = (byte) (data & 0xffL);

			data >>= 8;
		}

		return data2;
	}

	/**
	 * Same big-endian order for an int: 0x01020304 gives {1, 2, 3, 4}. Each cast keeps only the
	 * low 8 bits of the shifted value.
	 */
	public static byte[] convert(int i)
	{
		byte[] b = new byte[4];
		b[0] = (byte) (i >> 24);
		b[1] = (byte) (i >> 16);
		b[2] = (byte) (i >> 8);
		b[3] = (byte) i;

		return b;
	}

	public static byte[] convert(boolean b)
	{
		// A single byte: 1 for true, 0 for false.
		return new byte[] { (byte) ((b == false) ? 0x0 : 0x1) };
	}

	/**
	 * Converts InputStream to byte array
	 */
	public static byte[] convert(InputStream inputStream) throws IOException
	{
		// Reads the whole stream into memory. The caller still has to close inputStream.
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		copy(inputStream, output);

		return output.toByteArray();
	}

	/**
	 * Copies InputStream to OutputStream
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException
	{
		long count = copyLarge(input, output);

		// A count past Integer.MAX_VALUE cannot fit the int result, so -1 is returned. All bytes
		// have still been written by then.
		if (count > Integer.MAX_VALUE)
		{
			return -1;
		}
		return (int) count;
	}

	/**
	 * Copies InputStream to OutputStream
	 */
	public static long copyLarge(InputStream input, OutputStream output) throws IOException
	{
		// Copies until read returns -1 and counts in a long, so streams over 2 GB are counted
		// correctly. Neither stream is closed or flushed here; the caller owns both.
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long count = 0;
		int n = 0;

		while (-1 != (n = input.read(buffer)))
		{
			output.write(buffer, 0, n);

			count += n;
		}

		return count;
	}

}
