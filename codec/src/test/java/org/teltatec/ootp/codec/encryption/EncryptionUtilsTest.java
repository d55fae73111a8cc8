/*
 * Tests SM2 key rebuilding and private-key providers. Keys rebuilt from Base64 and from hex of
 * their encoded forms must keep the original fingerprint, and a keystore provider must reject an
 * alias it lacks.
 */
package org.teltatec.ootp.codec.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

public class EncryptionUtilsTest {

    @Test
    void keyPairRebuiltFromBase64AndHexKeepsFingerprints() throws Exception {
        KeyPair keyPair = EncryptionUtils.generateSM2KeyPair();
        byte[] pub = keyPair.getPublic().getEncoded();
        byte[] priv = keyPair.getPrivate().getEncoded();
        KeyPair fromBase64 = EncryptionUtils.buildSM2KeyPairFromBase64(
                Base64.getEncoder().encodeToString(pub), Base64.getEncoder().encodeToString(priv));
        KeyPair fromHex = EncryptionUtils.buildSM2KeyPairFromHex(Hex.encodeHexString(pub), Hex.encodeHexString(priv));

        String fingerprint = EncryptionUtils.getKeyFingerprint(keyPair.getPublic());
        assertEquals(fingerprint, EncryptionUtils.getKeyFingerprint(fromBase64.getPublic()));
        // A private key's fingerprint equals its public key's. This is what lets a provider find a
        // private key by the key ID taken from a public key.
        assertEquals(fingerprint, EncryptionUtils.getKeyFingerprint(fromHex.getPrivate()));
        // For a matching fingerprint, the provider returns the very instance it was given.
        assertSame(fromBase64.getPrivate(), new BasicPrivateKeyProvider(fromBase64.getPrivate()).getKey(fingerprint));
    }

    @Test
    void keyStoreProviderRefusesMissingAlias() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) gives an empty keystore, so the alias "missing" cannot exist.
        keyStore.load(null, null);
        assertThrows(InvalidKeyException.class,
                () -> new KeyStorePrivateKeyProvider(keyStore, "pass".toCharArray(), "missing"));
    }
}
