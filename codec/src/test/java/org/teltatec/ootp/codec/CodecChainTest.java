/*
 * Shared round-trip helpers and tests for codec chains. Each helper encodes CONTENT while filling
 * a metadata map, then decodes with that same map, so encoding must be closed before decoding
 * starts. The tests check which entries a base64 chain adds, that decoding removes them again, and
 * that unknown specs are refused.
 */
package org.teltatec.ootp.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.teltatec.ootp.codec.binary.BinaryEncodeConstants;

public class CodecChainTest {
    /**
     * Each repeat is 27 UTF-8 bytes: six three-byte characters plus the 9 bytes of " content ".
     * Times 300, that gives 8100 bytes.
     */
    public static final byte[] CONTENT = "国密编码内容 content ".repeat(300).getBytes(StandardCharsets.UTF_8);

    /** 以输入流编码，再以输入流解码，返回解码结果；meta 中留下解码后的元数据 */
    public static byte[] viaInputStreams(CodecEncoder encoder, CodecDecoder decoder, Map<String, String> meta,
                                         Map<String, Object> encodeContext) throws IOException {
        byte[] encoded;
        // Leaving this try closes the encode stream, which is when the encryption streams write
        // size and digest into meta. Decoding must not start before it.
        try (InputStream in = encoder.getEncodeStream(new ByteArrayInputStream(CONTENT), meta, encodeContext)) {
            encoded = in.readAllBytes();
        }
        assertNotEquals(new String(CONTENT, StandardCharsets.UTF_8), new String(encoded, StandardCharsets.UTF_8));
        try (InputStream in = decoder.getDecodeStream(new ByteArrayInputStream(encoded), meta)) {
            return in.readAllBytes();
        }
    }

    /** 以输出流编码，再以输出流解码 */
    public static byte[] viaOutputStreams(CodecEncoder encoder, CodecDecoder decoder, Map<String, String> meta,
                                          Map<String, Object> encodeContext) throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // Closing here ends the encoding and records the metadata that the decoder below reads
        // from the same map.
        try (OutputStream out = encoder.getEncodeStream(encoded, meta, encodeContext)) {
            out.write(CONTENT);
        }
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        try (OutputStream out = decoder.getDecodeStream(decoded, meta)) {
            out.write(encoded.toByteArray());
        }
        return decoded.toByteArray();
    }

    @Test
    void base64ChainAddsAndRemovesTransformMetadata() throws IOException {
        CodecEncoder encoder = new CodecEncoder("BIN:base64");
        CodecDecoder decoder = new CodecDecoder();
        Map<String, String> meta = new HashMap<>();
        meta.put("file-name", "a.txt");
        byte[] encoded;
        try (InputStream in = encoder.getEncodeStream(new ByteArrayInputStream(CONTENT), meta)) {
            encoded = in.readAllBytes();
        }
        // After encoding, meta holds the transform mode, a completion flag and both sizes beside
        // the caller's file-name entry.
        assertEquals("BIN:base64", meta.get(Codec.META_TRANSFORM_MODE));
        assertEquals("true", meta.get(Codec.META_TRANSFORM_COMPLETE));
        assertEquals("" + CONTENT.length, meta.get(BinaryEncodeConstants.META_BIN_UNENCODED_SIZE));
        assertEquals("" + encoded.length, meta.get(BinaryEncodeConstants.META_BIN_ENCODED_SIZE));
        try (InputStream in = decoder.getDecodeStream(new ByteArrayInputStream(encoded), meta)) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
        // Decoding strips every transform entry and leaves the caller's own entries.
        assertEquals(Map.of("file-name", "a.txt"), meta);

        Map<String, String> meta2 = new HashMap<>();
        assertArrayEquals(CONTENT, viaOutputStreams(encoder, decoder, meta2, null));
        assertTrue(meta2.isEmpty());

        InputStream plain = new ByteArrayInputStream(CONTENT);
        // With no transform mode in meta, the decoder returns the given stream itself rather than
        // a wrapper.
        assertSame(plain, decoder.getDecodeStream(plain, meta2));
    }

    @Test
    void unknownSpecIsRefused() {
        // An unknown spec is refused when the encoder is built, before any stream exists.
        assertThrows(IllegalArgumentException.class, () -> new CodecEncoder("BIN:base32"));
        Map<String, String> meta = new HashMap<>(Map.of(Codec.META_TRANSFORM_MODE, "XYZ:none"));
        // Decoding refuses an unknown type named in meta. Only RuntimeException is asserted, not a
        // narrower type.
        assertThrows(RuntimeException.class, () -> new CodecDecoder().getDecoders(meta));
    }
}
