/*
 * Encode type "SMX" and its metadata names under Codec.META_NAME_PREFIX plus "smx-". Besides the
 * entries SM4 also has, it adds a message-key entry.
 */
package org.teltatec.ootp.codec.encryption.smx;

import org.teltatec.ootp.codec.Codec;

public abstract class SMXEncryptionConstants {
	public static final String ENCODE_TYPE = "SMX";

	public static final String META_SMX_PREFIX = Codec.META_NAME_PREFIX + "smx-";

	public static final String META_ENCRYPTION_IV = META_SMX_PREFIX + "iv";
	public static final String META_ENCRYPTION_KEY_ID = META_SMX_PREFIX + "key-id";
	public static final String META_ENCRYPTION_MESSAGE_KEY = META_SMX_PREFIX + "message-key";
	public static final String META_ENCRYPTION_UNENC_SM3 = META_SMX_PREFIX + "unencrypted-sm3";
	public static final String META_ENCRYPTION_UNENC_SIZE = META_SMX_PREFIX + "unencrypted-size";
}
