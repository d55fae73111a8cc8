/*
 * End-to-end tests against an in-process stub server with two registered apps: app-a sends, and
 * app-b receives through a DefaultExsMessageDispatcher that feeds a shared channel. The tests
 * cover the outcome for each kind of handler result, routing by type to @MessageMapping methods,
 * polling by a scheduled listener container, and sending through a template. Under JUnit's
 * per-method lifecycle the constructor runs for every test, so each test gets its own server,
 * started on port 0 and reached through the port it reports.
 */
package org.teltatec.ootp.client.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.support.ExecutorSubscribableChannel;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Controller;
import org.teltatec.ootp.client.MessageClient;
import org.teltatec.ootp.client.impl.OotpClientBuilder;
import org.teltatec.ootp.signer.HmacSM3Signer;
import org.teltatec.ootp.stub.StubServer;

public class MessagingTest {
    private final StubServer server;
    private final MessageClient sender;
    private final MessageClient receiver;
    private final ExsMessageConverter converter = new ExsMessageConverter();
    private final ExecutorSubscribableChannel channel = new ExecutorSubscribableChannel();
    private final DefaultExsMessageDispatcher dispatcher;

    public MessagingTest() throws Exception {
        // Maps each app name to its secret; the two clients below sign with the matching pairs.
        Properties apps = new Properties();
        apps.setProperty("app-a", "secret-a");
        apps.setProperty("app-b", "secret-b");
        server = new StubServer(0, apps).start();
        sender = client("app-a", "secret-a");
        receiver = client("app-b", "secret-b");
        // Receiving is done as app-b, with converted messages published to channel.
        dispatcher = new DefaultExsMessageDispatcher(channel, converter, receiver);
    }

    /**
     * Every request from this client is signed with an HmacSM3Signer built from the app name and
     * secret.
     */
    private MessageClient client(String app, String secret) {
        return OotpClientBuilder.defaultClient("http://localhost:" + server.getPort(), new HmacSM3Signer(app, secret))
                .getMessageClient();
    }

    /**
     * Runs after every test, because each test instance starts its own server in the constructor.
     */
    @AfterEach
    void stop() {
        server.stop();
    }

    /** Records the messages of the types it supports. */
    static class Recorder extends AbstractExsMessageHandler {
        /**
         * Copy-on-write so messages added from a delivery thread are safely visible to the
         * assertions.
         */
        final List<Message<?>> received = new CopyOnWriteArrayList<>();

        Recorder(String... types) {
            super(types);
        }

        @Override
        protected void handleMessageInternal(Message<?> message) {
            received.add(message);
        }
    }

    /**
     * Three messages of three types are queued, and the assertions require that a single
     * pollAndDispatch call handles all of them even with the default limit set to 1.
     */
    @Test
    void pollAndDispatchDeliversReturnsAndSkipsFailures() {
        Recorder recorder = new Recorder("T01");
        // Handlers pick messages by type; this one answers T-RET by asking for the message to be
        // returned.
        channel.subscribe(new AbstractExsMessageHandler("T-RET") {
            @Override
            protected void handleMessageInternal(Message<?> message) {
                throw new ReturnMessageException(message, "退回");
            }
        });
        // A handler failing with any other exception still leads to an acknowledgement, as
        // asserted at the end.
        channel.subscribe(new AbstractExsMessageHandler("T-FAIL") {
            @Override
            protected void handleMessageInternal(Message<?> message) {
                throw new IllegalStateException("处理失败");
            }
        });
        channel.subscribe(recorder);
        String returned = sender.send("T-RET", "app-b", "text/plain", "r");
        String failed = sender.send("T-FAIL", "app-b", "text/plain", "f");
        // UTF-8 is declared because the recorder's assertion decodes the byte payload as UTF-8.
        sender.send("T01", "app-b", "text/plain;charset=UTF-8", "你好");

        dispatcher.setDefaultLimit(1);
        dispatcher.pollAndDispatch();

        assertEquals(1, recorder.received.size());
        Message<?> message = recorder.received.get(0);
        // The payload arrives as raw bytes, not as a String.
        assertEquals("你好", new String((byte[]) message.getPayload(), StandardCharsets.UTF_8));
        assertEquals("app-a", message.getHeaders().get("from"));
        // The statuses are read back as the sender, which shows that the return and the
        // acknowledgement reached the server.
        assertEquals("RETURNED", sender.getMessageInfo(returned).getStatus());
        assertEquals("ACKED", sender.getMessageInfo(failed).getStatus());
    }

