/*
 * Supplies an upload's file bytes as a multipart content body. The MIME type defaults to
 * text/plain and the charset to the platform default. The length comes from the file, and the
 * filename is always null. Each write opens a new progress-reporting stream on the input and
 * copies it to the output.
 */
package com.esri.core.extensions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;

public class XStringBody extends AbstractContentBody {
    private final UploadInput in;
    private final Charset charset;

    public XStringBody(
            final UploadInput in,
            final String mimeType,
            Charset charset) throws UnsupportedEncodingException {
        super(mimeType);
        // The input is required because writeTo and getContentLength both use it.
        if (in == null) {
            throw new IllegalArgumentException("In may not be null");
        }
        this.in = in;
        if (charset == null) {
            charset = Charset.defaultCharset();
        }
        this.charset = charset;
    }

    public XStringBody(
            final UploadInput in,
            final Charset charset) throws UnsupportedEncodingException {
        this(in, "text/plain", charset);
    }

    public XStringBody(
            final UploadInput in) throws UnsupportedEncodingException {
        this(in, "text/plain", null);
    }

	/**
	 * The mode is ignored; both forms write the same bytes.
	 */
	public void writeTo(final OutputStream out, final int mode) throws IOException {
        writeTo(out);
    }

    @Override
	@SuppressWarnings("resource")
	public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        // The file stream is closed after the copy, but the output stream is only flushed and left
        // open for the caller.
        try (InputStream in = this.in.createInputStream()) {
            final byte[] tmp = new byte[4096];
            int l;
            while ((l = in.read(tmp)) != -1) {
                out.write(tmp, 0, l);
            }
            out.flush();
        }
    }

    @Override
	public String getTransferEncoding() {
        return MIME.ENC_8BIT;
    }

    @Override
	public String getCharset() {
        return this.charset.name();
    }

    /**
     * Adds the charset to the part's content-type parameters, using the same name as getCharset.
     */
    public Map getContentTypeParameters() {
        Map params = new HashMap();
        params.put("charset", this.charset.name());
        return params;
    }

    @Override
	public long getContentLength() {
        return in.getLength();
    }

    @Override
	public String getFilename() {
        return null;
    }
}
