/*
 * Tests ExsCodecImpl encoding and decoding of HTTP entities and streams, with a fresh SM2 key pair
 * per test instance. Most cases encode into one ExsMetadata and then decode with received(), which
 * keeps only the user metadata and sets the sender to app-a. Decoding therefore has only what
 * would travel in headers. The cases cover the default chain, a compression, AES and RSA chain,
 * write-only entities, modes that skip encoding, a chain named in metadata, disk caching, a peer
 * that sends only the IV and key, and a missing receiver.
 */
package org.teltatec.ootp.client.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.emc.codec.encryption.BasicKeyProvider;
import com.emc.codec.encryption.KeyProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.teltatec.ootp.client.ExsCodec.CodecMode;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.KeyProviderManager;
import org.teltatec.ootp.codec.Codec;
import org.teltatec.ootp.codec.encryption.BasicPrivateKeyProvider;
import org.teltatec.ootp.codec.encryption.EncryptionUtils;
import org.teltatec.ootp.codec.encryption.KeyAndSpecProvider;
import org.teltatec.ootp.codec.encryption.PrivateKeyProvider;
import org.teltatec.ootp.codec.encryption.smx.SMXEncryptionConstants;

public class ExsCodecImplTest {
    /**
     * 32 bytes per repeat times 50, or 1600 bytes; the ASCII word plain lets tests check that it
     * does not appear in the ciphertext.
     */
    static final byte[] PLAIN = "加密的消息内容 plain text".repeat(50).getBytes(StandardCharsets.UTF_8);

    private final KeyPair keyPair = EncryptionUtils.generateSM2KeyPair();
    private final SingleKeyProviderManager keys =
            new SingleKeyProviderManager(keyPair.getPublic(), new BasicPrivateKeyProvider(keyPair.getPrivate()));

    /** 模拟接收方：只带有响应头中的元数据 */
    static ExsMetadata received(ExsMetadata sent) {
        // Content length and transform mode start empty here; decode sets the length and leaves no
        // transform mode, as the tests check.
        ExsMetadata metadata = new ExsMetadata();
        metadata.setFrom("app-a");
        metadata.getUserMetadata().putAll(sent.getUserMetadata());
        return metadata;
    }

    @Test
    void encryptsAndDecryptsEntityAndStreamWithDefaultChain() throws IOException {
        ExsCodecImpl codec = new ExsCodecImpl(keys);
        ExsMetadata metadata = new ExsMetadata();
        byte[] encrypted = EntityUtils.toByteArray(codec.encode(new ByteArrayEntity(PLAIN), metadata));
        // The default chain is SMX with SM4/CBC/PKCS5Padding followed by Base64, and encode also
        // sets the content length to the encoded size.
        assertEquals("SMX:SM4/CBC/PKCS5Padding,BIN:base64", metadata.getUserMetadata(Codec.META_TRANSFORM_MODE));
        assertEquals((long) encrypted.length, metadata.getContentLength());
        assertFalse(new String(encrypted, StandardCharsets.UTF_8).contains("plain"));

        ExsMetadata receivedMetadata = received(metadata);
        // Decode writes the plain length into the receiver's metadata and removes the transform
        // mode.
        HttpEntity decoded = codec.decode(new ByteArrayEntity(encrypted), receivedMetadata);
        assertArrayEquals(PLAIN, EntityUtils.toByteArray(decoded));
        assertEquals((long) PLAIN.length, receivedMetadata.getContentLength());
        assertNull(receivedMetadata.getUserMetadata(Codec.META_TRANSFORM_MODE));

        ExsMetadata streamMetadata = new ExsMetadata();
        // The same round for InputStream input, where encode returns a stream instead of an
        // entity.
        byte[] encryptedStream = codec.encode(new ByteArrayInputStream(PLAIN), streamMetadata).readAllBytes();
        try (InputStream in = codec.decode(new ByteArrayInputStream(encryptedStream), received(streamMetadata))) {
            assertArrayEquals(PLAIN, in.readAllBytes());
        }
    }

