/*
 * Supplies a master symmetric key, its hash, and keys looked up by hash.
 */
package org.teltatec.ootp.codec.encryption;

public interface KeyAndSpecProvider {
    KeyAndSpec getMasterKey();
    String getMasterKeyHash();
    KeyAndSpec getKey(String id);
}
