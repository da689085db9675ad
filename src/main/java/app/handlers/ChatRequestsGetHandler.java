package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import app.request.Request;

/**
 * Answers getChatRequests: the reply {"r", "requestId", "chatRequests": [{"convId"}, ...]} goes
 * to the listener waiting in client.callbackListeners as a List of ChatRequest.
 */
public final class ChatRequestsGetHandler extends CallbackReplyHandler {
    @Override
    public final Object result(MilatroClient client, Request request) throws JSONException {
        JSONArray array = (JSONArray) request.getObject("chatRequests");
        List<ChatRequest> chatRequests = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            chatRequests.add(new ChatRequest(array.getJSONObject(i).getString("convId")));
        }
        return chatRequests;
    }
}
