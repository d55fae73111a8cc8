package org.teltatec.ootp.codec.encryption;

import java.security.PrivateKey;

/**
 * Provides private keys looked up by fingerprint
 */
public interface PrivateKeyProvider {
    /**
     * Get the key for a fingerprint
     */
    PrivateKey getKey(String fingerprint);
}
