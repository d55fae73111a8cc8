/*
 * Filters incoming Spring messages by their "type" header and passes only the matching ones to a
 * subclass hook. The accepted types are fixed at construction. Because handleMessage is final,
 * every subclass goes through the same check before handleMessageInternal runs. Messages of any
 * other type are only logged at debug level.
 */
package org.teltatec.ootp.client.messaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.util.Assert;

/**
 * 抽象的EXS消息处理器。
 */
public abstract class AbstractExsMessageHandler implements MessageHandler {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * 支持的消息类型，该处理器只处理此列表中的消息类型，忽略其他类型。
     */
    private final List<String> supportedTypes;

    /**
     * 构造函数
     *
     * @param supportedType 支持的消息类型
     */
    public AbstractExsMessageHandler(String supportedType) {
        Assert.notNull(supportedType, "支持的消息类型不能为空");
        this.supportedTypes = Collections.singletonList(supportedType);
    }

    /**
     * 构造函数
     *
     * @param supportedTypes 支持的消息类型
     */
    public AbstractExsMessageHandler(String... supportedTypes) {
        // Assert.notEmpty rejects a null or zero-length array but does not check its elements. A
        // call with exactly one String argument binds to the single-argument constructor instead,
        // because Java tries non-varargs overloads first.
        Assert.notEmpty(supportedTypes, "支持的消息类型不能为空");
        this.supportedTypes = Arrays.asList(supportedTypes);
    }

    /**
     * 处理消息
     *
     * @param message 消息
     */
    @Override
    public final void handleMessage(Message<?> message) throws MessagingException {
        MessageHeaders headers = message.getHeaders();
        // A message without a "type" header yields null here, so it reaches the subclass only if
        // null is an element of the supported list.
        String messageType = headers.get("type", String.class);
        if (supports(messageType)) {
            handleMessageInternal(message);
        } else {
            log.debug("当前消息处理器「{}」不支持该类型消息的处理：{}", supportedTypes, messageType );
        }
    }

    /**
     * 判断当前处理器是否支持处理指定类型的消息
     *
     * @param messageType 消息类型
     * @return 是否支持
     */
    protected boolean supports(String messageType){
        // The default check is an exact, case-sensitive equals against the list. The method is
        // protected and non-final, so a subclass can replace the matching rule.
        return supportedTypes.contains(messageType);
    }

    /**
     * 拓展方法，子类实现，用于处理消息。
     *
     * @param message 消息
     */
    protected abstract void handleMessageInternal(Message<?> message) throws MessagingException;
}