    @Test
    void encryptsAndDecryptsWithEmcCompressionAndRsaKeys() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The RSA pair fills the fourth constructor argument with the third left null, while the
        // SM2 pair is still supplied.
        SingleKeyProviderManager rsaKeys = new SingleKeyProviderManager(keyPair.getPublic(),
                new BasicPrivateKeyProvider(keyPair.getPrivate()), null, new BasicKeyProvider(generator.generateKeyPair()));
        // The chain is given explicitly in order: Deflate, then AES/CBC, then Base64.
        ExsCodecImpl codec = new ExsCodecImpl(rsaKeys, "COMP:Deflate/5", "ENC:AES/CBC/PKCS5Padding", "BIN:base64");
        ExsMetadata metadata = new ExsMetadata();
        byte[] encrypted = EntityUtils.toByteArray(codec.encode(new ByteArrayEntity(PLAIN), metadata));
        assertFalse(new String(encrypted, StandardCharsets.UTF_8).contains("plain"));

        ExsMetadata receivedMetadata = received(metadata);
        assertArrayEquals(PLAIN, EntityUtils.toByteArray(codec.decode(new ByteArrayEntity(encrypted), receivedMetadata)));
        assertNull(receivedMetadata.getUserMetadata(Codec.META_TRANSFORM_MODE));
    }

    /** 不支持 getContent()、只能 writeTo() 的实体 */
    static HttpEntity writeOnly(byte[] content) {
        // Only getContent fails; ByteArrayEntity.writeTo still writes the bytes, so the codec has
        // to read these entities through writeTo.
        return new ByteArrayEntity(content) {
            @Override
            public InputStream getContent() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Test
    void encryptsAndDecryptsEntityWithoutInputStream() throws IOException {
        ExsCodecImpl codec = new ExsCodecImpl(keys);
        ExsMetadata metadata = new ExsMetadata();
        // EntityUtils.toByteArray calls getContent on the codec's results, so entities the codec
        // returns must support it even when their input does not.
        byte[] encrypted = EntityUtils.toByteArray(codec.encode(writeOnly(PLAIN), metadata));
        assertArrayEquals(PLAIN, EntityUtils.toByteArray(codec.decode(writeOnly(encrypted), received(metadata))));
    }

    @Test
    void leavesContentAloneWhenNotRequired() throws IOException {
        ByteArrayEntity entity = new ByteArrayEntity(PLAIN);
        // Each call returns the very same entity: NONE does not encode here, BY_REQUIRED skips
        // without a codec-required flag, the default skips when that flag is false, and decode
        // skips when no transform mode is present.
        assertSame(entity, new ExsCodecImpl(keys, CodecMode.NONE).encode(entity, new ExsMetadata()));
        assertSame(entity, new ExsCodecImpl(keys, CodecMode.BY_REQUIRED).encode(entity, new ExsMetadata()));
        ExsMetadata notRequired = new ExsMetadata().addUserMetadata("codec-required", "false");
        assertSame(entity, new ExsCodecImpl(keys).encode(entity, notRequired));
        assertSame(entity, new ExsCodecImpl(keys).decode(entity, new ExsMetadata()));

        ExsMetadata required = new ExsMetadata().addUserMetadata("codec-required", "true");
        // With codec-required true, BY_REQUIRED applies the given Base64-only chain; the MIME
        // decoder tolerates line breaks in the encoded output.
        ExsCodecImpl byRequired = new ExsCodecImpl(keys, CodecMode.BY_REQUIRED, "BIN:base64");
        byte[] encoded = EntityUtils.toByteArray(byRequired.encode(entity, required));
        assertArrayEquals(PLAIN, java.util.Base64.getMimeDecoder().decode(encoded));
        assertEquals("BIN:base64", required.getUserMetadata(Codec.META_TRANSFORM_MODE));
    }

    @Test
    void usesChainNamedInMetadata() throws IOException {
        ExsCodecImpl codec = new ExsCodecImpl(keys);
        // A transform mode already in the metadata replaces the codec's default chain, so only
        // Base64 is applied and the value stays as given.
        ExsMetadata metadata = new ExsMetadata().addUserMetadata(Codec.META_TRANSFORM_MODE, "BIN:base64");
        byte[] encoded = codec.encode(new ByteArrayInputStream(PLAIN), metadata).readAllBytes();
        assertEquals("BIN:base64", metadata.getUserMetadata(Codec.META_TRANSFORM_MODE));
        assertArrayEquals(PLAIN, java.util.Base64.getMimeDecoder().decode(encoded));
    }

    @Test
    void largeContentGoesThroughTempFileDeletedOnClose() throws IOException {
        ExsCodecImpl codec = new ExsCodecImpl(keys);
        // With a 100-byte threshold and a declared length of 1600, encode must return a
        // FileCachedInputStream backed by a temporary file.
        codec.setDiskCacheSizeThreshold(100);
        ExsMetadata metadata = new ExsMetadata().withContentLength(PLAIN.length);
        InputStream encoded = codec.encode(new ByteArrayInputStream(PLAIN), metadata);
        Path file = assertInstanceOf(FileCachedInputStream.class, encoded).getFile();
        assertTrue(Files.exists(file));
        byte[] bytes = encoded.readAllBytes();
        encoded.close();
        // The temporary file must be gone once the stream is closed.
        assertFalse(Files.exists(file));
        try (InputStream in = codec.decode(new ByteArrayInputStream(bytes), received(metadata))) {
            assertArrayEquals(PLAIN, in.readAllBytes());
        }
    }

    @Test
    void decodesPeerSendingOnlyIvAndKey() throws IOException {
        ExsCodecImpl codec = new ExsCodecImpl(keys);
        ExsMetadata metadata = new ExsMetadata();
        // Encodes with full SMX metadata, then gives the peer only the IV and message-key entries.
        byte[] encrypted = codec.encode(new ByteArrayInputStream(PLAIN), metadata).readAllBytes();

        ExsMetadata peer = new ExsMetadata();
        peer.setFrom("peer");
        for (String name : new String[]{SMXEncryptionConstants.META_ENCRYPTION_IV, SMXEncryptionConstants.META_ENCRYPTION_MESSAGE_KEY}) {
            peer.addUserMetadata(name, metadata.getUserMetadata(name));
        }
        // Registered for the sender id peer; with it, the two entries and the SM2 private key are
        // enough to decode.
        codec.addDecodingExsMetadataConfigurer("peer", new SimpleSMXDecodingMetadataConfigurer(keyPair.getPrivate()));
        try (InputStream in = codec.decode(new ByteArrayInputStream(encrypted), peer)) {
            assertArrayEquals(PLAIN, in.readAllBytes());
        }
    }

    @Test
    void refusesMissingReceiverWithPerPeerKeys() {
        // This manager returns the SM2 public key for any receiver and null for the SM4 and RSA
        // providers. Encoding with no receiver set is expected to throw NullPointerException.
        KeyProviderManager perPeer = new KeyProviderManager() {
            public KeyAndSpecProvider getSM4KeyProvider(String from) { return null; }
            public PublicKey getSM2PublicKey(String to) { return keyPair.getPublic(); }
            public PrivateKeyProvider getSM2PrivateKeyProvider() { return keys.getSM2PrivateKeyProvider(); }
            public KeyProvider getRSAKeyProvider(String to) { return null; }
        };
        ExsCodecImpl codec = new ExsCodecImpl(perPeer);
        assertThrows(NullPointerException.class, () -> codec.encode(new ByteArrayEntity(PLAIN), new ExsMetadata()));
    }
}
