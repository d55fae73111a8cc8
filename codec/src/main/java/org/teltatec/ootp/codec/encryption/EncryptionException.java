/*
 * Codec error thrown by the SM4 and SMX codecs and by SM4 metadata parsing when a key or a
 * required entry is missing.
 */
package org.teltatec.ootp.codec.encryption;

import com.emc.codec.CodecException;

/**
 * 国密加密、解密过程中的错误。
 */
public class EncryptionException extends CodecException {

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
