/*
 * Serves an in-memory byte array as a multipart part source. The length is the array length, and
 * each openStream call returns a fresh stream that starts at the first byte.
 */
package com.lanvotec.net.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayPart implements PartSource {

    private String fileName;

    private byte[] bytes;

    public ByteArrayPart(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
    }

    @Override
    public long getLength() {
        return bytes.length;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new ByteArrayInputStream(bytes);
    }

}
