/*
 * Key manager that ignores the sender or recipient passed to each lookup and returns the same keys
 * for every party. The two-argument constructor leaves the SM4 and RSA providers null, and their
 * getters then return null.
 */
package org.teltatec.ootp.client.impl;

import com.emc.codec.encryption.KeyProvider;

import java.security.PublicKey;

import org.teltatec.ootp.client.KeyProviderManager;
import org.teltatec.ootp.codec.encryption.KeyAndSpecProvider;
import org.teltatec.ootp.codec.encryption.PrivateKeyProvider;

/**
 * 所有接入方共用一套密钥的 {@link KeyProviderManager}：SM2 公钥和私钥，以及可选的 SM4 共享密钥、EMC RSA 密钥。
 */
public class SingleKeyProviderManager implements KeyProviderManager {
    private final PublicKey sm2PublicKey;
    private final PrivateKeyProvider sm2PrivateKeyProvider;
    private final KeyAndSpecProvider sm4KeyProvider;
    private final KeyProvider rsaKeyProvider;

    public SingleKeyProviderManager(PublicKey sm2PublicKey, PrivateKeyProvider sm2PrivateKeyProvider) {
        this(sm2PublicKey, sm2PrivateKeyProvider, null, null);
    }

    public SingleKeyProviderManager(PublicKey sm2PublicKey, PrivateKeyProvider sm2PrivateKeyProvider,
                                    KeyAndSpecProvider sm4KeyProvider, KeyProvider rsaKeyProvider) {
        this.sm2PublicKey = sm2PublicKey;
        this.sm2PrivateKeyProvider = sm2PrivateKeyProvider;
        this.sm4KeyProvider = sm4KeyProvider;
        this.rsaKeyProvider = rsaKeyProvider;
    }

    @Override
    public KeyAndSpecProvider getSM4KeyProvider(String from) {
        return sm4KeyProvider;
    }

    @Override
    public PublicKey getSM2PublicKey(String to) {
        return sm2PublicKey;
    }

    @Override
    public PrivateKeyProvider getSM2PrivateKeyProvider() {
        return sm2PrivateKeyProvider;
    }

    @Override
    public KeyProvider getRSAKeyProvider(String to) {
        return rsaKeyProvider;
    }
}
