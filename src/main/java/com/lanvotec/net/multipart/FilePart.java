/*
 * Wraps a file on disk as a multipart part source, taking its length, name and content straight
 * from the file.
 */
package com.lanvotec.net.multipart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FilePart implements PartSource {
    private File file = null;

    private String fileName = null;

    /**
     * Throws FileNotFoundException if the file is not a regular file or cannot be read. A null
     * file is accepted and acts as an empty part: length 0, name "noname" and an empty stream.
     */
    public FilePart(File file) throws FileNotFoundException {
        this.file = file;
        if (file != null) {
            if (!file.isFile()) {
                throw new FileNotFoundException("File is not a normal file.");
            }
            if (!file.canRead()) {
                throw new FileNotFoundException("File is not readable.");
            }
            this.fileName = file.getName();
        }
    }

    @Override
    public long getLength() {
        return file != null ? file.length() : 0;
    }

    @Override
    public String getFileName() {
        return (fileName == null) ? "noname" : fileName;
    }

    @Override
    public InputStream openStream() throws IOException {
        // Each call opens a new FileInputStream, which the caller must close.
        return file != null ? new FileInputStream(file) : new ByteArrayInputStream(new byte[0]);
    }
}
