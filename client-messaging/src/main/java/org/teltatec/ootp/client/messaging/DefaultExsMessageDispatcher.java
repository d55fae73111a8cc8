/*
 * Polls a message client in batches and feeds each received message into a subscribable channel,
 * whose subscribers do the actual handling. Polling returns lite entries. Each entry is resolved
 * by id to a full message, converted into a Spring message and sent to the channel. When fetching
 * or sending one message fails, the message is returned to the server, or the error is logged and
 * skipped, or it is rethrown; the exception-type list and the ignoreFailures flag decide which.
 * clientId and defaultLimit are read on each poll, so new values apply from the next poll.
 */
package org.teltatec.ootp.client.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.ExsMessageLite;
import org.teltatec.ootp.client.MessageClient;
import org.teltatec.ootp.client.PollRequest;
import org.teltatec.ootp.client.PollResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.converter.MessageConverter;

/**
 * 轮询和消息分发器。
 */
public class DefaultExsMessageDispatcher implements PollableExsMessageDispatcher {
    private static final Logger log = LoggerFactory.getLogger(DefaultExsMessageDispatcher.class);

    private final SubscribableChannel subscribableChannel;
    private final MessageConverter messageConverter;
    private final MessageClient messageClient;

    /**
     * 消息队列ID
     */
    private String clientId;
    /**
     * 默认消息轮询条数
     */
    private int defaultLimit = 10;

    /**
     * 是否忽略消息处理失败的情况
     */
    private boolean ignoreFailures = true;

    /**
     * 当消息处理失败出现指定类型的异常时，回退消息到消息服务器。
     */
    private final List<Class<? extends Exception>> returnMessageExceptionTypes = new ArrayList<>();

    /**
     * 构造函数
     *
     * @param subscribableChannel 可订阅消息通道
     * @param messageConverter    消息转换器
     * @param messageClient       消息客户端
     */
    public DefaultExsMessageDispatcher(SubscribableChannel subscribableChannel,
                                       MessageConverter messageConverter,
                                       MessageClient messageClient) {
        this.subscribableChannel = subscribableChannel;
        this.messageConverter = messageConverter;
        this.messageClient = messageClient;
        // ReturnMessageException is registered here, so it triggers a return without any
        // configuration. Further types are appended after it.
        addReturnMessageExceptionTypes(ReturnMessageException.class);
    }

    // ========== getters and setters ==========

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getDefaultLimit() {
        return defaultLimit;
    }

    public void setDefaultLimit(int defaultLimit) {
        this.defaultLimit = defaultLimit;
    }

    public boolean isIgnoreFailures() {
        return ignoreFailures;
    }

    public void setIgnoreFailures(boolean ignoreFailures) {
        this.ignoreFailures = ignoreFailures;
    }

    /**
     * Returns the field itself, not a copy, so callers can add or remove exception types through
     * it directly.
     */
    public List<Class<? extends Exception>> getReturnMessageExceptionTypes() {
        return returnMessageExceptionTypes;
    }

    /**
     * 添加异常类型，当消息处理失败出现该异常时，回退消息到消息服务器。
     *
     * @param returnMessageExceptionType 异常类型
     */
    public void addReturnMessageExceptionTypes(Class<? extends Exception> returnMessageExceptionType) {
        returnMessageExceptionTypes.add(returnMessageExceptionType);
    }

    // ========== public methods ==========

    @Override
    public void dispatch(ExsMessage exsMessage) {
        // A fresh ExsMessageHeaders is the base header set. With an ExsMessageConverter, the
        // message's metadata and the message itself end up in headers such as type, to and
        // originalMessage.
        Message<?> message = messageConverter.toMessage(exsMessage, new ExsMessageHeaders());
        // A null conversion result becomes a NullPointerException with this text. When called from
        // dispatch(ExsMessageLite), that exception goes through the same return/ignore/rethrow
        // rules as any other.
        subscribableChannel.send(Objects.requireNonNull(message, "转换后的消息不能为空"));
    }

    @Override
    public void dispatch(List<ExsMessage> messages) {
        // Messages are sent in list order, and an exception from one stops the rest of the list.
        for (ExsMessage exsMessage : messages) {
            dispatch(exsMessage);
        }
    }

    @Override
    public void pollAndDispatch(int limit) {
        pollAndDispatch(limit, null);
    }

    @Override
    public void pollAndDispatch() {
        pollAndDispatch(defaultLimit, null);
    }

    // ========== private methods ==========

    private void pollAndDispatch(int limit, String latestId) {
        // The true and false flags are passed as they stand. latestId is null for the first batch;
        // later batches pass the id reported by the previous result.
        PollRequest pollRequest = new PollRequest(limit, true, false, latestId, clientId);
        PollResult pollResult;
        try {
            //调用轮询消息接口
            pollResult = messageClient.poll(pollRequest);
        } catch (Exception e) {
            //轮询时出错，记录日志并返回
            //丢弃当前轮询结果，等待下次轮询
            log.error("轮询时出错，忽略本次轮询结果", e);
            // Nothing from this round is dispatched, and the method returns normally; the next
            // call to pollAndDispatch tries again.
            return;
        }
        if (pollResult == null) {
            log.warn("轮询结果为 null");
            return;
        }
        List<ExsMessageLite> messages = pollResult.getMessages();
        int count = messages.size();
        log.debug("轮询消息 {} 条", count);
        //将消息逐条分发给消息处理器
        messages.forEach(this::dispatch);
        //如果还可能有更多消息，继续分批轮询
        if (pollResult.hasNext()) {
            // The next batch is fetched by a nested call with the same limit and this result's
            // latest id. A backlog is therefore drained within one outer call, with one nested
            // call per extra batch.
            pollAndDispatch(limit, pollResult.getLatestId());
        }
    }

    /**
     * 将精简版的EXS消息({@link ExsMessageLite})，回源转化为完整版EXS消息({@link ExsMessage})，并投递到消息队列，以便消息订阅者处理。
     *
     * @param lite 来自轮询接口返回的精简版EXS消息
     */
    public void dispatch(ExsMessageLite lite) {
        // Only the id is taken from the lite entry. The full message is fetched with getMessage
        // before it is converted and sent.
        String messageId = lite.getMetadata().getId();
        try {
            //获取消息详情
            dispatch(messageClient.getMessage(messageId));
        } catch (Exception e) {
            //发生部分异常时，归还消息，不影响后续消息的处理
            if (returnMessageExceptionTypes.stream().anyMatch(type -> type.isInstance(e))) {
                log.warn("消息处理出错，根据配置，发生此异常将回退消息：{} - {}", messageId, e);
                tryReturnMessage(messageId);
            } else if (isIgnoreFailures()) {
                log.warn("消息处理失败，忽略错误：" + e.getMessage(), e);
            } else {
                //否则将会终止轮询
                throw e;
            }
        }
    }

    /**
     * 尝试将未成功处理的消息返回给消息提供方
     *
     * @param messageId 消息ID
     */
    private void tryReturnMessage(String messageId) {
        // The result of ret is only logged, and any exception is logged and swallowed. A failed
        // return therefore never stops the processing of later messages.
        try {
            //返回消息
            int ret = messageClient.ret(messageId);
            log.info("消息退回：{}", ret);
        } catch (Exception e) {
            //记录日志，退回动作允许失败
            log.error("消息退回失败：{}", messageId, e);
        }
    }
}
