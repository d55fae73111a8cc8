/*
 * Carries what is needed to reverse SM4 encryption of a data object: the optional IV, the
 * encrypted data key, the key ID, and the SM3 digest and size of the plaintext. The map
 * constructor rebuilds it from stored entries and rejects any map lacking a required entry. The
 * encode-spec-only constructor starts empty, so the setters fill it in. toMap turns the fields
 * back into entries with the same keys and encodings.
 */
package org.teltatec.ootp.codec.encryption.smx;

import com.emc.codec.EncodeMetadata;
import com.emc.codec.encryption.EncryptionUtil;

import java.util.HashMap;
import java.util.Map;

import org.teltatec.ootp.codec.encryption.EncryptionEncodeMetadata;
import org.teltatec.ootp.codec.encryption.EncryptionException;
import org.teltatec.ootp.codec.encryption.EncryptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据转码时附带的元数据。此类中记录了生成该转码后数据时的控制数据以及恢复原始数据所必须的信息(常常被称为metadata)。
 *
 */
public class SMXEncryptionMetadata extends EncodeMetadata implements EncryptionEncodeMetadata {
	private static final Logger log = LoggerFactory.getLogger(SMXEncryptionMetadata.class);
	/** 使用过的初始化向量（initialization vector, IV)，可选 */
	private byte[] initVector;
	
	/** 加密后对称密钥(DEK)的密文 */
	private String encryptedKey;
	
	/** 加密前对象数据的 SM3 摘要值 */
	private byte [] originalDigest;
	
	/** 密钥的标识 */
	private String keyId;
	
	/** 加密前的数据大小 */
	private long originalSize;
	
	/**
	 * Create a metadata object from a set of metadata entries.
	 * 
	 * @param encodeSpec the encode spec.
	 * @param metaMap the metadata entries
	 */
	public SMXEncryptionMetadata(final String encodeSpec, Map<String, String> metaMap ) {
		super(encodeSpec);
		
		String iv = metaMap.get(SMXEncryptionConstants.META_ENCRYPTION_IV);
		// The IV is optional, so a missing entry is only logged and initVector stays null.
		if( iv != null ) {
			initVector = EncryptionUtils.urlSafeDecodeBase64(iv);
		} else {
			log.debug("元数据中缺少算法的初始化向量（initialization vector, IV)，或许算法的填充模式是 ECB。");
		}
		
		// Key ID, encrypted key, SM3 digest and original size are each required; the first one
		// missing throws EncryptionException.
		keyId = metaMap.get(SMXEncryptionConstants.META_ENCRYPTION_KEY_ID );
		if( keyId == null) {
			throw new EncryptionException("元数据中缺少 key ID。");
		}
		
		encryptedKey = metaMap.get(SMXEncryptionConstants.META_ENCRYPTION_MESSAGE_KEY );
		if( encryptedKey == null) {
			throw new EncryptionException("元数据中缺少数据对称加密（SM4）的密钥。");
		}
		
		String originalDigestStr = metaMap.get(SMXEncryptionConstants.META_ENCRYPTION_UNENC_SM3 );
		if( originalDigestStr == null) {
			throw new EncryptionException("元数据中缺少加密前的 SM3 摘要值。");
		}
        // The digest is stored as hex text; toMap writes it back with toHexPadded.
        originalDigest = EncryptionUtils.decodeHex(originalDigestStr);
        
        String originalSizeStr = metaMap.get(SMXEncryptionConstants.META_ENCRYPTION_UNENC_SIZE);
        if( originalSizeStr == null) {
			throw new EncryptionException("元数据中缺少加密前的数据大小。");
		}
        // Size is decimal text, so "1024" parses to 1024, while non-numeric text makes parseLong
        // throw NumberFormatException.
        originalSize = Long.parseLong(originalSizeStr);
	}
	
	/**
	 * All fields start null or zero, and isComplete stays false until digest, key ID and encrypted
	 * key are set.
	 */
	public SMXEncryptionMetadata(String encodeSpec ) {
		super(encodeSpec);
	}


	@Override
	public boolean isComplete() {
		// originalSize and initVector are not checked, so a size of zero still counts as complete.
		return originalDigest != null && keyId!=null && encryptedKey!=null;
	}

	@Override
	public Map<String, String> toMap() {
		Map<String, String> metaMap = new HashMap<String, String>();
		if (initVector !=null) {
			metaMap.put(SMXEncryptionConstants.META_ENCRYPTION_IV, EncryptionUtils.urlSafeEncodeBase64(initVector) );
		}
		// The encrypted key is written whether or not the object is complete.
		metaMap.put(SMXEncryptionConstants.META_ENCRYPTION_MESSAGE_KEY, encryptedKey );
		// An incomplete object omits digest, size and key ID, and the map constructor would reject
		// the resulting map.
		if( isComplete() ) {
			metaMap.put(SMXEncryptionConstants.META_ENCRYPTION_UNENC_SM3, EncryptionUtil.toHexPadded(originalDigest) );
			metaMap.put(SMXEncryptionConstants.META_ENCRYPTION_UNENC_SIZE, originalSize+"" );
			metaMap.put(SMXEncryptionConstants.META_ENCRYPTION_KEY_ID, keyId );
		}
		return metaMap;
	}

	public long getOriginalSize() {
		return originalSize;
	}

	public void setOriginalSize(long originalSize) {
		this.originalSize = originalSize;
	}

	public byte [] getOriginalDigest() {
		return originalDigest;
	}

	public void setOriginalDigest(byte [] originalDigest) {
		this.originalDigest = originalDigest;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getEncryptedKey() {
		return encryptedKey;
	}

	public void setEncryptedKey(String encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	/**
	 * The stored array itself is returned, so changes by the caller alter this metadata.
	 */
	public byte[] getInitVector() {
		return initVector;
	}

	public void setInitVector(byte[] initVector) {
		this.initVector = initVector;
	}
}
