/*
 * Holds send attributes per thread in a map created lazily on first access. The message id is just
 * one attribute under a fixed key. Values set on one thread are invisible to others.
 */
package org.teltatec.ootp.client.messaging;

import java.util.HashMap;
import java.util.Map;

public abstract class SendContextHolder {
    private static final String MESSAGE_ID = "messageId";

    private static final ThreadLocal<Map<String, Object>> CONTEXT_ATTRIBUTES =
            ThreadLocal.withInitial(HashMap::new);


    public static void attr(String name, Object value) {
        CONTEXT_ATTRIBUTES.get().put(name, value);
    }

    public static Object attr(String name) {
        return CONTEXT_ATTRIBUTES.get().get(name);
    }


    public static void setMessageId(String messageId) {
        attr(MESSAGE_ID, messageId);
    }

    public static String getMessageId() {
        return (String) attr(MESSAGE_ID);
    }


    public static void clear(){
        // Drops this thread's map, so the next access starts with an empty one.
        CONTEXT_ATTRIBUTES.remove();
    }
}
