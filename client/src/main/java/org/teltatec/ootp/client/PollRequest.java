/*
 * Parameters of one poll call, which Jackson serializes except clientId. Lombok generates the
 * accessors, equals, hashCode, toString and the no-arg and five-argument constructors.
 */
package org.teltatec.ootp.client;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PollRequest {
    public static final int DEFAULT_LIMIT = 100;

    /**
     * 每次获取新消息数目。
     */
    private int limit = DEFAULT_LIMIT;

    /**
     * 是否自动回执，缺省值为false
     */
    private boolean autoAck = false;

    /**
     * 是否返回完整的未确认消息记录，缺省值为false
     */
    private boolean full = false;

    /**
     * 指定开始消息id
     */
    private String latestId;

    @JsonIgnore
    private String clientId;

    /**
     * The latestId field stays null here, and clientId stays null in both explicit constructors.
     */
    public PollRequest(int limit, boolean autoAck, boolean full) {
        this.limit = limit;
        this.autoAck = autoAck;
        this.full = full;
    }

    public PollRequest(int limit, boolean autoAck, boolean full, String latestId) {
        this.limit = limit;
        this.autoAck = autoAck;
        this.full = full;
        this.latestId = latestId;
    }

    @JsonIgnore
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
