/*
 * Base for encryption codecs in the com.emc.codec framework: subclasses supply the metadata type
 * and the keys, and this class wraps streams in cipher streams. Encoding creates metadata for the
 * spec and asks the subclass for a key, which also records key details in that metadata. It then
 * initialises the cipher and stores its IV. Decoding recovers the key from the metadata and uses
 * the metadata IV when present, otherwise the key's own spec.
 */
package org.teltatec.ootp.codec.encryption;

import com.emc.codec.AbstractCodec;
import com.emc.codec.EncodeInputStream;
import com.emc.codec.EncodeMetadata;
import com.emc.codec.EncodeOutputStream;
import com.emc.codec.util.CodecUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

/**
 * SMX 与 SM4 加密 Codec 的公共部分：编码时用子类给出的密钥加密内容并记录 IV，解码时用子类找回的密钥解密。
 *
 * @param <M> 加密元数据类型
 */
public abstract class AbstractEncryptionCodec<M extends EncodeMetadata & EncryptionEncodeMetadata> extends AbstractCodec<M> {
    public static final int PRIORITY = 1000;
    public static final String DEFAULT_CIPHER_SPEC = "SM4/CBC/PKCS5Padding";

    private final String encodeType;

    protected AbstractEncryptionCodec(String encodeType) {
        this.encodeType = encodeType;
    }

    /**
     * Wraps provider failures in the unchecked EncryptionException, so callers handle no checked
     * exception.
     */
    static MessageDigest getSM3Digest() {
        try {
            return MessageDigest.getInstance("SM3", EncryptionUtils.SECURITY_PROVIDER);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("获取 SM3 摘要算法失败", e);
        }
    }

    /**
     * 创建编码用的元数据。
     */
    protected abstract M newEncodeMetadata(String encodeSpec);

    /**
     * 取得本次加密的密钥，并把解密所需的密钥信息记入元数据。
     */
    protected abstract KeyAndSpec getEncryptionKey(M metadata, Map<String, Object> codecProperties);

    /**
     * 根据元数据中的密钥信息找回解密的密钥。
     */
    protected abstract KeyAndSpec getDecryptionKey(M metadata, Map<String, Object> codecProperties);

    @Override
    protected boolean canProcess(String encodeSpec) {
        // Only the type before the colon is compared, so any cipher spec after it passes this
        // check.
        return encodeType.equals(CodecUtil.getEncodeType(encodeSpec));
    }

    public String getDefaultEncodeSpec() {
        // With encode type SMX this yields SMX:SM4/CBC/PKCS5Padding, the transform mode
        // ExsCodecImplTest expects from the default chain.
        return CodecUtil.getEncodeSpec(encodeType, DEFAULT_CIPHER_SPEC);
    }

    public int getPriority() {
        return PRIORITY;
    }

    public boolean isSizePredictable() {
        // Because this is false, callers that need an encoded size must check this flag before
        // calling getEncodedSize, which always throws.
        return false;
    }

    public long getEncodedSize(long originalSize, String encodeSpec, Map<String, Object> codecProperties) {
        throw new UnsupportedOperationException("encrypted size is not predicted");
    }

    @Override
    public long getDecodedSize(M metadata) {
        // Depends on the original size having been recorded in the metadata during encoding.
        return metadata.getOriginalSize();
    }

    protected Cipher initEncryptCipher(String encodeSpec, M metadata, Map<String, Object> codecProperties) {
        KeyAndSpec key = getEncryptionKey(metadata, codecProperties);
        // The cipher spec is the part of encodeSpec that EncryptionUtils extracts. Whatever IV the
        // initialised cipher holds is stored, so decoding can use the same one.
        Cipher cipher = EncryptionUtils.initEncryptCipher(EncryptionUtils.getCipherSpec(encodeSpec), key);
        metadata.setInitVector(cipher.getIV());
        return cipher;
    }

    protected Cipher initDecryptCipher(M metadata, Map<String, Object> codecProperties) {
        KeyAndSpec key = getDecryptionKey(metadata, codecProperties);
        byte[] iv = metadata.getInitVector();
        // The metadata IV takes precedence, and the key's spec is the fallback. A new KeyAndSpec
        // is built, so the returned key object is left unchanged. The cipher spec comes from the
        // metadata's encode spec, not from DEFAULT_CIPHER_SPEC.
        IvParameterSpec spec = iv != null ? new IvParameterSpec(iv) : key.getSpec();
        return EncryptionUtils.initDecryptCipher(EncryptionUtils.getCipherSpec(metadata.getEncodeSpec()),
                new KeyAndSpec(key.getKey(), spec));
    }

    @Override
    public EncodeOutputStream<M> getEncodingStream(OutputStream originalStream, String encodeSpec,
                                                   Map<String, Object> codecProperties) {
        // The metadata must exist before the cipher, because getEncryptionKey writes key details
        // into it and the IV is stored there right after.
        M metadata = newEncodeMetadata(encodeSpec);
        return new EncryptionEncodeOutputStream<>(originalStream, metadata,
                initEncryptCipher(encodeSpec, metadata, codecProperties));
    }

    @Override
    public EncodeInputStream<M> getEncodingStream(InputStream originalStream, String encodeSpec,
                                                  Map<String, Object> codecProperties) {
        M metadata = newEncodeMetadata(encodeSpec);
        return new EncryptionEncodeInputStream<>(originalStream, metadata,
                initEncryptCipher(encodeSpec, metadata, codecProperties));
    }

    @Override
    public OutputStream getDecodingStream(OutputStream originalStream, M metadata, Map<String, Object> codecProperties) {
        // Decoding produces no new metadata, so plain JCE cipher streams are returned in both
        // directions.
        return new CipherOutputStream(originalStream, initDecryptCipher(metadata, codecProperties));
    }

    @Override
    public InputStream getDecodingStream(InputStream originalStream, M metadata, Map<String, Object> codecProperties) {
        return new CipherInputStream(originalStream, initDecryptCipher(metadata, codecProperties));
    }
}
