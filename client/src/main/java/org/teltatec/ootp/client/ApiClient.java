/*
 * Contract for posting to a path, as a message or as an object mapped to a response type.
 */
package org.teltatec.ootp.client;

public interface ApiClient {
    ExsMessage post(String path, ExsMessage message);

    <T> T post(String path, Object body, Class<T> responseType);
}
