/*
 * Shared metadata keys. HEADER_ constants are full HTTP header names, most of them built on
 * Signer.HEADER_NAME_PREFIX, while META_ constants are bare user-metadata keys.
 */
package org.teltatec.ootp.client;

import org.teltatec.ootp.signer.Signer;

public interface Metadata {
    String HEADER_META_PREFIX = Signer.HEADER_NAME_PREFIX + "meta-";
    /**
     * Length of the full meta prefix, computed once when the interface is initialized.
     */
    int HEADER_META_PREFIX_LENGTH = HEADER_META_PREFIX.length();

    String HEADER_EXS_ID = Signer.HEADER_NAME_PREFIX + "exs-id";
    String HEADER_EXS_TYPE = Signer.HEADER_NAME_PREFIX + "exs-type";
    String HEADER_EXS_FROM = Signer.HEADER_NAME_PREFIX + "exs-from";
    String HEADER_EXS_TO = Signer.HEADER_NAME_PREFIX + "exs-to";

    String HEADER_EXS_CJK_EXTENSION = Signer.HEADER_NAME_PREFIX + "exs-cjk-extension";

    String HEADER_REPO = Signer.HEADER_NAME_PREFIX + "repo";
    /**
     * Standard HTTP headers, without the signer prefix.
     */
    String HEADER_CONTENT_TYPE = "content-type";
    String HEADER_CONTENT_LENGTH = "content-length";



    String META_FILE_NAME = "file-name";
    String META_LAST_MODIFIED = "last-modified";
    String META_CJK_EXTENSION = "cjk-extension";

    /**
     * Same text as META_LAST_MODIFIED, but used as a plain header name.
     */
    String HEADER_LAST_MODIFIED = "last-modified";

    String META_CONTENT_ENCRYPTED = "content-encrypted";
    /**
     * Full header name for the encrypted-content flag: the meta prefix followed by
     * content-encrypted.
     */
    String HEADER_META_CONTENT_ENCRYPTED = HEADER_META_PREFIX + META_CONTENT_ENCRYPTED;

    String getId();

    String getType();

    String getFrom();

    String getContentType();

}
