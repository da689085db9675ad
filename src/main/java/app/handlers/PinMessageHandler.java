/*
 * Sets or clears a conversation's pinned message from a request with "msgId", "convId" and
 * "isPin", saves the conversation locally and sends an UPDATE change event for it.
 */
package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import app.request.Request;
import app.store.ConversationStore;

import org.json.JSONException;

public final class PinMessageHandler extends SignalingHandler {
    @Override
    public final void handle(MilatroClient milatroClient, Request request) {
        request.validate();
        try {
            String msgId = request.getString("msgId");
            String convId = request.getString("convId");
            boolean isPin = request.getBoolean("isPin");
            Conversation conversation = ConversationStore.getInstance(milatroClient.context).getConversation(convId, milatroClient.getUserId());
            // A conversation that is not in the local store for the current user is ignored.
            // Nothing is saved and no event is sent.
            if (conversation != null) {
                if (isPin) {
                    conversation.pinnedMessageId = msgId;
                } else {
                    // Unpinning stores an empty string, not null, and the message id in the
                    // request plays no part in it.
                    conversation.pinnedMessageId = "";
                }
                ConversationStore.getInstance(milatroClient.context).updateConversation(conversation);
                ChangeEventListener listener = milatroClient.changeEventListener;
                if (listener != null) {
                    listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
