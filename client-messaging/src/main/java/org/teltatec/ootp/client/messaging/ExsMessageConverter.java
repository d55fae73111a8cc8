/*
 * Translates between EXS messages and Spring messages in both directions, and handles other
 * objects through an embedded Jackson converter. Going out, an EXS message becomes a String or
 * byte[] payload with its metadata copied into headers and the whole object kept under
 * originalMessage; an ExsModel gets a type header from getPrccod. Coming back, a target of type
 * ExsMessage is answered from originalMessage when present, or else rebuilt from headers and
 * payload. byte[] and String targets are produced directly using the content-type charset, and all
 * other targets go to the Jackson converter. JsonBody and the delegate share one ObjectMapper, so
 * setObjectMapper changes both paths.
 */
package org.teltatec.ootp.client.messaging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.teltatec.ootp.client.ByteArrayBody;
import org.teltatec.ootp.client.ExsBody;
import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.ExsModel;
import org.teltatec.ootp.client.StringBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.MessageConversionException;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.converter.SmartMessageConverter;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

/**
 * EXS消息转换器，用于在 {@link ExsMessage} 与 {@link Message} 之间互相转化。
 */
public class ExsMessageConverter implements MessageConverter, SmartMessageConverter {

    private static final Logger log = LoggerFactory.getLogger(ExsMessageConverter.class);

    /**
     * 默认的MessageConverter
     */
    private final MappingJackson2MessageConverter delegate = new MappingJackson2MessageConverter();

    /**
     * 设置ObjectMapper
     *
     * @param objectMapper ObjectMapper
     */
    public void setObjectMapper(ObjectMapper objectMapper) {
        delegate.setObjectMapper(objectMapper);
    }

    /**
     * 获取ObjectMapper
     *
     * @return ObjectMapper
     */
    public ObjectMapper getObjectMapper() {
        return delegate.getObjectMapper();
    }

