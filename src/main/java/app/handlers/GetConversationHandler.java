package app.handlers;

import com.milatro.MilatroClient;

import protocol.Request;

import org.json.JSONException;

/**
 * Fetches the conversation named by convId from the server and reports it as timed out in the
 * queue.
 */
public final class GetConversationHandler extends MessageHandler {
    @Override
    public final void handle(MilatroClient milatroClient, Request request) {
        request.describe();

        try {
            String convId = request.getString("convId");
            milatroClient.getConversationFromServer(convId, new QueueTimeoutCallback(milatroClient));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
