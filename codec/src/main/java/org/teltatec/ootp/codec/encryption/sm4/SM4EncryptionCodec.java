/*
 * Finds a single KeyAndSpecProvider in the codec properties under PROP_KEY_PROVIDER and uses it in
 * both directions. Encoding writes the provider's master-key hash into the metadata as the key ID
 * and returns the master key. Decoding passes that stored ID back to the provider.
 * newEncodeMetadata builds metadata from the spec alone, and createEncodeMetadata parses it from a
 * string map.
 */
package org.teltatec.ootp.codec.encryption.sm4;

import java.util.Map;

import org.teltatec.ootp.codec.Codec;
import org.teltatec.ootp.codec.encryption.AbstractEncryptionCodec;
import org.teltatec.ootp.codec.encryption.EncryptionException;
import org.teltatec.ootp.codec.encryption.KeyAndSpec;
import org.teltatec.ootp.codec.encryption.KeyAndSpecProvider;

/**
 * SM4 加密：用双方共享的主密钥加密内容，元数据中记录主密钥的哈希，解码时据此找回密钥。
 * 编码规则形如 {@code SM4:SM4/CBC/PKCS5Padding}。
 */
public class SM4EncryptionCodec extends AbstractEncryptionCodec<SM4EncryptionMetadata> {
	/** 编码、解码属性：共享密钥的 {@link KeyAndSpecProvider} */
	public static final String PROP_KEY_PROVIDER = SM4EncryptionCodec.class.getName() + ".keyProvider";

	public SM4EncryptionCodec() {
		super(SM4EncryptionConstants.ENCODE_TYPE);
	}

	@Override
	protected SM4EncryptionMetadata newEncodeMetadata(String encodeSpec) {
		return new SM4EncryptionMetadata(encodeSpec);
	}

	@Override
	public SM4EncryptionMetadata createEncodeMetadata(String encodeSpec, Map<String, String> metaMap) {
		return new SM4EncryptionMetadata(encodeSpec, metaMap);
	}

	@Override
	protected KeyAndSpec getEncryptionKey(SM4EncryptionMetadata metadata, Map<String, Object> codecProperties) {
		KeyAndSpecProvider provider = Codec.getContextProperty(codecProperties, PROP_KEY_PROVIDER);
		// The hash goes into the metadata so the decoder can pick the same key by this value
		// alone.
		metadata.setKeyId(provider.getMasterKeyHash());
		return provider.getMasterKey();
	}

	@Override
	protected KeyAndSpec getDecryptionKey(SM4EncryptionMetadata metadata, Map<String, Object> codecProperties) {
		KeyAndSpecProvider provider = Codec.getContextProperty(codecProperties, PROP_KEY_PROVIDER);
		KeyAndSpec key = provider.getKey(metadata.getKeyId());
		// A null key, meaning the hash is not known here, stops decoding with an
		// EncryptionException that names the ID.
		if (key == null) {
			throw new EncryptionException("找不到密钥哈希对应的 SM4 密钥：" + metadata.getKeyId());
		}
		return key;
	}
}
