/*
 * Wraps a source stream so that reading from it yields encoded bytes. It also counts the bytes
 * before and after encoding and takes an SM3 digest of the unencoded bytes. Reads pull through
 * encodedCounter, then the subclass encoder, then the digest, then unencodedCounter, then the
 * source. On close the counts and digest go into the metadata and listeners are notified, so the
 * metadata is only filled after close.
 */
package org.teltatec.ootp.codec.binary;

import com.emc.codec.EncodeInputStream;
import com.emc.codec.util.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.teltatec.ootp.codec.encryption.EncryptionUtils;

public abstract class BinaryEncodeInputStream extends EncodeInputStream<BinaryEncodeMetadata> {
	private final BinaryEncodeMetadata metadata;
	
	private final DigestInputStream digestInputStream;
	private final CountingInputStream unencodedCounter;
	private final CountingInputStream encodedCounter;

	boolean closed;

	public BinaryEncodeInputStream(InputStream originalStream, String encodeSpec) {
		super(originalStream);
		
		metadata = new BinaryEncodeMetadata(encodeSpec);
		
		try {
			unencodedCounter = new CountingInputStream(originalStream);
			// The digest sits between the encoder and the unencoded counter, so it hashes exactly
			// the raw bytes the encoder pulls.
			digestInputStream = new DigestInputStream(unencodedCounter, MessageDigest.getInstance("SM3", EncryptionUtils.SECURITY_PROVIDER));
			InputStream binaryEncodeInputStream = getBinaryEncodeInputStream(digestInputStream);
			encodedCounter = new CountingInputStream(binaryEncodeInputStream);
			in = encodedCounter;
		} catch (NoSuchAlgorithmException e) {
			throw new BinaryCodecException("Unable to initialize digest", e);
		} catch (IOException e) {
			throw new BinaryCodecException("Could not create encode input stream", e);
		}
	}
	
	/**
	 * Called from the superclass constructor, so any fields a subclass declares are still unset
	 * when this runs; the returned stream must read raw bytes from the given stream.
	 */
	protected abstract InputStream getBinaryEncodeInputStream(InputStream originalStream) throws IOException;

	@Override
	public BinaryEncodeMetadata getEncodeMetadata() {
		return metadata;
	}

	@Override
	public void close() throws IOException {
		// A second close would store the digest of no data, because MessageDigest.digest() resets
		// the digest, and it would notify listeners again.
		if (closed)
			return;
		
		closed = true;
		
		super.close();

		// Counts cover only bytes actually read, so a stream closed before its end records partial
		// sizes and a partial digest.
		metadata.setOriginalSize(unencodedCounter.getByteCount());
		metadata.setEncodedSize(encodedCounter.getByteCount());
		metadata.setOriginalDigest(digestInputStream.getMessageDigest().digest());

		notifyListeners();
	}
}
