/*
 * Sends messages to a MessageChannel and fills in a "to" header from defaultTo when a message has
 * none. The convertAndSend overloads here build the message directly, with type, to and JSON
 * content-type headers, without using the template's converter. send without an explicit channel
 * goes to the template's default destination.
 */
package org.teltatec.ootp.client.messaging;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.core.AbstractMessageSendingTemplate;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.Assert;
import org.springframework.util.MimeTypeUtils;

/**
 * EXS消息发送模板。
 */
public class ExsMessageTemplate extends AbstractMessageSendingTemplate<MessageChannel> {
    private String defaultTo;

    public void setDefaultTo(String to) {
        this.defaultTo = to;
    }

    public String getRequiredDefaultTo() {
        Assert.state(this.defaultTo != null, "No 'defaultTo' configured");
        return this.defaultTo;
    }

    @Override
    protected void doSend(MessageChannel destination, Message<?> message) {
        MessageHeaders headers = message.getHeaders();
        String to = headers.get("to", String.class);
        // A missing "to" is replaced by defaultTo. If none is configured, getRequiredDefaultTo
        // throws IllegalStateException before anything is sent.
        if (to == null) {
            message = MessageBuilder.fromMessage(message)
                    .setHeader("to", getRequiredDefaultTo()).build();
        }
        destination.send(message);
    }

    public void convertAndSend(String type, String to, Object payload) throws MessagingException {
        // A null "to" removes that header, so doSend then fills in defaultTo; this is how the
        // two-argument overload reaches the default recipient.
        Message<Object> message = MessageBuilder.withPayload(payload)
                .setHeader("type", type)
                .setHeader("to", to)
                .setHeader(MessageHeaders.CONTENT_TYPE, MimeTypeUtils.APPLICATION_JSON_VALUE)
                .build();
        send(message);
    }

    public void convertAndSend(String type, Object payload) {
        convertAndSend(type, null, payload);
    }
}