    @Controller
    static class OrderController {
        /**
         * Static so the Spring-created controller and the test share one list; it is cleared
         * before each use.
         */
        static final List<Order> ORDERS = new CopyOnWriteArrayList<>();

        @MessageMapping("ORDER")
        public void onOrder(@Payload Order order) {
            ORDERS.add(order);
        }
    }

    @Test
    void methodHandlerRoutesByTypeToMessageMapping() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(OrderController.class);
            // The handler gets the same converter that turns JSON bodies into model objects.
            context.registerBean(MethodExsMessageHandler.class, () -> {
                MethodExsMessageHandler handler = new MethodExsMessageHandler();
                handler.setMessageConverter(converter);
                return handler;
            });
            context.refresh();
            // Fetched from the context after refresh, so the subscribed handler is the initialised
            // bean.
            channel.subscribe(context.getBean(MethodExsMessageHandler.class));
            // Cleared because the list is static and may still hold orders from an earlier run.
            OrderController.ORDERS.clear();
            sender.send("ORDER", "app-b", "application/json", "{\"no\":\"N7\",\"amount\":9}");

            dispatcher.pollAndDispatch();

            assertEquals(1, OrderController.ORDERS.size());
            assertEquals("N7", OrderController.ORDERS.get(0).no);
            assertEquals(9, OrderController.ORDERS.get(0).amount);
        }
    }

    /**
     * There is no explicit poll here: the container started by afterPropertiesSet must poll on its
     * own for the latch to reach zero within ten seconds.
     */
    @Test
    void listenerContainerPollsOnItsOwn() throws Exception {
        CountDownLatch delivered = new CountDownLatch(1);
        channel.subscribe(message -> delivered.countDown());
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        try {
            ExsMessageListenerContainer container = new ExsMessageListenerContainer(dispatcher, scheduler);
            // Zero initial delay and 100 ms between polls keep the wait short.
            container.setInitialDelay(Duration.ZERO);
            container.setDelay(Duration.ofMillis(100));
            container.afterPropertiesSet();
            sender.send("T01", "app-b", "text/plain", "定时轮询");
            assertTrue(delivered.await(10, TimeUnit.SECONDS));
        } finally {
            // Shut down in finally so a failed wait does not leave scheduler threads running.
            scheduler.shutdown();
        }
    }

    /**
     * Template sends go to outbound, whose subscriber sends them as app-a; the resulting ID is
     * then looked up as app-b.
     */
    @Test
    void templateSendsThroughSendingHandler() {
        ExecutorSubscribableChannel outbound = new ExecutorSubscribableChannel();
        outbound.subscribe(new ExsMessageSendingHandler(sender, converter));
        ExsMessageTemplate template = new ExsMessageTemplate();
        template.setDefaultDestination(outbound);
        // Recipient used by the send below, which names none of its own.
        template.setDefaultTo("app-b");

        template.convertAndSend("ORDER", new Order("N9", 2));

        // An ExecutorSubscribableChannel with no executor runs the sending handler on this thread
        // before convertAndSend returns, so the ID is already set here.
        String id = SendContextHolder.getMessageId();
        assertEquals("app-b", receiver.getMessageInfo(id).getTo());
        assertEquals("{\"no\":\"N9\",\"amount\":2}", receiver.getMessageBody(id));
        // Cleared so the stored ID does not carry over into other tests.
        SendContextHolder.clear();
    }
}
