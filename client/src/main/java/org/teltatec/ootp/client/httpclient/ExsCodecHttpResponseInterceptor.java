/*
 * Decodes every response entity with the shared ExsCodec, using metadata rebuilt from the response
 * headers. Unlike the request interceptor, it applies no method or path filter.
 */
package org.teltatec.ootp.client.httpclient;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.teltatec.ootp.client.ExsCodec;
import org.teltatec.ootp.client.ExsMetadata;

@AllArgsConstructor
public class ExsCodecHttpResponseInterceptor implements HttpResponseInterceptor {
    private final ExsCodec exsCodec;

    @Override
    public void process(HttpResponse httpResponse, HttpContext httpContext) throws IOException {
        Map<String, String> headers = new HashMap<>();
        // Header names are lowercased, and when a name repeats, the first value wins because
        // putIfAbsent keeps the earlier entry.
        Arrays.stream(httpResponse.getAllHeaders())
                .forEach(h -> headers.putIfAbsent(h.getName().toLowerCase(), h.getValue()));

        ExsMetadata exsMetadata = ExsMetadata.fromHeaders(headers);
        HttpEntity decode = exsCodec.decode(httpResponse.getEntity(), exsMetadata);
        httpResponse.setEntity(decode);
    }
}