    /**
     * 将消息转换为目标类型。
     * <p>
     * 如果目标类型是 {@link ExsMessage}，则优先使用消息头中的原始消息，否则根据消息头和消息体重组一个 {@link ExsMessage}，
     * 其元数据来自消息头。如果还需要读取其他消息头，可以使用 {@link Message} 或 {@link MessageHeaders} 来接收参数。
     *
     * @param message     接收的消息
     * @param targetClass 方法参数的类型
     * @param conversionHint 转换提示
     * @return 返回对象
     */
    @Override
    public Object fromMessage(Message<?> message, Class<?> targetClass, Object conversionHint) {
        Object payload = message.getPayload();
        MessageHeaders headers = message.getHeaders();
        boolean isStringPayload = payload instanceof String;
        // The two flags never both hold; both are false for any payload other than String or
        // byte[].
        boolean isByteArrayPayload = !isStringPayload && (payload instanceof byte[]);
        // - ExsMessage -> ExsMessage
        if (ExsMessage.class.isAssignableFrom(targetClass)) {
            //1. 优先从Header中读取原始消息
            ExsMessage exsMessage = headers.get("originalMessage", ExsMessage.class);
            if (exsMessage == null) {
                //2. 如果Header中没有，则尝试从MQ消息中重组一个新的ExsMessage
                String from = headers.get("from", String.class);
                String id = headers.get("_id", String.class);
                String contentType = headers.get(MessageHeaders.CONTENT_TYPE, String.class);
                String to = headers.get("to", String.class);
                String contentHash = headers.get("contentHash", String.class);
                // Reading the header as Number accepts Integer, Long or any other numeric value;
                // it is narrowed to long below.
                Number contentLength = headers.get("contentLength", Number.class);
                // The header value wins. When the header is missing, the payload's getPrccod is
                // used if the payload is an ExsModel.
                String type = Optional.ofNullable(headers.get("type", String.class))
                        .orElseGet(() -> Optional.of(payload).filter(o -> o instanceof ExsModel)
                                .map(o -> ((ExsModel) o).getPrccod()).orElse(null));
                // With neither source, conversion fails here rather than building metadata without
                // a type.
                Objects.requireNonNull(type, "Header 'type' is required.");
                ExsMetadata exsMetadata = new ExsMetadata();
                exsMetadata.setFrom(from);
                exsMetadata.setId(id);
                exsMetadata.setType(type);
                exsMetadata.setTo(to);
                exsMetadata.setContentHash(contentHash);
                exsMetadata.setContentType(contentType);
                // A null contentLength stays null. In the next step, user metadata is taken from
                // headers whose names start with "meta-" in any case, with the prefix cut off:
                // "Meta-Region" becomes key "Region". A non-String value under such a header makes
                // headers.get throw IllegalArgumentException.
                exsMetadata.setContentLength(contentLength != null ? contentLength.longValue() : null);
                //增加用户自定义头，必须以 meta- 开头
                headers.keySet().stream()
                        .filter(s -> s.toLowerCase().startsWith("meta-"))
                        .forEach(s -> exsMetadata.addUserMetadata(s.substring("meta-".length()), headers.get(s, String.class)));
                // String and byte[] payloads are wrapped as they are. Any other object goes into a
                // JsonBody, which serializes it only when its content is read.
                ExsBody body;
                if (isStringPayload) {
                    body = new StringBody((String) payload);
                } else if (isByteArrayPayload) {
                    body = new ByteArrayBody((byte[]) payload);
                } else {
                    body = new JsonBody(getObjectMapper(), payload);
                }
                exsMessage = new ExsMessage(body, exsMetadata);
            }
            return exsMessage;
        }
        //确定一个字符集
        if(message.getHeaders().get(MessageHeaders.CONTENT_TYPE) == null){
            // A UTF-8 JSON content type is added when none is set, so the delegate can accept the
            // message. The rebuilt message is used from here on, but the local headers variable
            // still refers to the original headers.
            log.debug("Add 'contentType' header: {}", message);
            message = MessageBuilder.fromMessage(message)
                    .setHeader(MessageHeaders.CONTENT_TYPE, "application/json;charset=UTF-8")
                    .build();
        }
        // The charset comes from the accessor's content type when the message has an accessor with
        // a charset. Otherwise the original headers' content-type string is parsed, and if that is
        // absent or has no charset, UTF-8 is used. For example, "text/plain;charset=GBK" yields
        // GBK, and plain "application/json" yields UTF-8.
        Charset charset = Optional.ofNullable(MessageHeaderAccessor.getAccessor(message))
                .map(MessageHeaderAccessor::getContentType)
                .map(MimeType::getCharset)
                .orElseGet(() -> Optional.ofNullable(headers.get(MessageHeaders.CONTENT_TYPE, String.class))
                        .map(MimeTypeUtils::parseMimeType)
                        .map(MimeType::getCharset)
                        .orElse(StandardCharsets.UTF_8));
        log.debug("ContentType charset: {}", charset);
        // - Object -> byte[]
        if (byte[].class.equals(targetClass)) {
            // For a byte[] target, a byte[] payload is returned as is, a String is encoded with
            // the charset, and anything else is serialized to JSON bytes.
            if (isByteArrayPayload) {
                return payload;
            }
            if (isStringPayload) {
                return ((String) payload).getBytes(charset);
            }
            try {
                return getObjectMapper().writeValueAsBytes(payload);
            } catch (JsonProcessingException e) {
                // Jackson failures are wrapped so callers always see a MessageConversionException.
                throw new MessageConversionException(message, "消息转换失败", e);
            }
        }
        // - Object -> String
        if (String.class.equals(targetClass)) {
            // For a String target, the byte[] case mirrors the one above: bytes are decoded with
            // the same charset.
            if (isStringPayload) {
                return payload;
            }
            if (isByteArrayPayload) {
                return new String((byte[]) payload, charset);
            }
            try {
                return getObjectMapper().writeValueAsString(payload);
            } catch (JsonProcessingException e) {
                throw new MessageConversionException(message, "消息转换失败", e);
            }
        }
        // Every other target type is read by the Jackson converter from the message, which by now
        // carries a content type.
        return delegate.fromMessage(message, targetClass, conversionHint);
    }

