/*
 * Extends the dispatcher with two polling entry points, one taking a message-count limit.
 */
package org.teltatec.ootp.client.messaging;

public interface PollableExsMessageDispatcher extends ExsMessageDispatcher {

    void pollAndDispatch(int maxMessagesToProcess);

    void pollAndDispatch();
}
