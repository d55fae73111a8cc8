/*
 * Message payload that can be read as a stream or written straight into an output stream.
 */
package org.teltatec.ootp.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ExsBody {
    InputStream getContent() throws IOException, UnsupportedOperationException;

    void writeTo(OutputStream outstream) throws IOException;
}
