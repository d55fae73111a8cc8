/*
 * Contract for transforming message bodies in both directions, as whole HTTP entities or as raw
 * streams, with the message's metadata passed to each call. META_CODEC_REQUIRED is a metadata key,
 * and CodecMode has three modes: ALL, BY_REQUIRED and NONE.
 */
package org.teltatec.ootp.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

public interface ExsCodec {
    String META_CODEC_REQUIRED = "codec-required";

    HttpEntity encode(HttpEntity entity, ExsMetadata metadata)
            throws IOException;

    InputStream encode(InputStream stream, ExsMetadata metadata)
            throws IOException;


    HttpEntity decode(HttpEntity entity, ExsMetadata metadata) throws IOException;

    InputStream decode(InputStream stream, ExsMetadata metadata) throws IOException;

    OutputStream decode(OutputStream stream, ExsMetadata metadata) throws IOException;


    enum CodecMode {
        ALL,
        BY_REQUIRED,
        NONE;
    }
}
