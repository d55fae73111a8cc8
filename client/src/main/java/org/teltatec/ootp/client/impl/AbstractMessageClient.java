/*
 * Shared plumbing for message clients over Apache HttpClient. It builds the base URL and turns
 * bodies into request entities. It can encode outgoing entities and decode incoming ones through
 * an ExsCodec, adds the CJK extension header, and rejects non-2xx replies. It also implements
 * fetching a message and acknowledging or returning messages by ID. Subclasses pass in the
 * concrete paths and the request execution as arguments to getMessage and processIds. The codec
 * and the CJK default are set after construction and read on each request, so a later change
 * affects only later requests.
 */
package org.teltatec.ootp.client.impl;

import cn.hutool.core.io.IoUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.teltatec.ootp.client.EntityBody;
import org.teltatec.ootp.client.ExsBody;
import org.teltatec.ootp.client.ExsCodec;
import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.MessageClient;
import org.teltatec.ootp.client.Metadata;
import org.teltatec.ootp.client.OotpClient;
import org.teltatec.ootp.client.OotpException;

/**
 * 消息客户端（v1、v2）的公共部分。
 */
public abstract class AbstractMessageClient implements MessageClient {
    /**
     * 消息 API 的缺省基础路径。
     */
    public static final String DEFAULT_BASE_PATH = "/exs";

    /**
     * Supplied by the caller; nothing in this class closes it.
     */
    protected final CloseableHttpClient httpClient;
    protected final ObjectMapper objectMapper;
    /**
     * 消息 API 地址前缀：endpoint + OpenAPI 上下文路径 + 基础路径
     */
    protected final String baseUrl;

    /**
     * Optional; when it is null, entities pass through without encoding or decoding.
     */
    private ExsCodec codec;
    private boolean defaultCjkExtensionEnabled;

