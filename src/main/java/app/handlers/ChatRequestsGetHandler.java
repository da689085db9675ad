package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import app.request.Request;

/**
 * Answers getChatRequests: the reply {"r", "requestId", "chatRequests": [{"convId"}, ...]} goes
 * to the listener waiting in client.B as a List of ChatRequest.
 */
@SuppressWarnings("unchecked")
public final class ChatRequestsGetHandler extends SignalingHandler {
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
                        JSONArray array = (JSONArray) request.getObject("chatRequests");
                        List<ChatRequest> chatRequests = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            chatRequests.add(new ChatRequest(array.getJSONObject(i).getString("convId")));
                        }
                        listener.onSuccess(chatRequests);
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
