/*
 * Carries the SM4 key ID, the IV and the plaintext SM3 digest and size, both as fields and as a
 * string map. One constructor takes only the spec and leaves the fields to setters. The other
 * parses a map and requires the key ID, digest and size. toMap writes the digest and size only
 * once isComplete holds, so a map taken early cannot be parsed back.
 */
package org.teltatec.ootp.codec.encryption.sm4;

import com.emc.codec.EncodeMetadata;
import com.emc.codec.encryption.EncryptionUtil;

import java.util.HashMap;
import java.util.Map;

import org.teltatec.ootp.codec.encryption.EncryptionEncodeMetadata;
import org.teltatec.ootp.codec.encryption.EncryptionException;
import org.teltatec.ootp.codec.encryption.EncryptionUtils;

/**
 * SM4 加密的元数据：共享主密钥的哈希、IV，以及加密前数据的 SM3 摘要和大小。
 */
public class SM4EncryptionMetadata extends EncodeMetadata implements EncryptionEncodeMetadata {
	private byte[] initVector;
	private String keyId;
	private byte[] originalDigest;
	private long originalSize;

	public SM4EncryptionMetadata(String encodeSpec) {
		super(encodeSpec);
	}

	public SM4EncryptionMetadata(String encodeSpec, Map<String, String> metaMap) {
		super(encodeSpec);
		// The IV is optional and read as URL-safe Base64. Every other entry that is missing throws
		// EncryptionException.
		String iv = metaMap.get(SM4EncryptionConstants.META_ENCRYPTION_IV);
		if (iv != null) {
			initVector = EncryptionUtils.urlSafeDecodeBase64(iv);
		}
		keyId = metaMap.get(SM4EncryptionConstants.META_ENCRYPTION_KEY_ID);
		if (keyId == null) {
			throw new EncryptionException("元数据中缺少 key ID。");
		}
		String originalDigestStr = metaMap.get(SM4EncryptionConstants.META_ENCRYPTION_UNENC_SM3);
		if (originalDigestStr == null) {
			throw new EncryptionException("元数据中缺少加密前的 SM3 摘要值。");
		}
		originalDigest = EncryptionUtils.decodeHex(originalDigestStr);
		String originalSizeStr = metaMap.get(SM4EncryptionConstants.META_ENCRYPTION_UNENC_SIZE);
		if (originalSizeStr == null) {
			throw new EncryptionException("元数据中缺少加密前的数据大小。");
		}
		// A size that is not a decimal long throws NumberFormatException here, not
		// EncryptionException.
		originalSize = Long.parseLong(originalSizeStr);
	}

	@Override
	public boolean isComplete() {
		// The SM4 codec sets the key ID when it fetches the encryption key, but the stream sets
		// the digest only on close, so toMap before close leaves out the digest and size.
		return originalDigest != null && keyId != null;
	}

	@Override
	public Map<String, String> toMap() {
		Map<String, String> metaMap = new HashMap<>();
		if (initVector != null) {
			metaMap.put(SM4EncryptionConstants.META_ENCRYPTION_IV, EncryptionUtils.urlSafeEncodeBase64(initVector));
		}
		metaMap.put(SM4EncryptionConstants.META_ENCRYPTION_KEY_ID, keyId);
		if (isComplete()) {
			metaMap.put(SM4EncryptionConstants.META_ENCRYPTION_UNENC_SM3, EncryptionUtil.toHexPadded(originalDigest));
			// A size of 8100 is written as the string "8100", which the parsing constructor reads
			// back with Long.parseLong.
			metaMap.put(SM4EncryptionConstants.META_ENCRYPTION_UNENC_SIZE, originalSize + "");
		}
		return metaMap;
	}

	@Override
	public byte[] getInitVector() {
		return initVector;
	}

	@Override
	public void setInitVector(byte[] initVector) {
		this.initVector = initVector;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	@Override
	public void setOriginalDigest(byte[] originalDigest) {
		this.originalDigest = originalDigest;
	}

	@Override
	public long getOriginalSize() {
		return originalSize;
	}

	@Override
	public void setOriginalSize(long originalSize) {
		this.originalSize = originalSize;
	}
}
