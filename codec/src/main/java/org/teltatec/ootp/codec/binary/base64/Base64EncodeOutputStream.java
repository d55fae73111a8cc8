/*
 * Base64 encoder for the write side: bytes written to it reach the target as base64, and the
 * parent records the sizes and SM3 digest.
 */
package org.teltatec.ootp.codec.binary.base64;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.teltatec.ootp.codec.binary.BinaryEncodeOutputStream;

public class Base64EncodeOutputStream extends BinaryEncodeOutputStream {
	public Base64EncodeOutputStream(OutputStream originalStream, String encodeSpec) {
		super(originalStream, encodeSpec);
	}

	@Override
	protected OutputStream getBinaryEncodeOutputStream(OutputStream originalStream) throws IOException {
		// true selects encoding; its output goes to the parent's encoded counter, which passes it
		// on to the target.
		return new Base64OutputStream(originalStream, true);
	}
}
