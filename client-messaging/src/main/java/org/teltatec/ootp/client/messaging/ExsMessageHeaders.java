/*
 * Spring message headers used by the converter when an EXS message becomes a Spring message; both
 * constructors hand straight to MessageHeaders.
 */
package org.teltatec.ootp.client.messaging;

import java.util.Map;

import org.springframework.messaging.MessageHeaders;

/**
 * EXS 消息转换为 Spring 消息时使用的消息头。
 */
public class ExsMessageHeaders extends MessageHeaders {

    /**
     * A null map gives headers that hold only the id and timestamp that MessageHeaders generates
     * itself.
     */
    public ExsMessageHeaders() {
        super(null);
    }

    public ExsMessageHeaders(Map<String, Object> headers) {
        super(headers);
    }
}
