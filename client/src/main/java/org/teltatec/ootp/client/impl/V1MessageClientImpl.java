/*
 * Implements the message client over HTTP against the v1 message endpoints: send issues a PUT,
 * poll a POST with a JSON body, info lookups a GET, and ack/ret a POST of ids. Every call funnels
 * through exec, which runs the request on the shared httpClient, checks the response, parses the
 * JSON into one of two wrapper types, and rejects an unsuccessful wrapper with OotpException. Only
 * then does it hand the response and the parsed wrapper to a per-call handler lambda. Handler1
 * pairs with the wrapper holding a MessageV1 list, and Handler2 with the one holding
 * ExsMessageInfo.
 */
package org.teltatec.ootp.client.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.NameValuePair;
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

public class V1MessageClientImpl extends AbstractMessageClient implements MessageClient {
    private static final Logger log = LoggerFactory.getLogger(V1MessageClientImpl.class);

    public V1MessageClientImpl(URI endpoint, CloseableHttpClient httpClient, ObjectMapper objectMapper) {
        this(endpoint, httpClient, objectMapper, null, null);
    }

    public V1MessageClientImpl(URI endpoint, CloseableHttpClient httpClient, ObjectMapper objectMapper, String basePath, String openApiContextPath) {
        super(endpoint, httpClient, objectMapper, basePath, openApiContextPath);
    }

