/*
 * Outbound end of the messaging path: a Spring message arriving on a subscribed channel is turned
 * into an ExsMessage by the injected converter and sent through the message client. The handler
 * keeps no state of its own. The server-assigned message ID is handed on through
 * SendContextHolder.
 */
package org.teltatec.ootp.client.messaging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.converter.MessageConverter;
import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.MessageClient;

/**
 * 发送消息的处理器：订阅 {@link ExsMessageTemplate} 发往的通道，把消息转换为 {@link ExsMessage} 后发送，
 * 发送得到的消息 ID 保存在 {@link SendContextHolder} 中。
 */
public class ExsMessageSendingHandler implements MessageHandler {
    private static final Logger log = LoggerFactory.getLogger(ExsMessageSendingHandler.class);

    private final MessageClient messageClient;
    private final MessageConverter messageConverter;

    public ExsMessageSendingHandler(MessageClient messageClient, MessageConverter messageConverter) {
        this.messageClient = messageClient;
        this.messageConverter = messageConverter;
    }

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        // The converter is asked for ExsMessage.class; in the tests it returns the original
        // ExsMessage when the originalMessage header is present and rebuilds one otherwise.
        ExsMessage exsMessage = (ExsMessage) messageConverter.fromMessage(message, ExsMessage.class);
        String messageId = messageClient.send(exsMessage);
        log.debug("消息已发送：{}", messageId);
        // Stored only after send returns, so a send that throws leaves the holder as it was.
        SendContextHolder.setMessageId(messageId);
    }
}
