/*
 * Takes the receiver's SM2 public key from PROP_PUBLIC_KEY when encoding and a PrivateKeyProvider
 * from PROP_PRIVATE_KEY_PROVIDER when decoding. Each encoding generates its own data key, stores
 * it in the metadata encrypted under the public key, and stores the public key's fingerprint as
 * the key ID. Decoding picks the private key by that ID, decrypts the stored data key and returns
 * it. Both directions return no IV spec.
 */
package org.teltatec.ootp.codec.encryption.smx;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import javax.crypto.SecretKey;

import org.teltatec.ootp.codec.Codec;
import org.teltatec.ootp.codec.encryption.AbstractEncryptionCodec;
import org.teltatec.ootp.codec.encryption.EncryptionException;
import org.teltatec.ootp.codec.encryption.EncryptionUtils;
import org.teltatec.ootp.codec.encryption.KeyAndSpec;
import org.teltatec.ootp.codec.encryption.PrivateKeyProvider;

/**
 * SMX 加密：每份内容生成新的 SM4 数据密钥和 IV 加密内容，数据密钥用接收方的 SM2 公钥加密后随元数据传递；
 * 接收方用 SM2 私钥解出数据密钥后解密。编码规则形如 {@code SMX:SM4/CBC/PKCS5Padding}。
 */
public class SMXEncryptionCodec extends AbstractEncryptionCodec<SMXEncryptionMetadata> {
	/** 编码属性：接收方的 SM2 公钥（{@link PublicKey}） */
	public static final String PROP_PUBLIC_KEY = SMXEncryptionCodec.class.getName() + ".publicKey";

	/** 解码属性：按密钥标识提供 SM2 私钥的 {@link PrivateKeyProvider} */
	public static final String PROP_PRIVATE_KEY_PROVIDER = SMXEncryptionCodec.class.getName() + ".privateKeyProvider";

	public SMXEncryptionCodec() {
		super(SMXEncryptionConstants.ENCODE_TYPE);
	}

	@Override
	protected SMXEncryptionMetadata newEncodeMetadata(String encodeSpec) {
		return new SMXEncryptionMetadata(encodeSpec);
	}

	@Override
	public SMXEncryptionMetadata createEncodeMetadata(String encodeSpec, Map<String, String> metaMap) {
		return new SMXEncryptionMetadata(encodeSpec, metaMap);
	}

	@Override
	protected KeyAndSpec getEncryptionKey(SMXEncryptionMetadata metadata, Map<String, Object> codecProperties) {
		PublicKey publicKey = Codec.getContextProperty(codecProperties, PROP_PUBLIC_KEY);
		// A new key per call, so each encoding has its own data key. Its algorithm follows from
		// the encode spec.
		SecretKey key = EncryptionUtils.generateKey(EncryptionUtils.getCipherSpec(metadata.getEncodeSpec()));
		metadata.setEncryptedKey(EncryptionUtils.encryptKey(key, publicKey));
		// A fingerprint rather than the key itself. EncryptionUtilsTest checks that a private
		// key's fingerprint equals its public key's, so the decoder can match on it.
		metadata.setKeyId(EncryptionUtils.getKeyFingerprint(publicKey));
		return new KeyAndSpec(key, null);
	}

	@Override
	protected KeyAndSpec getDecryptionKey(SMXEncryptionMetadata metadata, Map<String, Object> codecProperties) {
		PrivateKeyProvider provider = Codec.getContextProperty(codecProperties, PROP_PRIVATE_KEY_PROVIDER);
		PrivateKey privateKey = provider.getKey(metadata.getKeyId());
		if (privateKey == null) {
			throw new EncryptionException("找不到密钥标识对应的 SM2 私钥：" + metadata.getKeyId());
		}
		// The base algorithm of the cipher spec gives the type the decrypted key bytes are rebuilt
		// as.
		String algorithm = EncryptionUtils.getBaseAlgorithm(EncryptionUtils.getCipherSpec(metadata.getEncodeSpec()));
		return new KeyAndSpec(EncryptionUtils.decryptKey(metadata.getEncryptedKey(), algorithm, privateKey), null);
	}
}
