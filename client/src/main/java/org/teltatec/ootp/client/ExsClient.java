package org.teltatec.ootp.client;

import java.util.Arrays;
import java.util.List;

/**
 * 交换服务客户端。
 */
public interface ExsClient {
    /**
     * 默认拉取消息数量上限，100。
     */
    public static final int DEFAULT_LIMIT = 100;

    /**
     * 发送文本消息。
     *
     * @param type        业务类型。
     * @param to          目标系统的 appId。
     * @param contentType 文本类型。
     * @param body        文本内容。
     * @throws OotpException 通信失败
     */
    void send(String type, String to, String contentType, String body) throws OotpException;

    /**
     * 发送字节数组消息。
     *
     * @param type        业务类型。
     * @param to          目标系统的 appId。
     * @param contentType 内容类型。
     * @param body        消息内容。
     * @throws OotpException 通信失败
     */
    void send(String type, String to, String contentType, byte[] body) throws OotpException;

    /**
     * 接收消息。
     *
     * @param limit   数量上限
     * @param autoAck 自动确认
     * @param full    是否返回完整消息
     * @return 消息列表
     * @throws OotpException 通信失败
     */
    List<ExsMessage> poll(int limit, boolean autoAck, boolean full) throws OotpException;

    /**
     * 接收消息。
     *
     * @return 消息列表
     * @throws OotpException 通信失败
     */
    default List<ExsMessage> poll() throws OotpException {
        // Pulls up to 100 messages without auto-ack and without full content, so callers must ack
        // what they process.
        return this.poll(DEFAULT_LIMIT, false, false);
    }

    /**
     * 获取消息主体内容。
     *
     * @param id 消息ID
     * @return 消息主体文本内容
     * @throws OotpException 通信失败
     */
    default String getMessageBody(String id) throws OotpException {
        // Returns only the body text, and the content type is dropped. Use getMessageContent when
        // the type matters.
        ExsMessageContent messageContent = getMessageContent(id);
        return messageContent.getBody();
    }

    /**
     * 获取消息内容。
     *
     * @param id 消息ID
     * @return 消息内容
     * @throws OotpException 通信失败
     */
    ExsMessageContent getMessageContent(String id) throws OotpException;

    /**
     * 确认消息。
     *
     * @param ids 消息 ID数组。
     * @throws OotpException 通信失败
     */
    default void ack(String... ids) throws OotpException {
        // Arrays.asList wraps the varargs array without copying. Calling with no arguments passes
        // an empty list to ack(List).
        ack(Arrays.asList(ids));
    }

    /**
     * 确认消息。
     *
     * @param ids 消息 ID数组。
     * @throws OotpException 通信失败
     */
    void ack(List<String> ids) throws OotpException;
}
