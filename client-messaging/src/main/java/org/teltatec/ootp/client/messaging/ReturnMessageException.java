/*
 * A handler throws this to have the dispatcher return the message to the server instead of
 * acknowledging it; the tests expect status RETURNED.
 */
package org.teltatec.ootp.client.messaging;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

/**
 * 消息处理器抛出此异常时，{@link DefaultExsMessageDispatcher} 将消息退回消息服务器。
 */
public class ReturnMessageException extends MessagingException {

    public ReturnMessageException(String description) {
        super(description);
    }

    public ReturnMessageException(Message<?> message, String description) {
        super(message, description);
    }
}
