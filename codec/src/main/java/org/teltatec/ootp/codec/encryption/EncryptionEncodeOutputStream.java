/*
 * Encrypts data as it is written. Each write goes through an SM3 digest and a byte counter before
 * the cipher, and the ciphertext lands in the original stream, so the size and digest describe the
 * plaintext. The first close records both in the metadata and then notifies listeners; repeated
 * closes do nothing.
 */
package org.teltatec.ootp.codec.encryption;

import com.emc.codec.EncodeMetadata;
import com.emc.codec.EncodeOutputStream;
import com.emc.codec.util.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * 写入时加密的输出流，关闭时把加密前数据的 SM3 摘要和大小记入元数据。
 */
public class EncryptionEncodeOutputStream<M extends EncodeMetadata & EncryptionEncodeMetadata> extends EncodeOutputStream<M> {
    private final M metadata;
    private final CountingOutputStream unencodedCounter;
    private final DigestOutputStream digestOutputStream;
    private boolean closed;

    public EncryptionEncodeOutputStream(OutputStream originalStream, M metadata, Cipher cipher) {
        super(originalStream);
        this.metadata = metadata;
        // The counter sits above the cipher, so it counts plaintext bytes, not the padded
        // ciphertext.
        unencodedCounter = new CountingOutputStream(new CipherOutputStream(originalStream, cipher));
        digestOutputStream = new DigestOutputStream(unencodedCounter, AbstractEncryptionCodec.getSM3Digest());
        out = digestOutputStream;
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
        // Set before recording because digest() resets the SM3 state, and a second call would
        // store the digest of no data.
        closed = true;
        super.close();
        metadata.setOriginalSize(unencodedCounter.getByteCount());
        metadata.setOriginalDigest(digestOutputStream.getMessageDigest().digest());
        notifyListeners();
    }
}
