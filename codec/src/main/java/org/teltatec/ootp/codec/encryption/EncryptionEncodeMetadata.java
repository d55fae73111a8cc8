/*
 * Metadata fields the encrypting streams use: an IV, plus the plaintext size and SM3 digest they
 * set on close.
 */
package org.teltatec.ootp.codec.encryption;

/**
 * 加密编码元数据的公共部分：初始化向量，以及加密前数据的 SM3 摘要和大小。
 */
public interface EncryptionEncodeMetadata {
    byte[] getInitVector();

    void setInitVector(byte[] initVector);

    void setOriginalDigest(byte[] originalDigest);

    long getOriginalSize();

    void setOriginalSize(long originalSize);
}
