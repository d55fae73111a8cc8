/*
 * Lombok data holder pairing a body held as a String with its metadata.
 */
package org.teltatec.ootp.client;

import lombok.Data;

/**
 * 轮询返回的精简消息：文本消息体和基本元数据。
 */
@Data
public class ExsMessageLite {
    private String body;
    private ExsMetadata metadata;
}
