package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.Request;

/**
 * Answers getConversationFromServer: the reply {"r", "requestId", "conversation": {"id",
 * "pinnedMsgId", "lastMsgType", "lastMsgText"}} goes to the listener waiting in client.B.
 */
@SuppressWarnings("unchecked")
public final class ConversationGetHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient client, final Request request) {
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                request.validate();
                try {
                    int r = request.getInt("r");
                    CallbackListener listener = client.B.remove(request.getInt("requestId"));
                    if (listener == null) {
                        return;
                    }
                    if (r == 0) {
                        JSONObject obj = (JSONObject) request.getObject("conversation");
                        Conversation conversation = new Conversation();
                        conversation.id = obj.getString("id");
                        conversation.clientId = client.getUserId();
                        conversation.z = obj.optString("pinnedMsgId");
                        String type = obj.optString("lastMsgType");
                        conversation.p = type.length() > 0 ? Message.Type.valueOf(type) : null;
                        conversation.n = obj.optString("lastMsgText");
                        listener.onSuccess(conversation);
                    } else {
                        listener.onError(new MilatroError(r, request.optString("message", "")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
