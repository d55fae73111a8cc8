/*
 * Holds a symmetric key and its IV spec in final fields. The SMX codec always passes a null spec,
 * while the SM4 codec returns whatever its provider gives.
 */
package org.teltatec.ootp.codec.encryption;

import java.security.Key;

import javax.crypto.spec.IvParameterSpec;

/**
 * 对称密钥及其初始化向量（IV），IV 可为空。
 */
public class KeyAndSpec {
    private final Key key;
    private final IvParameterSpec spec;

    public KeyAndSpec(Key key, IvParameterSpec spec) {
        this.key = key;
        this.spec = spec;
    }

    public Key getKey() {
        return key;
    }

    public IvParameterSpec getSpec() {
        return spec;
    }
}
