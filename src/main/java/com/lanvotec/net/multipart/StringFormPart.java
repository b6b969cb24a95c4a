/*
 * A text form field whose value is encoded to UTF-8 once, at construction; the byte length and
 * content that MultipartBody asks for both come from that array.
 */
package com.lanvotec.net.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A plain form field, sent as UTF-8 text.
 */
public class StringFormPart extends FormPart {
    private final byte[] content;

    public StringFormPart(String name, String value) {
        super(name);
        try {
            // The length is in bytes, not characters, so "é" counts 2. A null value throws
            // NullPointerException here.
            this.content = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected String getHeaders() {
        return "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF;
    }

    @Override
    protected long getContentLength() {
        return content.length;
    }

    @Override
    protected void writeContent(OutputStream out) throws IOException {
        out.write(content);
    }
}
