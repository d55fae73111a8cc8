/*
 * Exchange-service client over the v1 HTTP endpoints, using the RestTemplate of its base class.
 * send, poll and ack expect the reply wrapped in a MessageWrapper, and each turns a missing body
 * or success=false into an OotpException that carries the server code and errMsg. poll unwraps
 * resultData and maps each MessageV1 to an ExsMessage through toMessage. getMessageContent reads
 * the raw body and parses it with the lenient objectMapper only when the reply is JSON, to detect
 * a wrapped error.
 */
package org.teltatec.ootp.client.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.teltatec.ootp.client.ExsClient;
import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.ExsMessageContent;
import org.teltatec.ootp.client.OotpException;
import org.teltatec.ootp.signer.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.client.RestTemplate;

/**
 * V1 版本。
 */
class ExsClientV1 extends AbstractOotpClient implements ExsClient {
    private static final Logger log = LoggerFactory.getLogger(ExsClientV1.class);

    private final ObjectMapper objectMapper;

    ExsClientV1(RestTemplate restTemplate) {
        super(restTemplate);

        // Unknown properties are ignored, so an error body with extra fields still parses;
        // failOnEmptyBeans only affects writing. The mapper is used only by getMessageContent.
        objectMapper = Jackson2ObjectMapperBuilder.json()
                .failOnEmptyBeans(false)
                .failOnUnknownProperties(false)
                .build();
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
     * Both send overloads land here with the body typed as Object, so RestTemplate picks a message
     * converter by the runtime type (String or byte[]) together with the given content type.
     */
    void sendInternal(final String type, final String to, final String contentType, final Object body) throws OotpException {
        Objects.requireNonNull(type, "type is required.");
        Objects.requireNonNull(to, "to is required.");
        Objects.requireNonNull(contentType, "contentType is required.");
        Objects.requireNonNull(body, "body is required.");

        RequestEntity.BodyBuilder bodyBuilder = RequestEntity.put(URI.create("/exs/api/messages/v1"))
                .header(Signer.HEADER_NAME_PREFIX + "exs-type", type)
                .header(Signer.HEADER_NAME_PREFIX + "exs-to", to)
                .contentType(MediaType.parseMediaType(contentType));

        RequestEntity<Object> requestEntity = bodyBuilder
                .body(body);

        // A null body and success=false both become an OotpException; for success=false the server
        // code is passed along and errMsg fills both text arguments.
        ResponseEntity<MessageWrapper> responseEntity = restTemplate.exchange(requestEntity, MessageWrapper.class);
        MessageWrapper messageWrapper = Optional.ofNullable(responseEntity.getBody())
                .orElseThrow(() -> new OotpException("响应内容为空", 500, "ResponseEmptyBody"));
        log.debug("send result: {}", messageWrapper);
        if (!messageWrapper.isSuccess()) {
            throw new OotpException(messageWrapper.getErrMsg(), messageWrapper.getCode(), messageWrapper.getErrMsg());
        }
    }

    @Override
    public List<ExsMessage> poll(int limit, boolean autoAck, boolean full) throws OotpException {
        // Out-of-range limits fall back to the maximum: 0 or -5 become 100, 250 becomes 100, and
        // 50 stays 50.
        if (limit <= 0 || limit > DEFAULT_LIMIT) {
            limit = DEFAULT_LIMIT;
        }

        // LinkedHashMap keeps the JSON keys in limit, autoAck, full order.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("limit", limit);
        request.put("autoAck", autoAck);
        request.put("full", full);

        MessageWrapper messageWrapper = restTemplate.postForObject("/exs/api/messages/v1", request, MessageWrapper.class);
        if (messageWrapper == null) {
            throw new OotpException("响应内容为空", 500, "ResponseEmptyBody");
        }
        if (!messageWrapper.isSuccess()) {
            throw new OotpException(messageWrapper.getErrMsg(), messageWrapper.getCode(), messageWrapper.getErrMsg());
        }

        // A successful reply with no resultData yields an empty list rather than null.
        return Optional.ofNullable(messageWrapper.resultData)
                .orElseGet(ArrayList::new)
                .stream()
                .map(ExsClientV1::toMessage)
                .collect(Collectors.toList());
    }

    /**
     * SneakyThrows lets the checked exception from objectMapper.readValue escape without being
     * declared or wrapped.
     */
    @Override
    @lombok.SneakyThrows
    public ExsMessageContent getMessageContent(String id) throws OotpException {
        Objects.requireNonNull(id, "id is required.");

        ResponseEntity<String> responseEntity = restTemplate.getForEntity("/exs/api/messages/" + id + "/v1", String.class);
        HttpHeaders headers = responseEntity.getHeaders();

        // 响应内容
        String body = Optional.ofNullable(responseEntity.getBody())
                .orElseThrow(() -> new OotpException("响应内容为空", 500, "ResponseEmptyBody"));

        // 消息类型
        MediaType contentType = Optional.ofNullable(headers.getContentType())
                .orElseThrow(() -> new OotpException("响应缺少类型", 500, "ResponseNoContentType"));

        // 检查出现业务异常时，返回的还是 JSON 格式，需要特殊处理
        if (MediaType.APPLICATION_JSON.isCompatibleWith(contentType)) {
            // isCompatibleWith also matches media types with parameters, so
            // application/json;charset=UTF-8 qualifies. Only a Boolean success of false counts as
            // an error; a JSON message with no success field, or with success true, is returned as
            // content.
            Map<?, ?> map = objectMapper.readValue(body, Map.class);
            Object success = map.get("success");
            if (success instanceof Boolean) {
                if (!((boolean) success)) {
                    // Unlike the wrapper errors, only errMsg is passed here and no code is read.
                    throw new OotpException((String) map.get("errMsg"));
                }
            }
        }

        return new ExsMessageContent(contentType.toString(), body);
    }

    @Override
    public void ack(List<String> ids) throws OotpException {
        // Null or empty ids fail before any request is made.
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("ids 不能为空");
        }

        Map<String, Object> request = new LinkedHashMap<>();
        // One id is sent as a scalar and several as a list: ["a"] gives {"id":"a"}, and ["a","b"]
        // gives {"ids":["a","b"]}; duplicates are sent as given.
        if (ids.size() == 1) {
            request.put("id", ids.iterator().next());
        } else {
            request.put("ids", ids);
        }

        MessageWrapper messageWrapper = restTemplate.postForObject("/exs/api/messages/ack/v1", request, MessageWrapper.class);
        if (messageWrapper == null) {
            throw new OotpException("响应内容为空", 500, "ResponseEmptyBody");
        }

        log.debug("ack result: {}", messageWrapper);

        if (!messageWrapper.isSuccess()) {
            throw new OotpException(messageWrapper.getErrMsg(), messageWrapper.getCode(), messageWrapper.getErrMsg());
        }
    }

