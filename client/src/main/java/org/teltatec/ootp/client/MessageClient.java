/*
 * Messaging contract: send wraps a body and its metadata in an ExsMessage, poll fetches batches of
 * messages, and ack and ret report back on message ids. The default methods only adapt arguments.
 * send(ExsMessage), poll(PollRequest), getMessage, getMessageInfo, ack(List) and ret(List,
 * Consumer) are the abstract ones.
 */
package org.teltatec.ootp.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

public interface MessageClient {
    /**
     * The same limit of 100 as PollRequest.DEFAULT_LIMIT; poll() uses it.
     */
    int DEFAULT_LIMIT = 100;

    int DEFAULT_BUFFER_SIZE = 4096;

    String send(ExsMessage message) throws OotpException;

    default String send(ExsBody body, ExsMetadata metadata) throws OotpException {
        return send(new ExsMessage(body, metadata));
    }

    default String send(String body, ExsMetadata metadata) throws OotpException {
        StringBody stringBody = new StringBody(body);
        return send(new ExsMessage(stringBody, metadata));
    }

    default String send(String type, String to, String contentType, String body) throws OotpException {
        // Builds fresh metadata with only receiver, type and content type set; the text travels in
        // a StringBody.
        ExsMetadata metadata = new ExsMetadata();
        metadata.setTo(to);
        metadata.setType(type);
        metadata.setContentType(contentType);
        return send(body, metadata);
    }

    /**
     * Send binary content
     *
     * @param type        message type
     * @param to          receiver's node id
     * @param contentType message content type
     * @param body        message content
     */
    @Deprecated
    default String send(String type, String to, String contentType, byte[] body) throws OotpException {
        ExsMetadata metadata = new ExsMetadata();
        metadata.setTo(to);
        metadata.setType(type);
        metadata.setContentType(contentType);
        // The ByteArrayEntity carries no content type of its own, so the type travels only in
        // metadata.
        EntityBody entityBody = new EntityBody(new ByteArrayEntity(body));
        return send(new ExsMessage(entityBody, metadata));
    }

    PollResult poll(PollRequest request) throws OotpException;

    default PollResult poll(int limit, boolean autoAck, boolean full) throws OotpException {
        PollRequest request = new PollRequest(limit, autoAck, full);
        return poll(request);
    }

    default PollResult poll() throws OotpException {
        // Polls up to 100 messages, with auto-ack off and without the full list of unacknowledged
        // messages.
        return poll(DEFAULT_LIMIT, false, false);
    }

    /**
     * Reads the whole body as text. EntityUtils prefers the charset in the entity's content type
     * and falls back to UTF-8, while other bodies are decoded as UTF-8. Read errors are rethrown
     * as OotpException.
     */
    default String getMessageBody(String id) throws OotpException {
        ExsBody exsBody = getMessage(id).getBody();
        if (exsBody instanceof EntityBody) {
            try {
                return EntityUtils.toString(((EntityBody) exsBody).getEntity(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new OotpException("读取消息内容出错", e);
            }
        }
        try (InputStream content = exsBody.getContent();
             Reader reader = new InputStreamReader(content, StandardCharsets.UTF_8)) {
            CharArrayBuffer buffer = new CharArrayBuffer(DEFAULT_BUFFER_SIZE);
            // Reads in chunks of 1024 chars (4096 >> 2) into a buffer that starts at 4096 chars
            // and grows as needed.
            char[] tmp = new char[DEFAULT_BUFFER_SIZE >> 2];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }

            return buffer.toString();
        } catch (IOException e) {
            throw new OotpException("读取消息内容出错", e);
        }
    }

    ExsMessage getMessage(String id) throws OotpException;

    ExsMessageInfo getMessageInfo(String id) throws OotpException;

    /**
     * The varargs forms wrap the ids with Arrays.asList and delegate to the List form.
     */
    default int ack(String... ids) throws OotpException {
        return ack(Arrays.asList(ids));
    }

    int ack(List<String> ids) throws OotpException;

    default int ret(String... ids) throws OotpException {
        return ret(Arrays.asList(ids));
    }

    /**
     * Passes a null request configurer to the abstract ret.
     */
    default int ret(List<String> ids) throws OotpException {
        return ret(ids, null);
    }

    int ret(List<String> ids, Consumer<Object> requestConfigurer) throws OotpException;
}
