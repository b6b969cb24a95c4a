package com.lanvotec.net.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * One part of a multipart/form-data body: its headers, then its content.
 */
public abstract class FormPart {
    static final String CRLF = "\r\n";

    protected final String name;

    protected FormPart(String name) {
        this.name = name;
    }

    /** Headers of the part, ending with the blank line before the content. */
    protected abstract String getHeaders();

    protected abstract long getContentLength();

    protected abstract void writeContent(OutputStream out) throws IOException;

    byte[] getHeaderBytes() {
        try {
            return getHeaders().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
