/*
 * Keeps private keys in memory, indexed by the fingerprint from EncryptionUtils.getKeyFingerprint.
 * That fingerprint is derived from the public point, so a lookup using a public key's fingerprint
 * finds its private half.
 */
package org.teltatec.ootp.codec.encryption;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

public class BasicPrivateKeyProvider implements PrivateKeyProvider {
    private final Map<String, PrivateKey> keyMap = new HashMap<>();

    public BasicPrivateKeyProvider(PrivateKey... keys) {
        withKeys(keys);
    }

    @Override
    public PrivateKey getKey(String fingerprint) {
        return keyMap.get(fingerprint);
    }

    /**
     * A key that is not an ECPrivateKey makes the fingerprint call throw IllegalArgumentException,
     * and nothing is stored.
     */
    public BasicPrivateKeyProvider addKey(PrivateKey privateKey) {
        return addKey(EncryptionUtils.getKeyFingerprint(privateKey), privateKey);
    }

    public BasicPrivateKeyProvider addKey(String fingerprint, PrivateKey privateKey) {
        keyMap.put(fingerprint, privateKey);
        return this;
    }

    public void removeKey(PrivateKey privateKey) {
        keyMap.remove(EncryptionUtils.getKeyFingerprint(privateKey));
    }

    public BasicPrivateKeyProvider withKeys(PrivateKey... keys) {
        this.keyMap.clear();
        for (PrivateKey key : keys) {
            addKey(key);
        }
        return this;
    }
}
