/*
 * Round-trip tests for the SM4 and SMX codecs, alone and chained before base64, reusing the
 * CodecChainTest helpers. SMX tests encode with the public half of a fresh SM2 key pair and decode
 * through a provider holding its private half. The SM4 test shares one key provider on both sides.
 * A decoder holding an unrelated private key must fail as soon as its stream is created.
 */
package org.teltatec.ootp.codec.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.teltatec.ootp.codec.CodecChainTest.CONTENT;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.teltatec.ootp.codec.Codec;
import org.teltatec.ootp.codec.CodecChainTest;
import org.teltatec.ootp.codec.CodecDecoder;
import org.teltatec.ootp.codec.CodecEncoder;
import org.teltatec.ootp.codec.encryption.sm4.SM4EncryptionCodec;
import org.teltatec.ootp.codec.encryption.smx.SMXEncryptionCodec;
import org.teltatec.ootp.codec.encryption.smx.SMXEncryptionConstants;

public class EncryptionCodecTest {
    /**
     * JUnit creates a new test instance per method by default, so each test gets its own key pair.
     */
    private final KeyPair keyPair = EncryptionUtils.generateSM2KeyPair();
    private final Map<String, Object> smxContext = Map.of(SMXEncryptionCodec.PROP_PUBLIC_KEY, keyPair.getPublic());

    private CodecDecoder smxDecoder(PrivateKeyProvider provider) {
        return new CodecDecoder().withProperty(SMXEncryptionCodec.PROP_PRIVATE_KEY_PROVIDER, provider);
    }

    @Test
    void smxRoundTripAndMissingPrivateKey() throws Exception {
        CodecEncoder encoder = new CodecEncoder("SMX:SM4/CBC/PKCS5Padding");
        CodecDecoder decoder = smxDecoder(new BasicPrivateKeyProvider(keyPair.getPrivate()));
        Map<String, String> meta = new HashMap<>();
        assertArrayEquals(CONTENT, CodecChainTest.viaInputStreams(encoder, decoder, meta, smxContext));
        // The same map serves the next round trip because decoding has emptied it of codec
        // entries.
        assertEquals(Map.of(), meta);
        assertArrayEquals(CONTENT, CodecChainTest.viaOutputStreams(encoder, decoder, meta, smxContext));

        // Closed without any reading, this stream still records its metadata, including the key ID
        // checked next.
        encoder.getEncodeStream(new java.io.ByteArrayInputStream(CONTENT), meta, smxContext).close();
        assertEquals(EncryptionUtils.getKeyFingerprint(keyPair.getPublic()), meta.get(SMXEncryptionConstants.META_ENCRYPTION_KEY_ID));
        CodecDecoder other = smxDecoder(new BasicPrivateKeyProvider(EncryptionUtils.generateSM2KeyPair().getPrivate()));
        // The key ID names keyPair's public key, whose private half this provider doesn't hold, so
        // creating the decode stream fails even on empty input.
        assertThrows(EncryptionException.class, () -> other.getDecodeStream(new java.io.ByteArrayInputStream(new byte[0]), meta));
    }

    @Test
    void sm4RoundTripWithSharedKey() throws Exception {
        // A random SM4 key rebuilt from its raw bytes with no IV. Encoder and decoder share it
        // through the same provider.
        KeyAndSpec key = EncryptionUtils.buildSM4Key(EncryptionUtils.generateKey("SM4").getEncoded(), null);
        Map<String, Object> context = Map.of(SM4EncryptionCodec.PROP_KEY_PROVIDER, new BasicKeyAndSpecProvider(key));
        CodecEncoder encoder = new CodecEncoder("SM4:SM4/CBC/PKCS5Padding");
        CodecDecoder decoder = new CodecDecoder().withProperties(new HashMap<>(context));
        assertArrayEquals(CONTENT, CodecChainTest.viaInputStreams(encoder, decoder, new HashMap<>(), context));
        assertArrayEquals(CONTENT, CodecChainTest.viaOutputStreams(encoder, decoder, new HashMap<>(), context));
    }

    @Test
    void smxThenBase64Chain() throws Exception {
        CodecEncoder encoder = new CodecEncoder("SMX:SM4/CBC/PKCS5Padding", "BIN:base64");
        CodecDecoder decoder = smxDecoder(new BasicPrivateKeyProvider(keyPair.getPrivate()));
        Map<String, String> meta = new HashMap<>();
        meta.put("keep", "1");
        assertArrayEquals(CONTENT, CodecChainTest.viaOutputStreams(encoder, decoder, meta, smxContext));
        // Decoding undoes both layers and leaves only the caller's entry.
        assertEquals(Map.of("keep", "1"), meta);
        byte[] decoded = CodecChainTest.viaInputStreams(encoder, decoder, meta, smxContext);
        assertArrayEquals(CONTENT, decoded);
        assertEquals(null, meta.get(Codec.META_TRANSFORM_MODE));
    }
}
