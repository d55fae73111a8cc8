/*
 * Signs requests with HmacSM3 over the UTF-8 bytes of the string to sign and returns the result as
 * Base64. The key is the secret's UTF-8 bytes. The access key is passed on to AbstractSigner, and
 * the string to sign arrives through the calculateSignature override.
 */
package org.teltatec.ootp.signer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.teltatec.ootp.codec.encryption.EncryptionUtils;

/**
 * 以 accessKey 和 secret 签名：签名为待签名串（UTF-8）的 HmacSM3 值的 Base64 编码。
 */
public class HmacSM3Signer extends AbstractSigner {
    public static final String ALGORITHM = "HmacSM3";

    /**
     * The key is built once and reused, while each call creates its own Mac, so separate sign
     * calls share no Mac state.
     */
    private final SecretKeySpec secretKey;

    public HmacSM3Signer(String accessKey, String secret) {
        super(accessKey);
        this.secretKey = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM);
    }

    @Override
    protected String calculateSignature(String stringToSign) {
        try {
            // HmacSM3 is taken from the provider held by EncryptionUtils; a missing algorithm or a
            // bad key surfaces as IllegalStateException.
            Mac mac = Mac.getInstance(ALGORITHM, EncryptionUtils.SECURITY_PROVIDER);
            mac.init(secretKey);
            return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("签名失败", e);
        }
    }
}
