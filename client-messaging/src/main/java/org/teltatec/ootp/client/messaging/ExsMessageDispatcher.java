package org.teltatec.ootp.client.messaging;

import java.util.List;

import org.teltatec.ootp.client.ExsMessage;

/**
 * EXS消息分发器
 */
public interface ExsMessageDispatcher {
    /**
     * 分发消息
     *
     * @param exsMessage 待分发的消息
     */
    void dispatch(ExsMessage exsMessage);

    /**
     * 批量分发消息
     *
     * @param exsMessages 待分发的消息
     */
    void dispatch(List<ExsMessage> exsMessages);

}
