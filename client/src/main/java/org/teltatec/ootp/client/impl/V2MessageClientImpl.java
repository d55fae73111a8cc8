/*
 * Implements the V2 message API as HTTP calls under baseUrl: send issues a PUT, poll a POST and
 * getMessage a GET, all on /api/messages/v2, while getMessageInfo, ack and ret use their own
 * paths. Every request runs through exec, which executes it on the shared httpClient, validates
 * the response and hands it to a Handler lambda that parses the JSON body with the shared
 * objectMapper. Any IOException along this path becomes an OotpException.
 */
package org.teltatec.ootp.client.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.teltatec.ootp.client.ExsBody;
import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.ExsMessageInfo;
import org.teltatec.ootp.client.ExsMessageLite;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.MessageClient;
import org.teltatec.ootp.client.OotpException;
import org.teltatec.ootp.client.PollRequest;
import org.teltatec.ootp.client.PollResult;
import org.teltatec.ootp.signer.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现 V2 版的 Open API 消息接口 {@link MessageClient}。
 *
 */
public class V2MessageClientImpl extends AbstractMessageClient implements MessageClient {
    private static final Logger log = LoggerFactory.getLogger(V2MessageClientImpl.class);

    public V2MessageClientImpl(URI endpoint, CloseableHttpClient httpClient,
                               ObjectMapper objectMapper) {
        // Passes null for both basePath and openApiContextPath, so how those are resolved is left
        // to the superclass constructor.
        this(endpoint, httpClient, objectMapper, null, null);
    }

    /**
     * 构造方法。
     *
     * @param endpoint      Open API 端点
     * @param httpClient    HTTP 客户端
     * @param objectMapper  用于转换消息
     * @param basePath      消息 API 端点的基础路径
     * @param openApiContextPath OpenAPI 上下文路径
     */
    public V2MessageClientImpl(URI endpoint, CloseableHttpClient httpClient,
                               ObjectMapper objectMapper, String basePath, String openApiContextPath) {
        super(endpoint, httpClient, objectMapper, basePath, openApiContextPath);
    }

    /**
     * A Handler reads the body of a response that has already passed validation. It may throw
     * IOException, which exec wraps.
     */
    @FunctionalInterface
    interface Handler<T> {
        T apply(CloseableHttpResponse response, HttpEntity entity) throws IOException;
    }

