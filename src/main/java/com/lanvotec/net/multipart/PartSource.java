package com.lanvotec.net.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a file part: its length, the file name sent with it, and a fresh stream over it.
 */
public interface PartSource {
    long getLength();

    String getFileName();

    InputStream openStream() throws IOException;
}
