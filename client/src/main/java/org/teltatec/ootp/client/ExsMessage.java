/*
 * Mutable pair of body and metadata with Lombok-generated accessors, equals, hashCode and both
 * constructors.
 */
package org.teltatec.ootp.client;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * EXS 消息：消息体和元数据。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExsMessage {
    private ExsBody body;
    private ExsMetadata metadata;
}
