/*
 * Encrypts a plain stream as it is read. Each byte pulled from the source is counted and fed to an
 * SM3 digest before the cipher sees it, so the size and digest describe the plaintext. The first
 * close records both in the metadata and then notifies listeners.
 */
package org.teltatec.ootp.codec.encryption;

import com.emc.codec.EncodeInputStream;
import com.emc.codec.EncodeMetadata;
import com.emc.codec.util.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * 读取时加密的输入流，关闭时把加密前数据的 SM3 摘要和大小记入元数据。
 */
public class EncryptionEncodeInputStream<M extends EncodeMetadata & EncryptionEncodeMetadata> extends EncodeInputStream<M> {
    private final M metadata;
    private final CountingInputStream unencodedCounter;
    private final DigestInputStream digestInputStream;
    private boolean closed;

    public EncryptionEncodeInputStream(InputStream originalStream, M metadata, Cipher cipher) {
        super(originalStream);
        this.metadata = metadata;
        unencodedCounter = new CountingInputStream(originalStream);
        // The digest wraps the counter, so both see exactly the bytes the cipher stream pulls from
        // the source.
        digestInputStream = new DigestInputStream(unencodedCounter, AbstractEncryptionCodec.getSM3Digest());
        in = new CipherInputStream(digestInputStream, cipher);
    }

    @Override
    public M getEncodeMetadata() {
        return metadata;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Guards a single recording: digest() resets the SM3 state, so a second call would store
        // the digest of no data.
        closed = true;
        super.close();
        // Counts only bytes already pulled, so closing before the end records a partial size and
        // digest.
        metadata.setOriginalSize(unencodedCounter.getByteCount());
        metadata.setOriginalDigest(digestInputStream.getMessageDigest().digest());
        notifyListeners();
    }
}
