/*
 * Builds a Conversation from the reply's "conversation" object, which CallbackReplyHandler hands
 * to the waiting listener when r is 0.
 */
package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.Request;

/**
 * Answers getConversationFromServer: the reply {"r", "requestId", "conversation": {"id",
 * "pinnedMsgId", "lastMsgType", "lastMsgText"}} goes to the listener waiting in
 * client.callbackListeners.
 */
public final class ConversationGetHandler extends CallbackReplyHandler {
    @Override
    public final Object result(MilatroClient client, Request request) throws JSONException {
        JSONObject obj = (JSONObject) request.getObject("conversation");
        Conversation conversation = new Conversation();
        conversation.id = obj.getString("id");
        // clientId comes from the local client, not the reply, matching the (id, user_id) key that
        // ConversationStore uses.
        conversation.clientId = client.getUserId();
        // A missing key gives "" rather than null.
        conversation.pinnedMessageId = obj.optString("pinnedMsgId");
        String type = obj.optString("lastMsgType");
        // An empty or missing type gives null; a name that is not a Message.Type constant makes
        // valueOf throw IllegalArgumentException.
        conversation.lastMessageType = type.length() > 0 ? Message.Type.valueOf(type) : null;
        conversation.lastMessageText = obj.optString("lastMsgText");
        return conversation;
    }
}
