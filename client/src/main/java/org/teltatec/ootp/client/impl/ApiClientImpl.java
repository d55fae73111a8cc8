/*
 * Sends Open API calls as HTTP POSTs and turns the replies into messages or typed results. The
 * typed post wraps any request object in a message and hands it to the message-level post. That
 * method encodes the request with the optional codec, executes it, and decodes the reply;
 * convertResult then maps the reply to the requested type. The codec is shared state set through
 * setCodec, and when it is null, bodies go out and come back unchanged.
 */
package org.teltatec.ootp.client.impl;

import cn.hutool.core.io.IoUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.teltatec.ootp.client.ApiClient;
import org.teltatec.ootp.client.ByteArrayBody;
import org.teltatec.ootp.client.EntityBody;
import org.teltatec.ootp.client.ExsBody;
import org.teltatec.ootp.client.ExsCodec;
import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.OotpClient;
import org.teltatec.ootp.client.OotpException;
import org.teltatec.ootp.client.StringBody;

/**
 * OOTP Open API 的通用客户端实现。
 */
public class ApiClientImpl implements ApiClient {
    private final CloseableHttpClient httpClient;
    private final String baseUrl;
    private final ObjectMapper objectMapper;
    /**
     * Optional. When null, requests are not encoded and responses are not decoded.
     */
    private ExsCodec codec;

    public ApiClientImpl(URI endpoint, CloseableHttpClient httpClient, ObjectMapper objectMapper, String openApiContextPath) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;

        this.baseUrl = endpoint.toString()
                + Optional.ofNullable(openApiContextPath).orElse(OotpClient.OPEN_API_CONTEXT_PATH);
    }

    @Override
    public ExsMessage post(String path,
                                        ExsMessage request) throws OotpException {
        ExsMetadata metadata = Objects.requireNonNull(request.getMetadata(), "metadata is required.");
        Objects.requireNonNull(metadata.getContentType(), "contentType is required.");
        ExsBody body = request.getBody();
        Objects.requireNonNull(body, "body is required.");

        HttpPost post = new HttpPost(baseUrl + path);
        try {
            HttpEntity httpEntity = AbstractMessageClient.toEntity(body, metadata);
            // 设置加密的 body，如果需要
            if (codec != null) {
                // With a codec, the encoded entity is sent and the metadata is then written as
                // headers. Without a codec, no metadata headers are added at all.
                post.setEntity(codec.encode(httpEntity, metadata));
                // 加入 Headers，如果需要
                metadata.toHeaders(post::setHeader);
            } else {
                post.setEntity(httpEntity);
            }
        } catch (IOException e) {
            throw new OotpException("处理请求输入时出错", e);
        }

        try (CloseableHttpResponse response = httpClient.execute(post)){
            // 检查响应状态
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Any status outside 200–299 reads the error body as UTF-8 into the exception, which
            // also keeps the status code and reason phrase.
            if (statusCode < 200 || statusCode >= 300) {
                String string = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                throw new OotpException("文件下载失败：" + statusCode + " - " + statusLine.getReasonPhrase() + "\n" + string,
                        statusCode,
                        statusLine.getReasonPhrase());
            }

            Map<String, String> headers = new HashMap<>();
            // Header names are lowercased, and the first value of a repeated name is kept.
            Arrays.stream(response.getAllHeaders())
                    .forEach(h -> headers.putIfAbsent(h.getName().toLowerCase(), h.getValue()));

            ExsMetadata responseMetadata = ExsMetadata.fromHeaders(headers);
            HttpEntity entity;
            if (codec != null) {
                entity = codec.decode(response.getEntity(), responseMetadata);
            } else {
                entity = response.getEntity();
            }

            // Buffered because try-with-resources closes the response on return. Without
            // buffering, the returned message's body would depend on a closed response and could
            // no longer be read.
            BufferedHttpEntity httpEntity = new BufferedHttpEntity(entity);
            return new ExsMessage(new EntityBody(httpEntity),
                    responseMetadata);
        } catch (IOException e) {
            throw new OotpException("API调用失败："+e.getMessage(), e);
        }
    }

    @Override
    public <T> T post(String path, Object request, Class<T> resultType) {
        Objects.requireNonNull(request, "request is required.");
        Objects.requireNonNull(resultType, "resultType is required.");
        Objects.requireNonNull(path, "path is required.");

        ExsMessage exsMessage;
        if (request instanceof ExsMessage) {
            exsMessage = (ExsMessage) request;
        } else {
            exsMessage = new ExsMessage();
            setMessageBody(exsMessage, request);
            exsMessage.setMetadata(new ExsMetadata());
            exsMessage.getMetadata().setContentType("application/json; charset=utf-8");
        }

        ExsMessage result = post(path, exsMessage);

        return convertResult(result, resultType);
    }

    /**
     * Checks run in order. An ExsBody is used directly, a String is encoded as UTF-8, a byte array
     * is wrapped, an InputStream is streamed with unknown length, and any other object is
     * serialised to JSON bytes by the ObjectMapper.
     */
    private void setMessageBody(ExsMessage exsMessage, Object request) {
        if (request instanceof ExsBody) {
            exsMessage.setBody((ExsBody) request);
        } else if (request instanceof String) {
            exsMessage.setBody(new StringBody((String) request, StandardCharsets.UTF_8));
        } else if (request instanceof byte[]) {
            exsMessage.setBody(new ByteArrayBody((byte[]) request));
        } else if (request instanceof InputStream) {
            exsMessage.setBody(new EntityBody(new InputStreamEntity((InputStream) request)));
        } else {
            byte[] bytes;
            try {
                bytes = objectMapper.writeValueAsBytes(request);
            } catch (JsonProcessingException e) {
                throw new OotpException("请求对象转换失败", e);
            }
            exsMessage.setBody(new ByteArrayBody(bytes));
        }
    }

    /**
     * The first matching check chooses the conversion: the whole message, its body, the raw
     * content stream (left for the caller to read and close), the content read as a UTF-8 String,
     * the content as bytes, or otherwise JSON deserialisation into resultType. Subtypes also
     * match, since each check uses isAssignableFrom.
     */
    private <T> T convertResult(ExsMessage result, Class<T> resultType) {
        try {
            if (ExsMessage.class.isAssignableFrom(resultType)) {
                return (T) result;
            } else if (ExsBody.class.isAssignableFrom(resultType)) {
                return (T) result.getBody();
            } else if (InputStream.class.isAssignableFrom(resultType)) {
                return (T) result.getBody().getContent();
            } else if (String.class.isAssignableFrom(resultType)) {
                return (T) IoUtil.read(result.getBody().getContent(), StandardCharsets.UTF_8);
            } else if (byte[].class.isAssignableFrom(resultType)) {
                return (T) IoUtil.readBytes(result.getBody().getContent());
            } else {
                return objectMapper.readValue(result.getBody().getContent(), resultType);
            }
        } catch (IOException e) {
            throw new OotpException("响应结果转换失败", e);
        }
    }

    /**
     * Takes effect for later calls to post; passing null disables encoding and decoding.
     */
    public void setCodec(ExsCodec codec) {
        this.codec = codec;
    }
}
