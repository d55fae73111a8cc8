/*
 * Wraps a target stream so that writing plain bytes sends encoded bytes onward. It counts bytes
 * before and after encoding and hashes the unencoded bytes with SM3. Writes pass through the
 * digest, then unencodedCounter, then the subclass encoder, then encodedCounter, then the target,
 * which is the reverse of the read-side chain. Close records the counts and digest in the metadata
 * and notifies listeners.
 */
package org.teltatec.ootp.codec.binary;

import com.emc.codec.EncodeOutputStream;
import com.emc.codec.util.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.teltatec.ootp.codec.encryption.EncryptionUtils;

public abstract class BinaryEncodeOutputStream extends EncodeOutputStream<BinaryEncodeMetadata> {
	private final BinaryEncodeMetadata metadata;

	private final DigestOutputStream digestOutputStream;
	private final CountingOutputStream encodedCounter;
	private final CountingOutputStream unencodedCounter;

	boolean closed;
	
	public BinaryEncodeOutputStream(OutputStream originalStream, String encodeSpec) {
		super(originalStream);

		metadata = new BinaryEncodeMetadata(encodeSpec);
		
		try {
			encodedCounter = new CountingOutputStream(originalStream);
			// The encoder writes into encodedCounter, so the encoded size counts the encoder's
			// output and not the raw input.
			OutputStream binaryEncodeOutputStream = getBinaryEncodeOutputStream(encodedCounter);
			unencodedCounter = new CountingOutputStream(binaryEncodeOutputStream);
			digestOutputStream = new DigestOutputStream(unencodedCounter, MessageDigest.getInstance("SM3", EncryptionUtils.SECURITY_PROVIDER));
			out = digestOutputStream;
		} catch (NoSuchAlgorithmException e) {
			throw new BinaryCodecException("Unable to initialize digest", e);
		} catch (IOException e) {
			throw new BinaryCodecException("Could not create encode input stream", e);
		}
	}

	/**
	 * Called from the superclass constructor, before any subclass fields are set; the returned
	 * stream must write its encoded output to the given stream.
	 */
	protected abstract OutputStream getBinaryEncodeOutputStream(OutputStream originalStream) throws IOException;

	@Override
	public BinaryEncodeMetadata getEncodeMetadata() {
		return metadata;
	}

	@Override
	public void close() throws IOException {
		// A repeated close would replace the digest with the hash of no data and notify listeners
		// twice.
		if (closed)
			return;
		
		closed = true;
		
		super.close();
		
		// The counts and digest are read only after super.close(), so any output flushed while the
		// chain closes is included in the encoded size.
		metadata.setOriginalSize(unencodedCounter.getByteCount());
		metadata.setEncodedSize(encodedCounter.getByteCount());
		metadata.setOriginalDigest(digestOutputStream.getMessageDigest().digest());
		notifyListeners();
	}
}
