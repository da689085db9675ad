/*
 * Callback that takes the conversation returned by a fetch and passes it to the client's live chat
 * listener as one that timed out in queue; it does nothing when either is null.
 */
package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

public final class QueueTimeoutCallback extends CallbackListener {

    public final MilatroClient client;

    public QueueTimeoutCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Object obj) {
        Conversation conv = (Conversation) obj;
        LiveChatEventListener listener = client.liveChatEventListener;
        if (conv != null && listener != null)
            listener.onTimeoutInQueue(conv);
    }
}