    /**
     * 将对象转换为MQ消息。{@link ExsMessage} 的元数据会被写入消息头，原始消息保存在 originalMessage 头中。
     *
     * @param payload        方法的返回值
     * @param headers        消息头
     * @param conversionHint 转换提示
     * @return MQ消息
     */
    @Override
    public Message<?> toMessage(Object payload, MessageHeaders headers, Object conversionHint) {
        if (payload instanceof ExsMessage) {
            log.debug("Converting ExsMessage to Message: {}", payload);
            ExsMessage exsMessage = (ExsMessage) payload;
            ExsMetadata metadata = exsMessage.getMetadata();
            Object newPayload;
            ExsBody body = exsMessage.getBody();
            // A StringBody stays a String payload. Any other body is read fully into a byte[] and
            // its stream closed; for a JsonBody this is the point where the object is serialized.
            if (body instanceof StringBody) {
                newPayload = ((StringBody) body).getString();
            } else {
                try (InputStream inputStream = body.getContent()) {
                    newPayload = StreamUtils.copyToByteArray(inputStream);
                } catch (IOException e) {
                    throw new MessageConversionException("消息无法转换", e);
                }
            }
            // The metadata values overwrite copied headers of the same name, and setting a null
            // value removes that header. setHeaderIfAbsent therefore fills in the JSON content
            // type only when the metadata's content type is null.
            MessageBuilder<Object> messageBuilder = MessageBuilder.withPayload(newPayload)
                    .copyHeaders(headers)
                    .setHeader("type", metadata.getType())
                    .setHeader("from", metadata.getFrom())
                    .setHeader("to", metadata.getTo())
                    .setHeader(MessageHeaders.CONTENT_TYPE, metadata.getContentType())
                    .setHeader("_id", metadata.getId())
                    .setHeader("originalMessage", exsMessage)
                    .setHeaderIfAbsent(MessageHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");
            Optional.ofNullable(metadata.getContentHash()).ifPresent(s -> messageBuilder.setHeader("contentHash", s));
            // contentHash and contentLength are set only when non-null, so absent values leave
            // copied headers untouched. User metadata keys then gain a "meta-" prefix, mirroring
            // fromMessage, which strips it: key "region" becomes header "meta-region".
            Optional.ofNullable(metadata.getContentLength()).ifPresent(v -> messageBuilder.setHeader("contentLength", v));
            //增加用户自定义头
            metadata.getUserMetadata().forEach((k, v) -> messageBuilder.setHeader("meta-" + k, v));
            return messageBuilder.build();
        }
        // The type header comes from getPrccod only when that value has text and no type header
        // exists, so an explicit header takes precedence.
        if (payload instanceof ExsModel) {
            String prccod = ((ExsModel) payload).getPrccod();
            if (StringUtils.hasText(prccod)) {
                headers = addHeaderIfAbsent(headers, "type", prccod);
            }
        }
        // A null headers argument becomes new ExsMessageHeaders holding just the content type. An
        // existing content type is kept as it is.
        headers = addHeaderIfAbsent(headers, MessageHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");
        return delegate.toMessage(payload, headers, conversionHint);
    }

    @Override
    public Object fromMessage(Message<?> message, Class<?> targetClass) {
        return fromMessage(message, targetClass, null);
    }

    @Override
    public Message<?> toMessage(Object payload, MessageHeaders headers) {
        return toMessage(payload, headers, null);
    }

    /**
     * 如果headers中不存在指定的头，则新增之。
     *
     * @param headers headers
     * @param name 头名称
     * @param value 头的值
     * @return 新的headers
     */
    protected MessageHeaders addHeaderIfAbsent(MessageHeaders headers, String name, String value) {
        // Returns the same instance when the header already has a non-null value. Otherwise the
        // entries are copied into a LinkedHashMap, which keeps their order, and new headers are
        // built, because MessageHeaders cannot be changed in place.
        if(headers == null) {
            log.debug("Create new MessageHeaders and add header '{}': {}", name, value);
            return new ExsMessageHeaders(Collections.singletonMap(name, value));
        }else if(headers.get(name) == null) {
            log.debug("Update MessageHeaders add header '{}': {}", name, value);
            Map<String, Object> map = new LinkedHashMap<>(headers);
            map.put(name, value);
            return new ExsMessageHeaders(map);
        }
        return headers;
    }

    /**
     * JSON body
     */
    protected static class JsonBody implements ExsBody {
        /**
         * ObjectMapper
         */
        private final ObjectMapper objectMapper;
        /**
         * 待序列化的对象
         */
        private final Object payload;

        /**
         * 构造函数
         *
         * @param objectMapper ObjectMapper
         * @param payload      待序列化的对象
         */
        public JsonBody(ObjectMapper objectMapper, Object payload) {
            // Holds the object unserialized until its content is requested.
            this.objectMapper = objectMapper;
            this.payload = payload;
        }

        /**
         * 将对象序列化为JSON，生成字节数组的输入流并返回。
         *
         * @return JSON序列化后的输入流
         */
        @Override
        public InputStream getContent() throws IOException, UnsupportedOperationException {
            // Each call serializes again, so the bytes reflect the payload's state at that moment.
            // A Jackson failure surfaces as a JsonProcessingException, which is an IOException.
            byte[] bytes = objectMapper.writeValueAsBytes(payload);
            return new ByteArrayInputStream(bytes);
        }

        public void writeTo(OutputStream outputStream) throws IOException {
            // Writes straight to the stream without an intermediate array. With Jackson's default
            // settings, writeValue closes the target stream when it finishes.
            objectMapper.writeValue(outputStream, payload);
        }

    }
}
