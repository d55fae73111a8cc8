/*
 * Spring client interceptor that, for POST requests under the open API context path, encodes the
 * outgoing body with ExsCodec and writes the resulting metadata to the request headers. It then
 * decodes the response body using metadata rebuilt from the response headers. The decoded bytes
 * are returned in a wrapper that delegates status and close to the real response. Other requests
 * pass through unchanged, and both bodies are buffered fully in memory.
 */
package org.teltatec.ootp.client.spring;

import cn.hutool.core.io.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.teltatec.ootp.client.ExsCodec;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.Metadata;
import org.teltatec.ootp.client.OotpClient;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class ExsCodecClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {
    /**
     * One codec instance serves both encoding and decoding for every intercepted call.
     */
    private final ExsCodec exsCodec;
    /**
     * When null, skip falls back to OotpClient.OPEN_API_CONTEXT_PATH.
     */
    private String openApiContextPath;

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        if (skip(request)) {
            return execution.execute(request, body);
        }

        final HttpHeaders headers = request.getHeaders();
        // The original content type is saved before toHeaders writes metadata, so it can be
        // reapplied afterwards.
        final MediaType contentType = headers.getContentType();
        ExsMetadata exsMetadata = new ExsMetadata();
        // Only the "to" header is carried into the metadata before encoding, and all other fields
        // start unset.
        String to = headers.getFirst(Metadata.HEADER_EXS_TO);
        if (to != null) {
            exsMetadata.setTo(to);
        }

        // encode body
        final byte[] newBody;
        try (var inputStream = new ByteArrayInputStream(body);
             var encodedStream = exsCodec.encode(inputStream, exsMetadata)) {
            // The false flag leaves the stream open for readBytes, and the try-with-resources then
            // closes both streams.
            newBody = IoUtil.readBytes(encodedStream, false);
        }

        // 输出ExsMetadata到请求头
        exsMetadata.toHeaders(headers::set);
        // The body has changed, so the content length must match the encoded size.
        headers.setContentLength(newBody.length);
        headers.setContentType(contentType);

        // call
        final ClientHttpResponse response = execution.execute(request, newBody);

        // response copy
        HttpHeaders responseHeaders = new HttpHeaders(response.getHeaders());
        // Header names are lowercased before ExsMetadata.fromHeaders reads them, so lookup does
        // not depend on the server's casing. toSingleValueMap keeps one value per name.
        Map<String, String> map = responseHeaders.toSingleValueMap()
                .entrySet().stream()
                .map(entry -> new AbstractMap.SimpleEntry<String, String>(entry.getKey().toLowerCase(), entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        ExsMetadata responseExsMetadata = ExsMetadata.fromHeaders(map);

        // decode body
        final byte[] newResponseBody;
        try (InputStream decodedStream = exsCodec.decode(response.getBody(), responseExsMetadata)) {
            newResponseBody = IoUtil.readBytes(decodedStream, false);
        } catch (IOException | RuntimeException e) {
            // The caller never receives this response when decoding fails, so it is closed here
            // before rethrowing.
            response.close();
            throw e;
        }
        // The length is set on the copied headers to match the decoded size, and the delegate's
        // headers are left untouched.
        responseHeaders.setContentLength(newResponseBody.length);
        return new ClientHttpResponseWrapper(response, responseHeaders, newResponseBody);
    }

    protected boolean skip(HttpRequest request){
        // Any method other than POST is passed through without encoding.
        if(request.getMethod() != HttpMethod.POST){
            return true;
        }
        String path = request.getURI().getPath();
        String pathPrefix = openApiContextPath != null ? openApiContextPath : OotpClient.OPEN_API_CONTEXT_PATH;
        // This is a plain prefix test, so a prefix "/api" matches both "/api/x" and "/apix".
        return !path.startsWith(pathPrefix);
    }

    public ExsCodecClientHttpRequestInterceptor(ExsCodec exsCodec) {
        this.exsCodec = exsCodec;
    }

    public void setOpenApiContextPath(String openApiContextPath) {
        this.openApiContextPath = openApiContextPath;
    }

    /**
     * Replaces headers and body with decoded values, while status codes, status text and close go
     * to the original response.
     */
    static class ClientHttpResponseWrapper implements ClientHttpResponse {
        private final ClientHttpResponse delegate;
        private final HttpHeaders headers;
        private final byte[] body;

        public ClientHttpResponseWrapper(ClientHttpResponse delegate, HttpHeaders headers, byte[] body) {
            this.delegate = delegate;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public HttpStatus getStatusCode() throws IOException {
            return delegate.getStatusCode();
        }

        @Override
        public int getRawStatusCode() throws IOException {
            return delegate.getRawStatusCode();
        }

        @Override
        public String getStatusText() throws IOException {
            return delegate.getStatusText();
        }

        @Override
        public void close() {
            delegate.close();
        }

        @Override
        public InputStream getBody() throws IOException {
            // A fresh stream on each call lets the decoded body be read more than once.
            return new ByteArrayInputStream(body);
        }

        @Override
        public HttpHeaders getHeaders() {
            return headers;
        }
    }
}
