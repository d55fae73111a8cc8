/*
 * Looks up a metadata configurer by sender; configure applies it when one exists and does nothing
 * when getConfigurer returns null.
 */
package org.teltatec.ootp.client;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * 按发送方提供元数据的配置器。
 */
public interface ExsMetadataConfigurerProvider {
    Consumer<ExsMetadata> getConfigurer(String from);

    default void configure(String from, ExsMetadata metadata) {
        Optional.ofNullable(getConfigurer(from)).ifPresent(c -> c.accept(metadata));
    }
}
