/*
 * Checks both directions of ExsMessageConverter. An ExsMessage is turned into a Spring message
 * whose headers carry its metadata, and then turned back. An ExsModel payload takes its type from
 * the model and converts to JSON text, bytes, the model class or an ExsMessage.
 */
package org.teltatec.ootp.client.messaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.teltatec.ootp.client.ExsMessage;
import org.teltatec.ootp.client.ExsMetadata;
import org.teltatec.ootp.client.StringBody;

public class ExsMessageConverterTest {
    private final ExsMessageConverter converter = new ExsMessageConverter();

    @Test
    void exsMessageToMessageAndBack() {
        ExsMetadata metadata = new ExsMetadata().withType("T01").withTo("app-b").withContentType("text/plain")
                .addUserMetadata("k", "v");
        metadata.setId("5");
        metadata.setFrom("app-a");
        ExsMessage exsMessage = new ExsMessage(new StringBody("你好"), metadata);

        // Fields map to headers by name, the ID goes under _id, and user metadata gets a meta-
        // prefix; the source object also rides along as the originalMessage header.
        Message<?> message = converter.toMessage(exsMessage, new ExsMessageHeaders());
        assertEquals("你好", message.getPayload());
        assertEquals("T01", message.getHeaders().get("type"));
        assertEquals("app-a", message.getHeaders().get("from"));
        assertEquals("5", message.getHeaders().get("_id"));
        assertEquals("v", message.getHeaders().get("meta-k"));
        // With originalMessage present, the converter hands back that very instance instead of
        // building a new one.
        assertSame(exsMessage, converter.fromMessage(message, ExsMessage.class));

        // Removing originalMessage forces a rebuild from payload and headers, which must restore
        // user metadata, the recipient and the text body.
        Message<?> withoutOriginal = MessageBuilder.fromMessage(message).removeHeader("originalMessage").build();
        ExsMessage rebuilt = (ExsMessage) converter.fromMessage(withoutOriginal, ExsMessage.class);
        assertNotSame(exsMessage, rebuilt);
        assertEquals("v", rebuilt.getMetadata().getUserMetadata("k"));
        assertEquals("app-b", rebuilt.getMetadata().getTo());
        assertEquals("你好", ((StringBody) rebuilt.getBody()).getString());
    }

    @Test
    void modelPayloadGetsTypeAndConvertsToEachTarget() {
        // Null headers are accepted, and the type header ORDER comes from Order.getPrccod.
        Message<?> message = converter.toMessage(new Order("N1", 3), null);
        assertEquals("ORDER", message.getHeaders().get("type"));
        String json = (String) converter.fromMessage(message, String.class);
        // Only no and amount appear because getPrccod is marked @JsonIgnore.
        assertEquals("{\"no\":\"N1\",\"amount\":3}", json);
        assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), (byte[]) converter.fromMessage(message, byte[].class));
        Order order = (Order) converter.fromMessage(message, Order.class);
        assertEquals("N1", order.no);
        assertEquals(3, order.amount);

        // A payload built without the converter still gets its type from the model when turned
        // into an ExsMessage.
        ExsMessage fromModel = (ExsMessage) converter.fromMessage(MessageBuilder.withPayload(new Order("N2", 1))
                .setHeader("to", "app-b").build(), ExsMessage.class);
        assertEquals("ORDER", fromModel.getMetadata().getType());
    }
}