    /**
     * Renames the v1 fields: bizType becomes type, fromSysId becomes from, and msgBody becomes
     * body.
     */
    private static ExsMessage toMessage(MessageV1 messageV1) {
        ExsMessage exsMessage = new ExsMessage();
        exsMessage.setId(messageV1.getId());
        exsMessage.setType(messageV1.getBizType());
        exsMessage.setFrom(messageV1.getFromSysId());
        exsMessage.setContentType(messageV1.getContentType());
        exsMessage.setBody(messageV1.getMsgBody());
        return exsMessage;
    }

    @lombok.Data
    public static class MessageWrapper {
        /**
         * Jackson fills these fields from each v1 reply; of the callers, only poll reads
         * resultData.
         */
        private boolean success;
        private int code;
        private String errMsg;
        private List<MessageV1> resultData;

        public boolean isSuccess() {
            return success;
        }

        public int getCode() {
            return code;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public List<ExsClientV1.MessageV1> getResultData() {
            return resultData;
        }
    }

    @lombok.Data
    public static class MessageV1 {
        /**
         * One message as the v1 poll reply lists it, before toMessage renames its fields.
         */
        private String id;
        private String bizType;
        private String fromSysId;
        private String contentType;
        private String msgBody;

        public String getId() {
            return id;
        }

        public String getBizType() {
            return bizType;
        }

        public String getFromSysId() {
            return fromSysId;
        }

        public String getContentType() {
            return contentType;
        }

        public String getMsgBody() {
            return msgBody;
        }
    }
}
