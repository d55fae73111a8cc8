/*
 * Signals failures in the binary codec layer; the constructors here throw it without a throws
 * clause, so it is unchecked.
 */
package org.teltatec.ootp.codec.binary;

import com.emc.codec.CodecException;

public class BinaryCodecException extends CodecException {

	public BinaryCodecException(String message) {
		super(message);
	}

	public BinaryCodecException(String message, Throwable cause) {
		super(message, cause);
	}

	public BinaryCodecException(Throwable cause) {
		super(cause);
	}

}
