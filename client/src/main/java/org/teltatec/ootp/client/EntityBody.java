/*
 * Message body backed by an Apache HttpEntity; reads and writes go to the entity, so whether the
 * body can be read twice depends on the entity being repeatable.
 */
package org.teltatec.ootp.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.Getter;
import org.apache.http.HttpEntity;

/**
 * 以 {@link HttpEntity} 表示的消息体。
 */
@Getter
public class EntityBody implements ExsBody {
    /**
     * AbstractMessageClient.toEntity sends this entity as it is instead of copying its bytes.
     */
    private final HttpEntity entity;

    public EntityBody(HttpEntity entity) {
        this.entity = entity;
    }

    @Override
    public InputStream getContent() throws IOException {
        return entity.getContent();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        entity.writeTo(outstream);
    }
}
