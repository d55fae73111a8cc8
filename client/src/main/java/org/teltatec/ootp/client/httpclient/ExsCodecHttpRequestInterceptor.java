/*
 * Encrypts the body of outgoing POST requests whose path starts with a configured prefix, using
 * the shared ExsCodec. Each matching request gets fresh metadata holding only the recipient, taken
 * from its To header. The codec encodes the entity with that metadata, and the metadata is then
 * written back onto the request as headers. Requests that are not POSTs, do not match the prefix,
 * or cannot carry an entity pass through unchanged.
 */
package org.teltatec.ootp.client.httpclient;

import java.io.IOException;
import java.net.URI;

import lombok.extern.slf4j.Slf4j;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.teltatec.ootp.client.ExsCodec;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.Metadata;
import org.teltatec.ootp.client.OotpClient;

/**
 * 使用拦截器加密匹配路径前缀的 POST 请求
 *
 * @see ExsCodec
 *
 */
@Slf4j
public class ExsCodecHttpRequestInterceptor implements HttpRequestInterceptor {
    private final ExsCodec exsCodec;
    private String pathPrefix = OotpClient.OPEN_API_CONTEXT_PATH;

    public ExsCodecHttpRequestInterceptor(ExsCodec exsCodec) {
        this.exsCodec = exsCodec;
    }

    /**
     * Setting this to null turns encoding off for every request, because skip then always returns
     * true.
     */
    public void setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        if (skip(httpRequest) || !(httpRequest instanceof HttpEntityEnclosingRequest)) {
            log.debug("无需加密处理: {}", httpRequest.getRequestLine().getUri());
            return;
        }

        HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest) httpRequest;

        ExsMetadata exsMetadata = new ExsMetadata();
        Header firstHeader = request.getFirstHeader(Metadata.HEADER_EXS_TO);
        if(firstHeader != null){
            exsMetadata.setTo(firstHeader.getValue());
        }
        HttpEntity encode = exsCodec.encode(request.getEntity(), exsMetadata);
        request.setEntity(encode);
        // Headers are written after encode, so they reflect the metadata as encode left it.
        // setHeader replaces any existing header with the same name.
        exsMetadata.toHeaders(request::setHeader);
    }

    protected boolean skip(HttpRequest request){
        RequestLine requestLine = request.getRequestLine();
        if(!"POST".equals(requestLine.getMethod())){
            return true;
        }
        if(pathPrefix == null){
            return true;
        }

        String uri = requestLine.getUri();
        // Only the path is compared, so a query string is ignored: /open/x?y=1 is tested as
        // /open/x. A malformed URI makes URI.create throw IllegalArgumentException.
        String path = URI.create(uri).getPath();
        return !path.startsWith(pathPrefix);
    }
}
