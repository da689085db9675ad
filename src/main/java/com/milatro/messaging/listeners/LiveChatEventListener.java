/*
 * Called when a queued conversation times out, or another device accepts or rejects a chat
 * request.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;

public interface LiveChatEventListener {
    void onTimeoutInQueue(Conversation conversation);

    void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state);
}
