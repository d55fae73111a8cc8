/*
 * Holds the binary encode type tag and the metadata keys under which binary encoding stores
 * unencoded size, encoded size and the SM3 digest of the unencoded data.
 */
package org.teltatec.ootp.codec.binary;

import org.teltatec.ootp.codec.Codec;

public abstract class BinaryEncodeConstants {
	public static final String ENCODE_TYPE = "BIN";

	/**
	 * Every key below starts with this prefix, which is built on the codec-wide name prefix.
	 */
	public static final String META_BIN_PREFIX = Codec.META_NAME_PREFIX + "bin-";
	
	public static final String META_BIN_UNENCODED_SIZE = META_BIN_PREFIX + "unencoded-size";
	public static final String META_BIN_ENCODED_SIZE = META_BIN_PREFIX + "encoded-size";
	public static final String META_BIN_UNENCODED_SM3 = META_BIN_PREFIX + "unencoded-sm3";
}
