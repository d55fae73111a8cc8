/*
 * Outcome of one poll: the fetched messages and the id to resume from.
 */
package org.teltatec.ootp.client;

import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class PollResult {
    /**
     * 消息列表
     */
    private List<ExsMessageLite> messages = Collections.emptyList();

    /**
     * 最新消息ID，下次获取的起始id
     */
    private String latestId;

    /**
     * A null list is ignored, so messages keeps its previous value and is never set to null here.
     */
    public void setMessages(List<ExsMessageLite> list) {
        if (list != null) {
            this.messages = list;
        }
    }

    /**
     * True whenever latestId is set.
     */
    public boolean hasNext() {
        return latestId != null;
    }
}
