/*
 * Stores the chat-request list delivered to onSuccess in the shared client.chatRequests map, keyed
 * by conversation id.
 */
package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.List;

/**
 * Keeps the chat requests fetched at connect in client.chatRequests by conversation id.
 */
public final class ChatRequestsCallback extends CallbackListener {

    public final MilatroClient client;

    public ChatRequestsCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Object obj) {
        // The cast expects the List of ChatRequest that ChatRequestsGetHandler.result builds; a
        // later entry with the same convId replaces an earlier one.
        for (ChatRequest chatRequest : (List<ChatRequest>) obj) {
            client.chatRequests.put(chatRequest.convId, chatRequest);
        }
    }
}
