/*
 * Keeps a map of metadata configurers keyed by a from value; a configurer is registered under that
 * value and later looked up by the same value.
 */
package org.teltatec.ootp.client.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Data;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.ExsMetadataConfigurerProvider;

@Data
public class BasicExsMetadataConfigurerProvider implements ExsMetadataConfigurerProvider {
    private Map<String, Consumer<ExsMetadata>> configurers;

    /**
     * Creates the map lazily on first use. Registering the same from value again replaces the
     * earlier configurer, and the method returns this so calls can be chained.
     */
    public BasicExsMetadataConfigurerProvider addConfigurer(String from, Consumer<ExsMetadata> configurer){
        if(configurers == null){
            configurers = new HashMap<>();
        }
        configurers.put(from, configurer);
        return this;
    }

    @Override
    public Consumer<ExsMetadata> getConfigurer(String from) {
        // configurers 在首次 addConfigurer 之前为空
        return configurers == null ? null : configurers.get(from);
    }
}
