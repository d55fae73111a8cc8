/*
 * Message body over a fixed byte array that can be read any number of times, since each getContent
 * call starts a new stream at the beginning.
 */
package org.teltatec.ootp.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;

/**
 * 字节数组消息体。
 */
public class ByteArrayBody implements ExsBody {
    /**
     * Held as given, without a copy, so later changes to the caller's array show through.
     */
    private final byte[] bytes;

    public ByteArrayBody(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        outstream.write(bytes);
    }
}