    protected AbstractMessageClient(URI endpoint, CloseableHttpClient httpClient, ObjectMapper objectMapper,
                                    String basePath, String openApiContextPath) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.baseUrl = endpoint.toString()
                + Optional.ofNullable(openApiContextPath).orElse(OotpClient.OPEN_API_CONTEXT_PATH)
                + Optional.ofNullable(basePath).orElse(DEFAULT_BASE_PATH);
    }

    public void setCodec(ExsCodec codec) {
        this.codec = codec;
    }

    public void setDefaultCjkExtensionEnabled(boolean defaultCjkExtensionEnabled) {
        this.defaultCjkExtensionEnabled = defaultCjkExtensionEnabled;
    }

    /**
     * 把消息体转为请求实体，内容类型取自元数据。
     */
    public static HttpEntity toEntity(ExsBody body, ExsMetadata metadata) throws IOException {
        // An entity body is passed through untouched, so the entity's own content type wins over
        // the metadata.
        if (body instanceof EntityBody) {
            return ((EntityBody) body).getEntity();
        }
        // A missing content type leaves the entity without one, and an unparseable value makes
        // ContentType.parse throw.
        ContentType contentType = Optional.ofNullable(metadata.getContentType()).map(ContentType::parse).orElse(null);
        try (InputStream inputStream = body.getContent()) {
            // Reads the whole body into memory; the false flag leaves closing the stream to the
            // try block.
            return new ByteArrayEntity(IoUtil.readBytes(inputStream, false), contentType);
        }
    }

    /**
     * 设置了 codec 时编码（加密）请求实体。
     */
    protected HttpEntity codecEncode(HttpEntity entity, ExsMetadata metadata) throws IOException {
        return codec == null ? entity : codec.encode(entity, metadata);
    }

    /**
     * 设置 CJK 扩展字符集的请求头：元数据中指定的优先，否则按缺省设置。
     */
    protected void processCjkExtensionHeader(HttpRequest request, ExsMetadata metadata) {
        // An explicit per-message value, even "false", overrides the default; with no value and
        // the default off, no header is sent.
        String value = Optional.ofNullable(metadata.getUserMetadata(Metadata.META_CJK_EXTENSION))
                .orElse(defaultCjkExtensionEnabled ? Boolean.TRUE.toString() : null);
        if (value != null) {
            request.setHeader(Metadata.HEADER_EXS_CJK_EXTENSION, value);
        }
    }

    /**
     * 响应状态不是 2xx 时抛出 {@link OotpException}，带有状态码和响应内容。
     */
    protected void validateResponse(HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // Any status outside 200–299, including 1xx and 3xx, counts as failure.
        if (statusCode < 200 || statusCode >= 300) {
            // The reply body is read as UTF-8 into the exception message, and a missing entity
            // gives an empty string.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            throw new OotpException("消息API调用失败：" + statusCode + " - " + statusLine.getReasonPhrase() + "\n" + body,
                    statusCode, statusLine.getReasonPhrase());
        }
    }

    /**
     * 获取消息：元数据来自响应头，设置了 codec 时解码，消息体在响应关闭后仍可读取。
     *
     * @param id   消息 ID
     * @param path 由消息 ID 得到请求路径
     */
    protected ExsMessage getMessage(String id, Function<String, String> path) throws OotpException {
        Objects.requireNonNull(id, "id is required.");
        HttpGet httpGet = new HttpGet(baseUrl + path.apply(id));
        // The response is closed at the end of this block, which is why the entity is buffered
        // before the message is returned.
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            validateResponse(response);
            Map<String, String> headers = new HashMap<>();
            for (var header : response.getAllHeaders()) {
                // Names are lowercased for fromHeaders, and putIfAbsent keeps the first value when
                // a header repeats.
                headers.putIfAbsent(header.getName().toLowerCase(), header.getValue());
            }
            ExsMetadata metadata = ExsMetadata.fromHeaders(headers);
            // Falls back to the requested ID when the reply carries none.
            if (metadata.getId() == null) {
                metadata.setId(id);
            }
            HttpEntity entity = response.getEntity();
            // Decoding happens before buffering, so the buffer holds the decoded content.
            if (codec != null) {
                entity = codec.decode(entity, metadata);
            }
            // BufferedHttpEntity copies a non-repeatable entity into memory, so the body stays
            // readable after the response closes and can be read more than once.
            return new ExsMessage(new EntityBody(new BufferedHttpEntity(entity)), metadata);
        } catch (IOException e) {
            // Only I/O errors are wrapped here, with status -1; an OotpException from
            // validateResponse is not an IOException and passes through with its status code.
            throw new OotpException("消息API调用失败：" + e.getMessage(), e);
        }
    }

    /**
     * 回执或退回消息：一个 ID 时请求为 {"id"}，多个时为 {"ids"}。
     *
     * @param ids               消息 ID
     * @param requestConfigurer 可向请求中增加内容，如 errInfo
     * @param path              请求路径
     * @param executor          执行请求并返回处理的数量
     */
    protected int processIds(List<String> ids, Consumer<Object> requestConfigurer, String path,
                             Function<HttpPost, Integer> executor) throws OotpException {
        Objects.requireNonNull(ids, "ids is required.");
        // LinkedHashMap puts id or ids first in the JSON, ahead of anything the configurer adds.
        Map<String, Object> request = new LinkedHashMap<>();
        // One ID gives {"id":"a"}; an empty list or several IDs give {"ids":[...]}, e.g. ["a","b"]
        // gives {"ids":["a","b"]}.
        if (ids.size() == 1) {
            request.put("id", ids.get(0));
        } else {
            request.put("ids", ids);
        }
        // The configurer receives the map itself, typed as Object, and may add fields such as
        // errInfo.
        if (requestConfigurer != null) {
            requestConfigurer.accept(request);
        }
        HttpPost httpPost = new HttpPost(baseUrl + path);
        try {
            // Serialised up front into a byte array with JSON content type, so the entity is
            // repeatable.
            httpPost.setEntity(new ByteArrayEntity(objectMapper.writeValueAsBytes(request), ContentType.APPLICATION_JSON));
        } catch (JsonProcessingException e) {
            throw new OotpException("序列化请求出错", e);
        }
        // The executor sends the request and turns the reply into the number of messages
        // processed.
        return executor.apply(httpPost);
    }
}
