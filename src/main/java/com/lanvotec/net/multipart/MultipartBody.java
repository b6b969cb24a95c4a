/*
 * Builds a multipart/form-data body: each non-null part is written as a dash-dash boundary line,
 * its header bytes, its content and a CRLF, then a closing boundary line ends the body.
 * getContentLength counts the same bytes that writeTo emits, so the two must change together.
 * getContent renders the whole body into memory through writeTo.
 */
package com.lanvotec.net.multipart;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * A multipart/form-data request body over the given parts. Null slots in the array are skipped.
 */
public class MultipartBody extends AbstractHttpEntity {
    private final FormPart[] parts;

    private final byte[] boundary;

    public MultipartBody(FormPart[] parts) {
        this.parts = parts;
        // The boundary is a fixed prefix plus the hex of a random long, so it differs from body to
        // body; it is fixed at construction and reused by every write.
        String b = "----ElmeTiaFormBoundary" + Long.toHexString(new Random().nextLong());
        this.boundary = b.getBytes();
        setContentType("multipart/form-data; boundary=" + b);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        long len = 0;
        for (FormPart part : parts) {
            if (part != null) {
                // Per part this counts 2 dashes + boundary + CRLF + headers + content + CRLF; with
                // a 30-byte boundary, 80 header bytes and 5 content bytes it adds 121.
                len += 2 + boundary.length + 2 + part.getHeaderBytes().length
                        + part.getContentLength() + 2;
            }
        }
        // The closing line is 2 dashes + boundary + 2 dashes + CRLF, which is 36 for a 30-byte
        // boundary, so the one-part example totals 157.
        return len + 2 + boundary.length + 4;
    }

    @Override
    public InputStream getContent() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] crlf = FormPart.CRLF.getBytes();
        for (FormPart part : parts) {
            if (part != null) {
                out.write('-');
                out.write('-');
                out.write(boundary);
                out.write(crlf);
                out.write(part.getHeaderBytes());
                part.writeContent(out);
                out.write(crlf);
            }
        }
        out.write('-');
        out.write('-');
        out.write(boundary);
        out.write('-');
        out.write('-');
        out.write(crlf);
        out.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
