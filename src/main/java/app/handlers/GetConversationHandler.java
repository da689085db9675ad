/*
 * Reads "convId" from the request and asks the client to fetch that conversation from the server;
 * the fetched conversation goes to a callback that reports it as timed out in queue.
 */
package app.handlers;

import com.milatro.MilatroClient;

import app.request.Request;

import org.json.JSONException;

public final class GetConversationHandler extends SignalingHandler {
    @Override
    public final void handle(MilatroClient milatroClient, Request request) {
        request.validate();

        try {
            String convId = request.getString("convId");
            milatroClient.getConversationFromServer(convId, new QueueTimeoutCallback(milatroClient));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
