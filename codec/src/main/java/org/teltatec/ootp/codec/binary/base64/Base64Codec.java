/*
 * Connects base64 to the codec framework. canProcess accepts BIN specs with the base64 algorithm.
 * Encoding streams are the base64 wrappers that gather sizes and the digest. Decoding streams are
 * plain commons-codec base64 streams in decode mode. The decoded size comes from stored metadata,
 * because the encoded size is not computed in advance.
 */
package org.teltatec.ootp.codec.binary.base64;

import com.emc.codec.AbstractCodec;
import com.emc.codec.EncodeInputStream;
import com.emc.codec.EncodeOutputStream;
import com.emc.codec.util.CodecUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.teltatec.ootp.codec.binary.BinaryEncodeConstants;
import org.teltatec.ootp.codec.binary.BinaryEncodeMetadata;

public class Base64Codec extends AbstractCodec<BinaryEncodeMetadata> {
	public static final String BASE64 = "base64";
	
	/**
	 * Matches the algorithm in any letter case, the same rule the metadata constructor enforces.
	 */
	protected boolean canProcess(String encodeSpec){
		String encodeType = CodecUtil.getEncodeType(encodeSpec);
		String encodeAlgorithm = CodecUtil.getEncodeAlgorithm(encodeSpec);

		return BinaryEncodeConstants.ENCODE_TYPE.equals(encodeType)
			&& Base64Codec.BASE64.equalsIgnoreCase(encodeAlgorithm);
	}
	
	@Override
	public BinaryEncodeMetadata createEncodeMetadata(String encodeSpec,
			Map<String, String> metaMap) {
		// Throws if the map lacks the unencoded size, the encoded size or the digest.
		return new BinaryEncodeMetadata(encodeSpec, metaMap);
	}

	@Override
	public long getDecodedSize(BinaryEncodeMetadata metadata) {
		// Returns the size recorded at encode time, which is meaningful only for metadata rebuilt
		// from a complete map.
		return metadata.getOriginalSize();
	}

	public String getDefaultEncodeSpec() {
		return CodecUtil.getEncodeSpec(BinaryEncodeConstants.ENCODE_TYPE, Base64Codec.BASE64);
	}

	public int getPriority() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Reports the size as unpredictable, matching getEncodedSize, which always throws.
	 */
	public boolean isSizePredictable() {
		return false;
	}

	public long getEncodedSize(long originalSize, String encodeSpec, Map<String, Object> codecProperties) {
		throw new UnsupportedOperationException("base64 encoded size is unpredictable");
	}

	@Override
	public EncodeOutputStream<BinaryEncodeMetadata> getEncodingStream(OutputStream originalStream, 
			String encodeSpec, Map<String, Object> codecProperties) {
		return new Base64EncodeOutputStream(originalStream, encodeSpec); 
	}

	@Override
	public OutputStream getDecodingStream(OutputStream originalStream,
			BinaryEncodeMetadata metadata, Map<String, Object> codecProperties) {
		// false selects decoding; this stream does not check the stored sizes or digest against
		// the decoded data.
		return new Base64OutputStream(originalStream, false);
	}

	@Override
	public EncodeInputStream<BinaryEncodeMetadata> getEncodingStream(
			InputStream originalStream, String encodeSpec,
			Map<String, Object> codecProperties) {
		return new Base64EncodeInputStream(originalStream, encodeSpec);
	}

	@Override
	public InputStream getDecodingStream(InputStream originalStream,
			BinaryEncodeMetadata metadata, Map<String, Object> codecProperties) {
		// Decodes on read with the same library class that encodes when passed true; no size or
		// digest check is made here.
		return new Base64InputStream(originalStream, false);
	}

}
