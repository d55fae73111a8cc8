/*
 * Carries the unencoded size, encoded size and SM3 digest for base64 binary encoding. The
 * single-argument constructor builds empty metadata for encoding, which the encode streams fill
 * through setters on close. The map constructor rebuilds it from stored metadata for decoding.
 * toMap writes the same three keys that the map constructor reads, with the digest as hex.
 */
package org.teltatec.ootp.codec.binary;

import com.emc.codec.EncodeMetadata;
import com.emc.codec.encryption.EncryptionUtil;
import com.emc.codec.util.CodecUtil;

import java.util.HashMap;
import java.util.Map;

import org.teltatec.ootp.codec.binary.base64.Base64Codec;
import org.teltatec.ootp.codec.encryption.EncryptionUtils;

public class BinaryEncodeMetadata extends EncodeMetadata {
	private long originalSize;
	private long encodedSize;
	private byte[] originalDigest;
	
	public BinaryEncodeMetadata(String encodeSpec) {
		super(encodeSpec);
		
		String encodeType = CodecUtil.getEncodeType(encodeSpec);
		String encodeAlgorithm = CodecUtil.getEncodeAlgorithm(encodeSpec);
		// Only the BIN type with the base64 algorithm, in any letter case, is accepted; any other
		// spec throws here.
		if (!BinaryEncodeConstants.ENCODE_TYPE.equals(encodeType) || !Base64Codec.BASE64.equalsIgnoreCase(encodeAlgorithm)) {
			throw new IllegalArgumentException("encodeSpec 不是 base64 类型");
		}
	}
	
	public BinaryEncodeMetadata(String encodeSpec, Map<String, String> metaMap){
		this(encodeSpec);
		
		// Each of the three keys must be present or a BinaryCodecException is thrown; a
		// non-numeric size makes parseLong throw NumberFormatException.
		String originalSizeStr = metaMap.get(BinaryEncodeConstants.META_BIN_UNENCODED_SIZE);
		if(originalSizeStr == null){
			throw new BinaryCodecException("元数据中缺少 Base64 编码前的数据大小。");
		}
		this.originalSize = Long.parseLong(originalSizeStr);
		
		String encodedSizeStr = metaMap.get(BinaryEncodeConstants.META_BIN_ENCODED_SIZE);
		if(encodedSizeStr == null){
			throw new BinaryCodecException("元数据中缺少 Base64 编码后的数据大小。");
		}
		this.encodedSize = Long.parseLong(encodedSizeStr);
		
		String originalDigestStr = metaMap.get(BinaryEncodeConstants.META_BIN_UNENCODED_SM3);
		if(originalDigestStr == null){
			throw new BinaryCodecException("元数据中缺少 Base64 编码前数据的 SM3 摘要值。");
		}
		// Turns the hex text back into the raw digest bytes that toMap hex-encodes.
		this.originalDigest = EncryptionUtils.decodeHex(originalDigestStr);
	}

	@Override
	public boolean isComplete() {
		// The encode streams set the digest last in close, so its presence marks the metadata as
		// filled; the sizes alone default to 0.
		return originalDigest != null;
	}

	@Override
	public Map<String, String> toMap() {
		Map<String, String> metaMap = new HashMap<String, String>();
		
		// Incomplete metadata yields an empty map rather than entries with zero sizes.
		if(isComplete()){
			metaMap.put(BinaryEncodeConstants.META_BIN_UNENCODED_SIZE, ""+originalSize);
			metaMap.put(BinaryEncodeConstants.META_BIN_ENCODED_SIZE, ""+encodedSize);
			metaMap.put(BinaryEncodeConstants.META_BIN_UNENCODED_SM3, EncryptionUtil.toHexPadded(originalDigest));
		}
		
		return metaMap;
	}

	public long getOriginalSize() {
		return originalSize;
	}

	public void setOriginalSize(long originalSize) {
		this.originalSize = originalSize;
	}

	public long getEncodedSize() {
		return encodedSize;
	}

	public void setEncodedSize(long encodedSize) {
		this.encodedSize = encodedSize;
	}

	public void setOriginalDigest(byte[] originalDigest) {
		this.originalDigest = originalDigest;
	}
}
