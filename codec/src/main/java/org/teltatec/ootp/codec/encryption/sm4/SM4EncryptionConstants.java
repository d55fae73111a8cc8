/*
 * Encode type "SM4" and the names of its metadata entries. All of them sit under
 * Codec.META_NAME_PREFIX plus "sm4-", which keeps them apart from the SMX entries, which use
 * "smx-".
 */
package org.teltatec.ootp.codec.encryption.sm4;

import org.teltatec.ootp.codec.Codec;

public abstract class SM4EncryptionConstants {
	public static final String ENCODE_TYPE = "SM4";

	public static final String META_SM4_PREFIX = Codec.META_NAME_PREFIX + "sm4-";

	public static final String META_ENCRYPTION_IV = META_SM4_PREFIX + "iv";
	public static final String META_ENCRYPTION_KEY_ID = META_SM4_PREFIX + "key-id";
	public static final String META_ENCRYPTION_UNENC_SM3 = META_SM4_PREFIX + "unencrypted-sm3";
	public static final String META_ENCRYPTION_UNENC_SIZE = META_SM4_PREFIX + "unencrypted-size";
}
