/*
 * Exchange-service client over the v2 endpoints; it builds the same requests as the v1 client but
 * reads replies without a wrapper. send and ack only log the raw reply text. poll binds the reply
 * straight to an ExsMessage array, and getMessageContent returns the raw body with its content
 * type without inspecting it. Failures at the HTTP level are left to the RestTemplate's error
 * handler.
 */
package org.teltatec.ootp.client.impl;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.teltatec.ootp.client.ExsClient;
import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.ExsMessageContent;
import org.teltatec.ootp.client.OotpClient;
import org.teltatec.ootp.client.OotpException;
import org.teltatec.ootp.signer.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * V2 版本。
 */
class ExsClientV2 extends AbstractOotpClient implements ExsClient, OotpClient {
    private static final Logger log = LoggerFactory.getLogger(ExsClientV2.class);

    ExsClientV2(RestTemplate restTemplate) {
        super(restTemplate);
    }

    @Override
    public ExsClient getExsClient() {
        // The same object serves as both the platform client and its exchange client.
        return this;
    }

    @Override
    public void send(final String type, final String to, final String contentType, final String body) throws OotpException {
        sendInternal(type, to, contentType, body);
    }

    @Override
    public void send(final String type, final String to, final String contentType, final byte[] body) throws OotpException {
        sendInternal(type, to, contentType, body);
    }

    /**
     * The body stays an Object so RestTemplate picks a converter by its runtime type (String or
     * byte[]) together with the given content type.
     */
    void sendInternal(final String type, final String to, final String contentType, final Object body) throws OotpException {
        Objects.requireNonNull(type, "type is required.");
        Objects.requireNonNull(to, "to is required.");
        Objects.requireNonNull(contentType, "contentType is required.");
        Objects.requireNonNull(body, "body is required.");

        RequestEntity.BodyBuilder bodyBuilder = RequestEntity.put(URI.create("/exs/api/messages/v2"))
                .header(Signer.HEADER_NAME_PREFIX + "exs-type", type)
                .header(Signer.HEADER_NAME_PREFIX + "exs-to", to)
                .contentType(MediaType.parseMediaType(contentType));

        RequestEntity<Object> requestEntity = bodyBuilder
                .body(body);

        // The reply is read as plain text and is only logged at debug level.
        ResponseEntity<String> responseEntity = restTemplate.exchange(requestEntity, String.class);

        String messageWrapper = responseEntity.getBody();
        log.debug("send result: {}", messageWrapper);
    }

    @Override
    public List<ExsMessage> poll(int limit, boolean autoAck, boolean full) throws OotpException {
        // Limits outside 1 to 100 become 100, as in the v1 client.
        if (limit <= 0 || limit > DEFAULT_LIMIT) {
            limit = DEFAULT_LIMIT;
        }

        Map<String, Object> request = new LinkedHashMap<>();
        request.put("limit", limit);
        request.put("autoAck", autoAck);
        request.put("full", full);

        // An empty reply body makes requireNonNull throw NullPointerException. Arrays.asList
        // returns a fixed-size list backed by the array, so callers cannot add or remove entries.
        ExsMessage[] messages = restTemplate.postForObject("/exs/api/messages/v2", request, ExsMessage[].class);
        return Arrays.asList(Objects.requireNonNull(messages));
    }

    @Override
    public ExsMessageContent getMessageContent(String id) throws OotpException {
        Objects.requireNonNull(id, "id is required.");

        ResponseEntity<String> responseEntity = restTemplate.getForEntity("/exs/api/messages/" + id + "/v2", String.class);
        HttpHeaders headers = responseEntity.getHeaders();

        // 响应内容
        String body = Optional.ofNullable(responseEntity.getBody())
                .orElseThrow(() -> new OotpException("响应内容为空", 500, "ResponseEmptyBody"));

        // 消息类型
        MediaType contentType = Optional.ofNullable(headers.getContentType())
                .orElseThrow(() -> new OotpException("响应缺少类型", 500, "ResponseNoContentType"));

        // The body is returned as it arrived, even when it is JSON.
        return new ExsMessageContent(contentType.toString(), body);
    }

    @Override
    public void ack(List<String> ids) throws OotpException {
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("ids 不能为空");
        }

        // One id is sent as "id" and several as an "ids" list; null or empty ids were already
        // rejected above.
        Map<String, Object> request = new LinkedHashMap<>();
        if (ids.size() == 1) {
            request.put("id", ids.iterator().next());
        } else {
            request.put("ids", ids);
        }

        String result = restTemplate.postForObject("/exs/api/messages/ack/v2", request, String.class);
        log.debug("ack result: {}", result);
    }
}
