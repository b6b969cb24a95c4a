/*
 * Writes one file field. Its headers name the field and the source's file name, with the content
 * type always application/octet-stream; then the source's bytes are copied through a 4096-byte
 * buffer. The length reported is the source's own figure, not a count of the bytes written.
 */
package com.lanvotec.net.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file field; its content and file name come from a PartSource.
 */
public class FormFilePart extends FormPart {
    private final PartSource source;

    public FormFilePart(String name, PartSource source) {
        super(name);
        this.source = source;
    }

    public FormFilePart(String name, File file) throws FileNotFoundException {
        // The File form wraps the file in a FilePart and can throw FileNotFoundException.
        this(name, new FilePart(file));
    }

    @Override
    protected String getHeaders() {
        return "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + source.getFileName() + "\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF + CRLF;
    }

    @Override
    protected long getContentLength() {
        return source.getLength();
    }

    @Override
    protected void writeContent(OutputStream out) throws IOException {
        InputStream in = source.openStream();
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            // Closing in finally releases the stream even when a write to out fails.
            in.close();
        }
    }
}
