/*
 * Static helpers for SM2, SM3 and SM4 work, all run through one Bouncy Castle provider instance.
 * SM2 key pairs are built from encoded bytes or generated, then used to wrap and unwrap symmetric
 * keys and to sign metadata, with results as URL-safe Base64. Symmetric keys are identified by an
 * SM3 hash, and EC keys by a fingerprint of their public point. Ciphers are created from a
 * transformation string plus a KeyAndSpec, and each call gets a fresh SecureRandom.
 */
package org.teltatec.ootp.codec.encryption;

import cn.hutool.crypto.CryptoException;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.SM2;

import com.emc.codec.util.CodecUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.AbstractMap;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionUtils {

    private static final Logger log = LoggerFactory.getLogger(EncryptionUtils.class);

    /**
     * Passed straight to each getInstance call, so the provider does not need to be registered
     * with java.security.Security.
     */
    public static final Provider SECURITY_PROVIDER = new BouncyCastleProvider();
    public static final String SECURE_RANDOM_INSTANCE = "DEFAULT";

    /**
     * Get the fingerprint for a public key that was created for an SM2 keypair
     * @param publicKey The public key
     * @throws IllegalArgumentException If the key is not an ECPublicKey
     */
    public static String getKeyFingerprint(PublicKey publicKey) {
        if (publicKey instanceof ECPublicKey) {
            return getKeyFingerprint((ECPublicKey) publicKey);
        } else {
            throw new IllegalArgumentException("不是 ECPublicKey: " + publicKey);
        }
    }

    /**
     * Get the fingerprint for a public key that was created for an SM2 keypair
     * @param ecPublicKey The public key
     */
    public static String getKeyFingerprint(ECPublicKey ecPublicKey) {
        ECPoint q = ecPublicKey.getQ();
        ECParameterSpec spec = ecPublicKey.getParameters();

        return ECUtil.generateKeyFingerprint(q, spec);
    }

    /**
     * Get the fingerprint for a private key that was created for an SM2 keypair
     * @param privateKey The private key
     * @throws IllegalArgumentException If the key is not an ECPrivateKey
     */
    public static String getKeyFingerprint(PrivateKey privateKey) {
        if (privateKey instanceof ECPrivateKey) {
            return getKeyFingerprint((ECPrivateKey) privateKey);
        } else {
            throw new IllegalArgumentException("不是 ECPrivateKey: " + privateKey);
        }
    }

    /**
     * Get the fingerprint for a private key that was created for an SM2 keypair
     * @param ecPrivateKey The private key
     */
    public static String getKeyFingerprint(ECPrivateKey ecPrivateKey) {
        BigInteger d = ecPrivateKey.getD();
        ECParameterSpec spec = ecPrivateKey.getParameters();
        // Recomputes the public point Q = d·G and normalizes it to affine form, so a private key
        // yields the same fingerprint as its matching ECPublicKey.
        ECPoint q =  new FixedPointCombMultiplier()
                .multiply(spec.getG(), d)
                .normalize();

        return ECUtil.generateKeyFingerprint(q, spec);
    }

    /**
     * Hex SM3 digest of the encoded key bytes. Two keys with equal encodings get the same hash.
     */
    public static String getKeyHash(Key secretKey) {
        return SmUtil.sm3().digestHex(secretKey.getEncoded());
    }

    /**
     * Uses the standard Base64 alphabet, not the URL-safe one used elsewhere here. A null argument
     * leaves that half of the pair null.
     */
    public static KeyPair buildSM2KeyPairFromBase64(String publicKey, String privateKey) throws GeneralSecurityException {
        byte[] pubKeyBytes = Optional.ofNullable(publicKey).map(Base64.getDecoder()::decode).orElse(null);
        byte[] privKeyBytes = Optional.ofNullable(privateKey).map(Base64.getDecoder()::decode).orElse(null);
        return buildSM2KeyPair(pubKeyBytes, privKeyBytes);
    }

    public static byte[] decodeHex(String string) {
        try {
            return Hex.decodeHex(string);
        } catch (DecoderException e) {
            // Odd-length or non-hex input surfaces as an unchecked IllegalArgumentException
            // wrapping the DecoderException.
            throw new IllegalArgumentException(e);
        }
    }

    public static KeyPair buildSM2KeyPairFromHex(String publicKey, String privateKey) throws GeneralSecurityException {
        byte[] pubKeyBytes = Optional.ofNullable(publicKey).map(EncryptionUtils::decodeHex).orElse(null);
        byte[] privKeyBytes = Optional.ofNullable(privateKey).map(EncryptionUtils::decodeHex).orElse(null);
        return buildSM2KeyPair(pubKeyBytes, privKeyBytes);
    }

    /**
     * Public bytes must be an X.509 SubjectPublicKeyInfo encoding and private bytes a PKCS#8
     * encoding. Null bytes give a null key rather than an error.
     */
    public static KeyPair buildSM2KeyPair(byte[] pubKeyBytes, byte[] privKeyBytes) throws GeneralSecurityException {
        KeyFactory keyFactory = KeyFactory.getInstance("EC", SECURITY_PROVIDER);
        PublicKey pubKey = (pubKeyBytes == null) ? null : keyFactory.generatePublic(new X509EncodedKeySpec(pubKeyBytes));
        PrivateKey privKey = (privKeyBytes == null) ? null : keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privKeyBytes));
        return new KeyPair(pubKey, privKey);
    }

    public static PublicKey buildSM2PublicKey(byte[] publicKeyBytes) throws GeneralSecurityException {
        return buildSM2KeyPair(publicKeyBytes, null).getPublic();
    }

    public static PrivateKey buildSM2PrivateKey(byte[] privateKeyBytes) throws GeneralSecurityException {
        return buildSM2KeyPair(null, privateKeyBytes).getPrivate();
    }

    public static PublicKey buildSM2PublicKeyFromBase64(String publicKey) throws GeneralSecurityException {
        return buildSM2PublicKey(Base64.getDecoder().decode(publicKey));
    }

    public static PrivateKey buildSM2PrivateKeyFromBase64(String privateKey) throws GeneralSecurityException {
        return buildSM2PrivateKey(Base64.getDecoder().decode(privateKey));
    }

    public static KeyPair generateSM2KeyPair() {
        // Generate ECC keypair
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", SECURITY_PROVIDER);
            // Named-curve spec for the SM2 curve. An unsupported curve or provider turns into an
            // unchecked UnsupportedOperationException.
            ECGenParameterSpec sm2p256v1 = new ECGenParameterSpec("sm2p256v1");
            keyPairGenerator.initialize(sm2p256v1, getSecureRandom());

            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            log.debug("Generated SM2 key pair: {}", keyPair);
            return keyPair;
        } catch (GeneralSecurityException e) {
            throw new UnsupportedOperationException("无法生成 SM2 的公钥私钥对", e);
        }
    }

    /**
     * 使用非对称私钥解密掉对称密钥
     */
    public static SecretKey decryptKey(String encodedKey, String algorithm, PrivateKey privateKey) {
        // Expects the URL-safe Base64 produced by encryptKey.
        byte[] keyData = urlSafeDecodeBase64(encodedKey);
        SM2 sm2 = SmUtil.sm2(privateKey, null);
        byte[] decryptedKey;
        try {
            decryptedKey = sm2.decrypt(keyData);
        } catch (CryptoException e) {
            // Only an InvalidCipherTextException cause triggers a second attempt with the C1C2C3
            // component order. Any other failure is rethrown unchanged, and a failing retry
            // propagates.
            if (e.getCause() instanceof InvalidCipherTextException) {
                // 兼容使用 C1C2C3 拼接方式加密的数据
                log.debug("默认拼接方式解密失败，尝试使用 C1C2C3 的拼接方式重新尝试解密");
                decryptedKey = sm2.setMode(SM2Engine.Mode.C1C2C3).decrypt(keyData);
            } else {
                throw e;
            }
        }
        // The algorithm name is attached as given, and the key length is whatever the decrypted
        // bytes are.
        return new SecretKeySpec(decryptedKey, algorithm);
    }

    /**
     * 使用非对称公钥加密对称密钥
     */
    public static String encryptKey(SecretKey key, PublicKey publicKey) {
        // SM2-encrypts the raw key bytes with the hutool default component order, which is the
        // order decryptKey tries first.
        byte[] encryptedKey = SmUtil.sm2(null, publicKey).encrypt(key.getEncoded());
        return urlSafeEncodeBase64(encryptedKey);
    }

    public static String urlSafeEncodeBase64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    public static byte[] urlSafeDecodeBase64(String b64Data) {
        return Base64.getUrlDecoder().decode(b64Data);
    }

    public static String signMetadata(Map<String, String> metadata, PrivateKey privateKey, String metaPrefix) {
        // Keys are lowercased before the prefix test, so only a lowercase prefix can match. For
        // example, {"X-M-b":"2","x-m-a":"1","z":"3"} with prefix "x-m-" becomes
        // "x-m-a:1\nx-m-b:2\n". A null value prints as "null".
        String canonicalString = metadata.entrySet().stream()
                .map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey().toLowerCase(), entry.getValue()))
                .filter(entry -> entry.getKey().startsWith(metaPrefix))
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + ":" + entry.getValue() + "\n")
                .collect(Collectors.joining(""));
        log.debug("Canonical string: ''{}''", canonicalString);

        byte[] bytes = canonicalString.getBytes(StandardCharsets.UTF_8);
        byte[] signature = SmUtil.sm2(privateKey, null).sign(bytes);
        return urlSafeEncodeBase64(signature);
    }

    public static String getCipherSpec(String encodeSpec) {
        return CodecUtil.getEncodeAlgorithm(encodeSpec);
    }
    public static String getBaseAlgorithm(String cipherSpec) {
        // Takes the text before the first slash, so "SM4/CBC/PKCS5Padding" gives "SM4", and a
        // string without a slash is returned whole.
        return cipherSpec.split("/")[0];
    }

    public static SecureRandom getSecureRandom() {
        try {
            // Returns a new instance on every call rather than a shared one.
            return SecureRandom.getInstance(SECURE_RANDOM_INSTANCE, SECURITY_PROVIDER);
        } catch (GeneralSecurityException e) {
            throw new UnsupportedOperationException("Could not get secure random instance for "
                    + SECURE_RANDOM_INSTANCE, e);
        }
    }

    public static SecretKey generateKey(String cipherSpec) {
        String baseAlgorithm = getBaseAlgorithm(cipherSpec);
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(baseAlgorithm, SECURITY_PROVIDER);
            // Only a random source is given, so the key size is the provider's default for that
            // algorithm.
            keyGenerator.init(getSecureRandom());
            return keyGenerator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new UnsupportedOperationException("Could not generate key for algorithm " + baseAlgorithm, e);
        }
    }

    public static Cipher initEncryptCipher(String cipherSpec, KeyAndSpec key) {
        return initCipher(cipherSpec, Cipher.ENCRYPT_MODE, key.getKey(), key.getSpec());
    }

    public static Cipher initDecryptCipher(String cipherSpec, KeyAndSpec key) {
        return initCipher(cipherSpec, Cipher.DECRYPT_MODE, key.getKey(), key.getSpec());
    }

    public static Cipher initCipher(String cipherSpec, int mode, Key key, AlgorithmParameterSpec spec) {
        try {
            Cipher cipher = Cipher.getInstance(cipherSpec, SECURITY_PROVIDER);
            // With a null spec the cipher is initialized without parameters. Any
            // GeneralSecurityException from lookup or init is wrapped in the unchecked
            // EncryptionException.
            if (spec != null) {
                cipher.init(mode, key, spec, getSecureRandom());
            } else {
                cipher.init(mode, key, getSecureRandom());
            }
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Error initializing cipher", e);
        }
    }

    public static KeyAndSpec buildSM4Key(byte[] key, byte[] iv) {
        SecretKeySpec sm4 = new SecretKeySpec(key, "SM4");
        // A null iv gives a null spec, which initCipher then handles by initializing without
        // parameters.
        IvParameterSpec ivParameterSpec = iv != null ? new IvParameterSpec(iv) : null;
        return new KeyAndSpec(sm4, ivParameterSpec);
    }
}
