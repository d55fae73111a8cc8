/*
 * Supplies key material keyed by the from or to id passed in: SM4 and RSA key providers, SM2
 * public keys, and one local SM2 private key provider.
 */
package org.teltatec.ootp.client;

import com.emc.codec.encryption.KeyProvider;

import java.security.PublicKey;

import org.teltatec.ootp.codec.encryption.KeyAndSpecProvider;
import org.teltatec.ootp.codec.encryption.PrivateKeyProvider;

public interface KeyProviderManager {

    KeyAndSpecProvider getSM4KeyProvider(String from);

    PublicKey getSM2PublicKey(String to);

    PrivateKeyProvider getSM2PrivateKeyProvider();


    KeyProvider getRSAKeyProvider(String to);

}
