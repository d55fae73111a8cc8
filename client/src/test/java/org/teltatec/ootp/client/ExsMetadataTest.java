/*
 * Checks that ExsMetadata survives a round trip through headers. Every header value must be
 * printable ASCII, and the encoded file name must decode back to the original. Content length,
 * which toHeaders leaves out, is put back by hand before fromHeaders.
 */
package org.teltatec.ootp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ExsMetadataTest {

    @Test
    void headersRoundTripKeepsEveryField() {
        ExsMetadata metadata = new ExsMetadata()
                .withType("T01").withTo("app-b").withRepo("repo1")
                .withContentType("text/plain;charset=UTF-8").withContentLength(42)
                .withLastModified(new Date(1_700_000_000_000L))
                .addEncodedUserMetadata(ExsMetadata.META_FILE_NAME, "报告 2024.txt")
                .addUserMetadata("k", "v");
        metadata.setId("7");
        metadata.setFrom("app-a");
        metadata.setContentHash("abc");

        Map<String, String> headers = new HashMap<>();
        // Names are lower-cased so the lookups below do not depend on the case toHeaders writes.
        metadata.toHeaders((name, value) -> headers.put(name.toLowerCase(), value));
        assertFalse(headers.containsKey("content-length"));
        // Stripping every character outside 0x20–0x7e must change nothing, so the Chinese file
        // name has to arrive encoded.
        headers.values().forEach(v -> assertEquals(v, v.replaceAll("[^\\x20-\\x7e]", "")));

        // toHeaders omits the length, so it is supplied here so that the equality check covers
        // withContentLength(42) too.
        headers.put(Metadata.HEADER_CONTENT_LENGTH, "42");
        ExsMetadata back = ExsMetadata.fromHeaders(headers);
        assertEquals(metadata, back);
        assertEquals("报告 2024.txt", back.getDecodedUserMetadata(ExsMetadata.META_FILE_NAME));
    }
}
