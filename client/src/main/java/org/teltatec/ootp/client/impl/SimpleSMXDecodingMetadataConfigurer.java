/*
 * Fills an ExsMetadata's user metadata in place with the settings needed to decode an
 * SMX-encrypted payload. It writes the transform mode, the key id and fixed placeholder values for
 * sizes and digests. Before doing so it requires that the caller has already put a message key,
 * and an IV unless the mode is ECB, into the same map. If either is absent, accept throws
 * NullPointerException.
 */
package org.teltatec.ootp.client.impl;

import java.security.PrivateKey;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.codec.Codec;
import org.teltatec.ootp.codec.binary.BinaryEncodeConstants;
import org.teltatec.ootp.codec.encryption.EncryptionUtils;
import org.teltatec.ootp.codec.encryption.smx.SMXEncryptionConstants;

/**
 * Simple SMX Decoding Metadata Configurer.
 *
 */
public class SimpleSMXDecodingMetadataConfigurer implements Consumer<ExsMetadata> {
    /**
     * 默认 SM4 加密
     * SMX:SM4/CBC/PKCS5Padding 表示使用 SM4 加密
     * BIN:base64 表示对加密结果做 base64 编码
     */
    private static final String DEFAULT_TRANSFORM_MODE = "SMX:SM4/CBC/PKCS5Padding,BIN:base64";

    /**
     * key id
     * 用于非对称加密的密钥标识
     */
    private final String keyId;

    /**
     * 数据转换模式。
     */
    private String transformMode = DEFAULT_TRANSFORM_MODE;

    /**
     * Derives the key id from the private key's fingerprint through EncryptionUtils.
     */
    public SimpleSMXDecodingMetadataConfigurer(PrivateKey privateKey) {
        this(EncryptionUtils.getKeyFingerprint(privateKey));
    }

    public SimpleSMXDecodingMetadataConfigurer(String keyId) {
        this.keyId = keyId;
    }

    public String getTransformMode() {
        return transformMode;
    }

    /**
     * Must not be null, because accept() calls contains on it.
     */
    public void setTransformMode(String transformMode) {
        this.transformMode = transformMode;
    }

    @Override
    public void accept(ExsMetadata metadata) {
        Map<String, String> metaMap = metadata.getUserMetadata();
        // This is written before the checks below, so if a check throws, the map already holds the
        // new transform mode.
        metaMap.put(Codec.META_TRANSFORM_MODE, transformMode);

        // Plain substring test. The default "SMX:SM4/CBC/PKCS5Padding,BIN:base64" contains "/CBC/"
        // but not "/ECB/", so an IV is required; a mode such as "SMX:SM4/ECB/PKCS5Padding" skips
        // the IV check.
        if (!transformMode.contains("/ECB/")) {
            // 对于非 ECB 填充模式，必须设置算法的初始化向量（initialization vector, IV）
            Objects.requireNonNull(metaMap.get(SMXEncryptionConstants.META_ENCRYPTION_IV),
                    "加密算法不是 ECB 填充模式，且元数据中缺少算法的初始化向量（initialization vector, IV): " + transformMode);
        }

        // 本次交易的数据对称加密密钥
        Objects.requireNonNull(metaMap.get(SMXEncryptionConstants.META_ENCRYPTION_MESSAGE_KEY),
                "元数据中缺少数据对称加密（SM4）的密钥");

        // 非对称加密前原文的SM3摘要
        metaMap.put(SMXEncryptionConstants.META_ENCRYPTION_UNENC_SM3, "");

        // 非对称加密前原文的长度
        metaMap.put(SMXEncryptionConstants.META_ENCRYPTION_UNENC_SIZE, "-1");

        // 用于非对称加密的密钥标识
        metaMap.put(SMXEncryptionConstants.META_ENCRYPTION_KEY_ID, keyId);

        // 原始内容长度（字节数）
        metaMap.put(BinaryEncodeConstants.META_BIN_UNENCODED_SIZE, "-1");

        // 编码后内容的长度（字节数）
        metaMap.put(BinaryEncodeConstants.META_BIN_ENCODED_SIZE, "-1");

        // 原始内容摘要（SM3 Digest, hex）
        metaMap.put(BinaryEncodeConstants.META_BIN_UNENCODED_SM3, "");
    }
}
