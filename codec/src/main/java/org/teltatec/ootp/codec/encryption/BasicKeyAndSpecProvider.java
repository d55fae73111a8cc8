/*
 * Holds symmetric keys in memory, each indexed by the SM3 hex hash of its encoded bytes as
 * computed by EncryptionUtils.getKeyHash. The master key is one entry in that map, and its hash is
 * cached so getMasterKeyHash and getKey agree. All mutators change this same instance, and the
 * chaining forms return it.
 */
package org.teltatec.ootp.codec.encryption;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;

public class BasicKeyAndSpecProvider implements KeyAndSpecProvider {

    private KeyAndSpec masterKey;
    private String keyHash;
    /**
     * Keyed by hash, so a second key with identical encoded bytes replaces the first.
     */
    private final Map<String, KeyAndSpec> keyMap = new HashMap<>();

    /**
     * masterKey and keyHash stay null until setMasterKey or withMasterKey runs, so both getters
     * return null before that.
     */
    public BasicKeyAndSpecProvider() {
    }

    public BasicKeyAndSpecProvider(
            KeyAndSpec masterKey,
            KeyAndSpec... keyAndSpecs) {
        setMasterKey(masterKey);
        for (KeyAndSpec keyAndSpec: keyAndSpecs) {
            addKey(keyAndSpec);
        }

    }

    public BasicKeyAndSpecProvider(Key key, IvParameterSpec spec) {
        this(new KeyAndSpec(key, spec));
    }

    public BasicKeyAndSpecProvider(Key key) {
        this(key, null);
    }

    @Override
    public KeyAndSpec getMasterKey() {
        return masterKey;
    }

    /**
     * masterKey must be non-null because its key is hashed at once. An earlier master key is not
     * removed and stays reachable by its own hash.
     */
    public void setMasterKey(KeyAndSpec masterKey) {
        this.masterKey = masterKey;
        this.keyHash = EncryptionUtils.getKeyHash(masterKey.getKey());
        addKey(this.keyHash, masterKey);
    }

    @Override
    public String getMasterKeyHash() {
        return this.keyHash;
    }

    @Override
    public KeyAndSpec getKey(String keyHash) {
        return keyMap.get(keyHash);
    }

    public BasicKeyAndSpecProvider addKey(KeyAndSpec keyAndSpec) {
        return addKey(EncryptionUtils.getKeyHash(keyAndSpec.getKey()), keyAndSpec);
    }

    public BasicKeyAndSpecProvider addKey(Key key, IvParameterSpec spec) {
        return addKey(new KeyAndSpec(key, spec));
    }

    public BasicKeyAndSpecProvider addKey(String keyHash, KeyAndSpec keyAndSpec) {
        keyMap.put(keyHash, keyAndSpec);
        return this;
    }

    public void removeKey(KeyAndSpec keyAndSpec) {
        keyMap.remove(EncryptionUtils.getKeyHash(keyAndSpec.getKey()));
    }

    public BasicKeyAndSpecProvider withMasterKey(KeyAndSpec masterKey) {
        setMasterKey(masterKey);
        return this;
    }

    public BasicKeyAndSpecProvider withKeys(KeyAndSpec... keys) {
        // Clearing drops the master entry as well, so it is re-added before the new keys to keep
        // getKey(getMasterKeyHash()) working.
        keyMap.clear();
        if (masterKey != null) {
            addKey(keyHash, masterKey);
        }
        for (KeyAndSpec key : keys) {
            addKey(key);
        }
        return this;
    }
}
