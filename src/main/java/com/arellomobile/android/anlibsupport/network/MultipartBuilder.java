/*
 * Assembles a multipart/form-data body in memory and attaches it to a request. Each addPart
 * serialises its part at once (boundary line, headers and raw value) into mParts, while the
 * closing delimiter is built once in the constructor. apply() concatenates parts and footer into
 * the request data and adds a Content-Type header naming the same boundary, so body and header
 * agree. Only the first part's boundary omits the leading CRLF; every later boundary begins with
 * one, which also ends the previous part's value.
 */
package com.arellomobile.android.anlibsupport.network;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartBuilder {
    private final String mBoundary;
    private final byte[] mFooter;
    private final List<byte[]> mParts = new ArrayList<byte[]>();

    public MultipartBuilder(final String boundary) {
        mBoundary = boundary;
        mFooter = buildBoundary(mBoundary, false, true);
    }

    public MultipartBuilder() {
        // A random UUID serves as the default boundary, since a boundary must not occur inside any
        // part value.
        this(UUID.randomUUID().toString());
    }

    public MultipartBuilder addPart(final MultiPart part) {
        // The emptiness check runs before the add, so only a part added to an empty list is
        // treated as first.
        byte[] newPart = buildPart(part, mParts.isEmpty());
        mParts.add(newPart);
        return this;
    }

    public MultipartBuilder addPart(
            final String name, final String fileName, final String contentType,
            final byte[] value)
    {
        return addPart(new MultiPart(name, fileName, contentType, value));
    }

    public MultipartBuilder addPart(final String name, final byte[] value) {
        return addPart(new MultiPart(name, null, value));
    }

    public MultipartBuilder addPart(final String name, final String contentType, final byte[] value) {
        return addPart(new MultiPart(name, contentType, value));
    }

    public void apply(final AbsRequest<?> request) {
        apply(request.getRequestInfo());
    }

    public void apply(final RequestInfo request) {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            // With no parts the body is just the closing delimiter; each call rebuilds the body
            // from the stored parts.
            for (byte[] part : mParts) {
                stream.write(part);
            }
            stream.write(mFooter);
            request.setData(stream.toByteArray());
            request.addHeader("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        } catch (IOException e) {
            throw new RuntimeException("Unable to write multipart boundary", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Example: boundary "B" gives "--B\r\n" for the first part, "\r\n--B\r\n" for later parts and
     * "\r\n--B--" as the footer, with no CRLF after it.
     */
    private static byte[] buildBoundary(final String boundary, final boolean start, final boolean end) {
        try {
            StringBuilder sb = new StringBuilder();
            if (!start) {
                sb.append("\r\n");
            }
            sb.append("--");
            sb.append(boundary);
            if (end) {
                sb.append("--");
            } else {
                sb.append("\r\n");
            }
            SysLog.d(MultipartBuilder.class.getSimpleName(), sb.toString());

            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            return sb.toString().getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Unable to write multipart boundary", e);
        }
    }

    private byte[] buildPart(final MultiPart part, final boolean first) {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();

            stream.write(buildBoundary(mBoundary, first, false));
            stream.write(buildHeader(part));
            stream.write(part.mValue);

            if (part.mFileName != null && part.mFileName.length() != 0) {
                SysLog.d(MultipartBuilder.class.getSimpleName(), part.mFileName);
            } else {
                // Parts without a file name have their whole value decoded as UTF-8 for the debug
                // log.
                SysLog.d(MultipartBuilder.class.getSimpleName(), new String(part.mValue, "UTF-8"));
            }

            return stream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Unable to write multipart request.", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private byte[] buildHeader(final MultiPart part) {
        try {
            // Example: name "file", file name "a.png", type "image/png" and 10 bytes give
            // Content-Disposition: form-data; name="file";filename="a.png", then Content-Type:
            // image/png, Content-Length: 10 and Content-Transfer-Encoding: binary, each on its own
            // CRLF-separated line, ending with a blank line.
            StringBuilder header = new StringBuilder();
            header.append("Content-Disposition: form-data; name=\"");
            header.append(part.mName);
            if (part.mFileName != null) {
                header.append("\";filename=\"");
                header.append(part.mFileName);
            }

            header.append("\"");
            if (part.mContentType != null) {
                header.append("\r\nContent-Type: ");
                header.append(part.mContentType);
            }
            header.append("\r\nContent-Length: ").append(part.mValue.length);
            header.append("\r\nContent-Transfer-Encoding: binary\r\n\r\n");
            SysLog.d(MultipartBuilder.class.getSimpleName(), header.toString());
            return header.toString().getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Unable to write multipart header", e);
        }
    }

    /**
     * Immutable holder for one part: a null file name drops the filename attribute, a null content
     * type drops the Content-Type line, and the value array is kept without copying.
     */
    public static class MultiPart {
        private final String mName;
        private final String mFileName;
        private final String mContentType;
        private final byte[] mValue;

        public MultiPart(final String name, final String contentType, final byte[] value) {
            this(name, null, contentType, value);
        }

        public MultiPart(
                final String name, final String fileName, final String contentType,
                final byte[] value)
        {
            mName = name;
            mFileName = fileName;
            mContentType = contentType;
            mValue = value;
        }
    }
}
