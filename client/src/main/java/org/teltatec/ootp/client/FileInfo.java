/*
 * Describes a stored file: its id, URL, object key and etag, as returned by put.
 */
package org.teltatec.ootp.client;

import java.net.URI;

public interface FileInfo {
    String getFileId();

    URI getUrl();

    String getObjectKey();

    String getEtag();
}