    /**
     * 执行请求并处理。
     *
     * @param request 请求
     * @param handler 自定义处理函数
     * @param <T>     返回类型
     * @return 自定义处理函数的返回值
     */
    protected <T> T exec(HttpUriRequest request, Handler<T> handler) {
        // The try-with-resources closes the response as soon as the handler returns. The handler
        // must therefore read the entity fully inside apply and must not return anything that
        // still reads from its stream.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // 验证响应
            this.validateResponse(response);
            // The handler is reached only if validateResponse returns normally.
            return handler.apply(response, response.getEntity());

        } catch (IOException ex) {
            // Covers IOException from execute, validation or the handler, and keeps the original
            // as the cause. RuntimeExceptions pass through unwrapped.
            throw new OotpException("消息API调用失败：" + ex.getMessage(), ex);
        }
    }

    @Override
    public String send(ExsMessage message) throws OotpException {
        // These checks throw NullPointerException before any request is built. Metadata, its type,
        // to and contentType, and the body are all required.
        ExsMetadata metadata = Objects.requireNonNull(message.getMetadata(), "metadata is required.");
        Objects.requireNonNull(metadata.getType(), "type is required.");
        Objects.requireNonNull(metadata.getTo(), "to is required.");
        Objects.requireNonNull(metadata.getContentType(), "contentType is required.");
        ExsBody body = Objects.requireNonNull(message.getBody(), "body is required.");

        HttpPut request = new HttpPut(baseUrl + "/api/messages/v2");
        try {
            // 编码请求输入流
            var entity = toEntity(body, metadata);
            // Body and metadata are combined into one entity and then encoded. An encoding failure
            // surfaces as OotpException before the request is sent.
            request.setEntity(this.codecEncode(entity, metadata));

        } catch (IOException e) {
            throw new OotpException("处理请求输入时出错", e);
        }
        // Header handling runs after encoding and uses the same metadata object that was passed to
        // the codec.
        processCjkExtensionHeader(request, metadata);
        metadata.toHeaders(request::setHeader);

        return exec(request, (response, entity) -> {
            try (var inputStream = entity.getContent()) {
                var map = objectMapper.readValue(inputStream, Map.class);
                // Expects a JSON object in the response. A missing "id" returns null, and a
                // non-string value throws ClassCastException.
                return (String) map.get("id");
            }
        });
    }

    @Override
    public PollResult poll(PollRequest pollRequest) throws OotpException {
        int limit = pollRequest.getLimit();
        // For example, a limit of 0, a negative limit or DEFAULT_LIMIT + 1 is each replaced by
        // DEFAULT_LIMIT. This mutates the caller's PollRequest.
        if (limit <= 0 || limit > DEFAULT_LIMIT) {
            // 修改为默认值：100
            log.warn("修改 poll 请求的消息数量：{} -> {}", limit, DEFAULT_LIMIT);
            pollRequest.setLimit(DEFAULT_LIMIT);
        }

        // 序列化请求
        byte[] bytes;
        try {
            // Serialisation happens after the limit correction, so the corrected limit is the one
            // sent.
            bytes = objectMapper.writeValueAsBytes(pollRequest);
        } catch (JsonProcessingException e) {
            throw new OotpException("序列化轮询请求出错", e);
        }

        var httpPost = new HttpPost(baseUrl + "/api/messages/v2");
        httpPost.setEntity(new ByteArrayEntity(bytes, ContentType.APPLICATION_JSON));
        // The client-id header is added only when clientId is non-null.
        Optional.ofNullable(pollRequest.getClientId()).ifPresent(s ->
                httpPost.setHeader(Signer.HEADER_NAME_PREFIX + "client-id", s));

        return exec(httpPost, (response, entity) -> {
            var pr = new PollResult();

            MessageV2[] arr;
            try (var inputStream = entity.getContent()) {
                // The response body is a JSON array of MessageV2. A JSON null body yields a null
                // array.
                arr = objectMapper.readValue(inputStream, MessageV2[].class);
            }

            // When the array is null, setMessages is never called.
            if (arr != null) {
                var messages = Arrays.stream(arr)
                        .map(m -> {
                            // Only id, from, type and contentType are copied into the metadata,
                            // and the body is carried as a string.
                            var lite = new ExsMessageLite();
                            lite.setBody(m.getBody());
                            var meta = new ExsMetadata();
                            meta.setId(m.getId());
                            meta.setFrom(m.getFrom());
                            meta.setType(m.getType());
                            meta.setContentType(m.getContentType());
                            lite.setMetadata(meta);
                            return lite;
                        })
                        .collect(Collectors.toList());
                pr.setMessages(messages);
            }
            // exs-latest-id
            Optional.ofNullable(response.getFirstHeader(Signer.HEADER_NAME_PREFIX + "exs-latest-id"))
                    .ifPresent(h -> pr.setLatestId(h.getValue()));
            // latestId stays unset when the response has no exs-latest-id header.
            return pr;
        });
    }

    @Override
    public ExsMessage getMessage(String id) throws OotpException {
        // Supplies the relative path built from the id, which is appended to the query string
        // as-is.
        return this.getMessage(id, s -> "/api/messages/v2?id=" + s);
    }

    @Override
    public ExsMessageInfo getMessageInfo(String id) throws OotpException {
        Objects.requireNonNull(id, "id is required.");
        // The id is concatenated into the query without encoding.
        HttpGet httpGet = new HttpGet(baseUrl + "/api/messages/info/v2?id=" + id);

        return exec(httpGet, (response, entity) -> {
            try (var inputStream = entity.getContent()) {
                return objectMapper.readValue(inputStream, ExsMessageInfo.class);
            }
        });
    }

    @Override
    public int ack(List<String> ids) throws OotpException {
        // Acknowledgement takes no request configurer, so null is passed.
        return processIds(ids, null, "ack");
    }

    @Override
    public int ret(List<String> ids, Consumer<Object> requestConfigurer) throws OotpException {
        return processIds(ids, requestConfigurer, "ret");
    }

    /**
     * The action string selects the path, e.g. "ack" gives /api/messages/ack/v2 and "ret" gives
     * /api/messages/ret/v2.
     */
    int processIds(List<String> ids, Consumer<Object> requestConfigurer, String action) throws OotpException {
        return this.processIds(ids, requestConfigurer, "/api/messages/" + action + "/v2",
                httpPost -> exec(httpPost, (response, entity) -> {
                    Map result;
                    try (var inputStream = entity.getContent()) {
                        result = objectMapper.readValue(inputStream, Map.class);
                    }
                    log.debug("{} result: {}", action, result);
                    // For example, a response of {"count": 3} yields 3 whether Jackson parsed it
                    // as Integer or Long. A missing count throws NullPointerException.
                    return ((Number) result.get("count")).intValue();
                })
        );
    }

    @Data
    public static class MessageV2 {
        private String id;
        private String type;
        private String from;
        private String contentType;
        private String body;
    }
}
