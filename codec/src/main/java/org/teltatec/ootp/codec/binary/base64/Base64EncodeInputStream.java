/*
 * Base64 encoder for the read side: reading from it yields the base64 form of the source, and the
 * parent gathers the sizes and SM3 digest.
 */
package org.teltatec.ootp.codec.binary.base64;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.teltatec.ootp.codec.binary.BinaryEncodeInputStream;

public class Base64EncodeInputStream extends BinaryEncodeInputStream {

	public Base64EncodeInputStream(InputStream originalStream, String encodeSpec) {
		super(originalStream, encodeSpec);
	}

	@Override
	protected InputStream getBinaryEncodeInputStream(InputStream originalStream)
			throws IOException {
		// true puts the commons-codec stream in encoding mode; the codec's decode path uses the
		// same class with false.
		return new Base64InputStream(originalStream, true);
	}

}