    /**
     * The response stays open until the handler returns, so handlers can still read headers. Any
     * IOException from executing, parsing or the handler is wrapped in OotpException with the
     * cause's message appended. OotpException is unchecked here, so the one thrown for an
     * unsuccessful wrapper passes the catch unchanged.
     */
    private <T, M extends MessageWrapper> T exec(HttpUriRequest request, Handler<T, M> handler, Class<M> messageWrapperType) {
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            validateResponse(response);
            M messageWrapper;
            // The entity stream is closed before the handler runs, so handlers work only from the
            // parsed wrapper and the response headers.
            try (InputStream inputStream = response.getEntity().getContent()) {
                messageWrapper = objectMapper.readValue(inputStream, messageWrapperType);
            }
            if (!messageWrapper.isSuccess()) {
                // errMsg is passed both as the exception message and as its detail argument,
                // together with the server code.
                throw new OotpException(messageWrapper.getErrMsg(), messageWrapper.getCode(), messageWrapper.getErrMsg());
            }
            return handler.apply(response, messageWrapper);
        } catch (IOException ex) {
            throw new OotpException("消息API调用失败：" + ex.getMessage(), ex);
        }
    }

    <T> T exec1(HttpUriRequest request, Handler1<T> handler) {
        // Binds the wrapper class to MessageWrapper1, so the handler receives resultData as a list
        // of MessageV1.
        return exec(request, handler, MessageWrapper1.class);
    }

    <T> T exec2(HttpUriRequest request, Handler2<T> handler) {
        return exec(request, handler, MessageWrapper2.class);
    }

    @Override
    public String send(ExsMessage message) throws OotpException {
        // Required fields are checked before any request is built, so a missing one fails with
        // NullPointerException and nothing is sent.
        ExsMetadata metadata = Objects.requireNonNull(message.getMetadata(), "metadata is required.");
        Objects.requireNonNull(metadata.getType(), "type is required.");
        Objects.requireNonNull(metadata.getTo(), "to is required.");
        Objects.requireNonNull(metadata.getContentType(), "contentType is required.");

        ExsBody body = message.getBody();
        Objects.requireNonNull(body, "body is required.");
        HttpPut request = new HttpPut(baseUrl + "/api/messages/v1");
        try {
            HttpEntity entity = toEntity(body, metadata);
            // The body entity is first built from the metadata and then passed through
            // codecEncode, so the encoding applies to the whole payload.
            request.setEntity(codecEncode(entity, metadata));
        } catch (IOException e) {
            throw new OotpException("处理请求输入时出错", e);
        }

        processCjkExtensionHeader(request, metadata);
        // Metadata headers are applied after the CJK extension step; setHeader replaces any header
        // of the same name.
        metadata.toHeaders(request::setHeader);

        // The message id comes from the response header, not from the wrapper; if the header is
        // absent, the result is null.
        return exec1(request, (response, messageWrapper) -> Optional.ofNullable(response.getFirstHeader(ExsMetadata.HEADER_EXS_ID))
                .map(NameValuePair::getValue)
                .orElse(null));
    }

    @Override
    public PollResult poll(PollRequest request) throws OotpException {
        int limit = request.getLimit();
        // Out-of-range limits are clamped on the caller's own request object, e.g. a limit of 0 or
        // one above DEFAULT_LIMIT becomes DEFAULT_LIMIT.
        if (limit <= 0 || limit > DEFAULT_LIMIT) {
            log.warn("修改 poll 请求的消息数量：{} -> {}", limit, DEFAULT_LIMIT);
            request.setLimit(DEFAULT_LIMIT);
        }

        byte[] bytes;
        try {
            // Serialization happens after clamping, so the body carries the corrected limit.
            bytes = objectMapper.writeValueAsBytes(request);
        } catch (JsonProcessingException e) {
            throw new OotpException("序列化轮询请求出错", e);
        }

        HttpPost httpPost = new HttpPost(baseUrl + "/api/messages/v1");
        httpPost.setEntity(new ByteArrayEntity(bytes, ContentType.APPLICATION_JSON));
        // The client-id header is added only when the request has a clientId.
        Optional.ofNullable(request.getClientId())
                .ifPresent(s -> httpPost.setHeader(Signer.HEADER_NAME_PREFIX + "client-id", s));
        return exec1(httpPost, (response, messageWrapper) -> {
            List<MessageV1> list = messageWrapper.getResultData();
            PollResult pollResult = new PollResult();
            // When resultData is null, the messages of the PollResult are left unset rather than
            // set to an empty list.
            if (list != null) {
                List<ExsMessageLite> messages = list.stream().map(m -> {
                    ExsMessageLite lite = new ExsMessageLite();
                    lite.setBody(m.getMsgBody());
                    ExsMetadata meta = new ExsMetadata();
                    // The numeric id is turned into a string by concatenation, so a null id
                    // becomes "null".
                    meta.setId("" + m.getId());
                    meta.setContentType(m.getContentType());
                    meta.setFrom(m.getFromSysId());
                    meta.setType(m.getBizType());
                    lite.setMetadata(meta);
                    return lite;
                }).collect(Collectors.toList());
                pollResult.setMessages(messages);
            }

            // The latest id is read from a response header; without that header, latestId stays
            // unset.
            Optional.ofNullable(response.getFirstHeader(Signer.HEADER_NAME_PREFIX + "exs-latest-id"))
                    .ifPresent(h -> pollResult.setLatestId(h.getValue()));
            return pollResult;
        });
    }

    @Override
    public ExsMessage getMessage(String id) throws OotpException {
        // Delegates to the inherited getMessage, giving it a function that builds the query path;
        // the id is appended without URL encoding.
        return getMessage(id, s -> "/api/messages/v1?id=" + s);
    }

    @Override
    public ExsMessageInfo getMessageInfo(String id) throws OotpException {
        Objects.requireNonNull(id, "id is required.");
        // The id is concatenated into the query string as is.
        HttpGet httpGet = new HttpGet(baseUrl + "/api/messages/info/v1?id=" + id);
        return exec2(httpGet, (response, messageWrapper) -> messageWrapper.getResultData());
    }

    @Override
    public int ack(List<String> ids) throws OotpException {
        return processIds(ids, null, "ack");
    }

    @Override
    public int ret(List<String> ids, Consumer<Object> requestConfigurer) throws OotpException {
        return processIds(ids, requestConfigurer, "ret");
    }

    /**
     * The action selects the path, e.g. "ack" gives "/api/messages/ack/v1". The handler only logs
     * the wrapper and returns -1.
     */
    int processIds(List<String> ids, Consumer<Object> requestConfigurer, String action) throws OotpException {
        return processIds(ids, requestConfigurer, "/api/messages/" + action + "/v1",
                httpPost -> exec2(httpPost, (response, messageWrapper) -> {
                    log.debug("{} result: {}", action, messageWrapper);
                    return -1;
                }));
    }

    /**
     * Holds the status fields exec checks on every response before any handler sees it.
     */
    interface MessageWrapper {
        boolean isSuccess();

        int getCode();

        String getErrMsg();
    }

    @Data
    public static class MessageWrapper1 implements MessageWrapper {
        private boolean success;
        private int code;
        private String errMsg;
        private List<MessageV1> resultData;
    }

    @Data
    public static class MessageWrapper2 implements MessageWrapper {
        private boolean success;
        private int code;
        private String errMsg;
        private ExsMessageInfo resultData;
    }

    @Data
    public static class MessageV1 {
        private Long id;
        private String bizType;
        private String fromSysId;
        private String contentType;
        private String msgBody;
    }

    interface Handler<T, M extends MessageWrapper> {
        /**
         * May throw IOException; exec wraps it in OotpException.
         */
        T apply(HttpMessage response, M messageWrapper) throws IOException;
    }

    @FunctionalInterface
    interface Handler1<T> extends Handler<T, MessageWrapper1> {
        @Override
        T apply(HttpMessage response, MessageWrapper1 messageWrapper) throws IOException;
    }

    @FunctionalInterface
    interface Handler2<T> extends Handler<T, MessageWrapper2> {
        @Override
        T apply(HttpMessage response, MessageWrapper2 messageWrapper) throws IOException;
    }
}
