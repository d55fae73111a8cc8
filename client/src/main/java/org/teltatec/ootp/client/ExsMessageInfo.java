/*
 * Lombok data holder for one message's status as reported by the server; contentLength and errInfo
 * may be null.
 */
package org.teltatec.ootp.client;

import lombok.Data;

/**
 * 消息的状态信息。
 */
@Data
public class ExsMessageInfo {
    private String id;
    private String type;
    private String from;
    private String to;
    private String contentType;
    private Long contentLength;
    /**
     * 消息状态
     */
    private String status;
    /**
     * 消息退回时附带的错误信息
     */
    private String errInfo;
}
