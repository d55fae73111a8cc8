/*
 * Drives messaging between app-a and app-b against the StubServer in the default version and in
 * version 1. It also covers a wrong secret, SmartMessageClient moving large binary content into a
 * file, and end-to-end encryption. The shared round sends three messages and polls them in batches
 * of two, using the latest id as a cursor. It reads the first, acks it, returns the second with an
 * error note, and expects only the third to remain pollable.
 */
package org.teltatec.ootp.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class MessageClientTest {
    private final StandIn standIn = new StandIn();

    public MessageClientTest() throws Exception {
    }

    @AfterEach
    void stop() {
        standIn.server.stop();
    }

    /** The round both versions go through: send, poll in batches, read, info, ack and ret. */
    private void messageRound(MessageClient sender, MessageClient receiver) throws Exception {
        // Three messages, so a batch of two leaves exactly one for the second poll.
        for (int i = 1; i <= 3; i++) {
            sender.send("T01", "app-b", "text/plain;charset=UTF-8", "消息 " + i);
        }
        PollResult first = receiver.poll(new PollRequest(2, false, false));
        assertEquals(2, first.getMessages().size());
        assertTrue(first.hasNext());
        // Passing the first batch's latest id continues after it, so only the third message comes
        // back and hasNext is false.
        PollResult rest = receiver.poll(new PollRequest(2, false, false, first.getLatestId()));
        assertEquals(1, rest.getMessages().size());
        assertFalse(rest.hasNext());

        ExsMessageLite lite = first.getMessages().get(0);
        assertEquals("消息 1", lite.getBody());
        assertEquals("app-a", lite.getMetadata().getFrom());
        assertEquals("T01", lite.getMetadata().getType());
        String id = lite.getMetadata().getId();
        assertEquals("消息 1", receiver.getMessageBody(id));
        assertEquals("T01", receiver.getMessage(id).getMetadata().getType());
        ExsMessageInfo info = receiver.getMessageInfo(id);
        assertEquals("app-b", info.getTo());
        assertEquals("SENT", info.getStatus());

        receiver.ack(id);
        String second = first.getMessages().get(1).getMetadata().getId();
        // The callback receives the return request as a Map and adds errInfo, which the sender
        // later reads from the message info.
        receiver.ret(List.of(second), request -> ((Map<String, Object>) request).put("errInfo", "无法处理"));
        assertEquals("ACKED", receiver.getMessageInfo(id).getStatus());
        ExsMessageInfo returned = sender.getMessageInfo(second);
        assertEquals("RETURNED", returned.getStatus());
        assertEquals("无法处理", returned.getErrInfo());
        // After ack and ret, a poll of up to 100 must list only the third message's id, so both
        // handled messages are out of that result.
        assertEquals(List.of(rest.getMessages().get(0).getMetadata().getId()),
                receiver.poll(100, false, true).getMessages().stream().map(m -> m.getMetadata().getId()).collect(Collectors.toList()));
    }

    @Test
    void version2Messages() throws Exception {
        messageRound(standIn.client("app-a").getMessageClient(), standIn.client("app-b").getMessageClient());
        // A content type without a charset must still round-trip the Chinese text.
        String noCharset = standIn.client("app-a").getMessageClient().send("T01", "app-b", "text/plain", "无字符集");
        assertEquals("无字符集", standIn.client("app-b").getMessageClient().getMessageBody(noCharset));
        // An unknown id surfaces as OotpException carrying HTTP status 404.
        OotpException e = assertThrows(OotpException.class, () -> standIn.client("app-b").getMessageClient().ack("999"));
        assertEquals(404, e.getStatusCode());
    }

    @Test
    void version1Messages() throws Exception {
        MessageClient receiver = standIn.builder("app-b").useVersion1().build().getMessageClient();
        messageRound(standIn.builder("app-a").useVersion1().build().getMessageClient(), receiver);
        OotpException e = assertThrows(OotpException.class, () -> receiver.ack("999"));
        assertEquals(404, e.getStatusCode());
    }

    @Test
    void wrongSecretIsRefused() throws Exception {
        // The signer uses a secret the server does not hold for app-a, so the request is refused
        // with 403.
        OotpClient client = org.teltatec.ootp.client.impl.OotpClientBuilder.defaultClient(standIn.endpoint,
                new org.teltatec.ootp.signer.HmacSM3Signer("app-a", "wrong"));
        OotpException e = assertThrows(OotpException.class, () -> client.getMessageClient().poll());
        assertEquals(403, e.getStatusCode());
    }

    @Test
    void smartClientSendsLargeBinaryAsFile() throws Exception {
        OotpClient a = standIn.client("app-a");
        SmartMessageClient sender = new SmartMessageClient(a);
        SmartMessageClient receiver = new SmartMessageClient(standIn.client("app-b"));

        // Small JSON goes as an ordinary message and carries no file-reference metadata.
        String textId = sender.send("T01", "app-b", "application/json", "{\"a\":1}");
        assertEquals("{\"a\":1}", receiver.getMessageBody(textId));
        assertNull(receiver.getMessage(textId).getMetadata().getUserMetadata(SmartMessageClient.META_FILE_REF));

        // The 40,000 bytes come from a seeded Random, so runs repeat. They are sent as binary, so
        // the stored body is a reference starting with file-ref:, while the smart receiver returns
        // the bytes under the same message id.
        byte[] large = new byte[40_000];
        new java.util.Random(1).nextBytes(large);
        ExsMetadata metadata = new ExsMetadata().withType("T02").withTo("app-b")
                .withContentType("application/octet-stream").withContentLength(large.length);
        String fileMessageId = sender.send(new ExsMessage(new ByteArrayBody(large), metadata));
        String reference = standIn.client("app-b").getMessageClient().getMessageBody(fileMessageId);
        assertTrue(reference.startsWith("file-ref:"));
        ExsMessage file = receiver.getMessage(fileMessageId);
        assertEquals(fileMessageId, file.getMetadata().getId());
        try (var in = file.getBody().getContent()) {
            assertArrayEquals(large, in.readAllBytes());
        }
    }

    @Test
    void messageContentEncryptedEndToEnd() throws Exception {
        MessageClient sender = standIn.builder("app-a").messageCodec(StandIn.codec()).build().getMessageClient();
        MessageClient receiver = standIn.builder("app-b").messageCodec(StandIn.codec()).build().getMessageClient();
        ExsMetadata metadata = new ExsMetadata().withType("T01").withTo("app-b").withContentType("text/plain;charset=UTF-8");
        String id = sender.send(new EntityBody(new ByteArrayEntity("机密内容".getBytes(), ContentType.TEXT_PLAIN)), metadata);

        // A plain client sees the stored form, which must differ from the text, while the codec
        // client decodes it and the transform-mode metadata is gone.
        String stored = standIn.client("app-b").getMessageClient().getMessageBody(id);
        assertNotEquals("机密内容", stored);
        ExsMessage message = receiver.getMessage(id);
        assertEquals("机密内容", EntityUtils.toString(((EntityBody) message.getBody()).getEntity(), "UTF-8"));
        assertNull(message.getMetadata().getUserMetadata(org.teltatec.ootp.codec.Codec.META_TRANSFORM_MODE));
    }
}
