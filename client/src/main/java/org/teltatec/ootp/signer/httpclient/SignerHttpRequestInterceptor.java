/*
 * Adds signature headers to HttpClient requests. It takes the raw path from the request line,
 * optionally rewrites it, and sets every header the Signer returns, replacing any existing header
 * of the same name.
 */
package org.teltatec.ootp.signer.httpclient;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.teltatec.ootp.signer.ResourcePathProcessor;
import org.teltatec.ootp.signer.Signer;

/**
 * 为 HttpClient 的请求签名。上下文属性 {@code signer.skip} 为 "true" 的请求不签名。
 */
public class SignerHttpRequestInterceptor implements HttpRequestInterceptor {
    public static final String ATTR_SIGNER_SKIP = "signer.skip";

    private final Signer signer;
    private final ResourcePathProcessor resourcePathProcessor;

    public SignerHttpRequestInterceptor(Signer signer, ResourcePathProcessor resourcePathProcessor) {
        this.signer = signer;
        this.resourcePathProcessor = resourcePathProcessor;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        // Only the String "true" skips signing; Boolean.TRUE or "TRUE" fail this equals check, so
        // such requests are signed.
        if ("true".equals(context.getAttribute(ATTR_SIGNER_SKIP))) {
            return;
        }
        String path = URI.create(request.getRequestLine().getUri()).getRawPath();
        // With a null processor the path is signed as is.
        if (resourcePathProcessor != null) {
            path = resourcePathProcessor.process(path);
        }
        signer.sign(request.getRequestLine().getMethod(), path).forEach(request::setHeader);
    }
}
