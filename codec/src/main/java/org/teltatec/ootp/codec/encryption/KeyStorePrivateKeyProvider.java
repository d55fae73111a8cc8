/*
 * Fills a BasicPrivateKeyProvider from a KeyStore, loading each alias with the store password as
 * the key password and indexing it by fingerprint. Any missing alias aborts construction with
 * InvalidKeyException.
 */
package org.teltatec.ootp.codec.encryption;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

public class KeyStorePrivateKeyProvider extends BasicPrivateKeyProvider {

    public KeyStorePrivateKeyProvider(KeyStore keyStore,
                                      char[] keyStorePass,
                                      String... privateKeyAliases)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, InvalidKeyException {
        for (String alias : privateKeyAliases) {
            // An alias that holds a non-private key throws ClassCastException, and a non-EC
            // private key is rejected by addKey.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keyStorePass);
            if (privateKey == null) {
                throw new InvalidKeyException("Private key for alias " + alias + " not found");
            }
            addKey(privateKey);
        }
    }
}
