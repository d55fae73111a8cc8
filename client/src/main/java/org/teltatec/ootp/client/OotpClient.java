/*
 * Entry point that exposes the message client, the file client, two API clients and the underlying
 * CloseableHttpClient.
 */
package org.teltatec.ootp.client;

import org.apache.http.impl.client.CloseableHttpClient;

public interface OotpClient {
    String OPEN_API_CONTEXT_PATH = "/ootpapi/open";

    MessageClient getMessageClient();

    FileClient getFileClient();

    ApiClient getApiClient();

    ApiClient getEncryptionApiClient();

    CloseableHttpClient getHttpClient();
}
