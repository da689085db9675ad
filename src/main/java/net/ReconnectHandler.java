/*
 * Links a SocketConnection to its MilatroClient. The connection's reading thread calls onOpen,
 * then onMessage for each line, then onClose. onClose schedules start() after RECONNECT_DELAY_MS
 * and checks enabled again first.
 */
package net;

import com.milatro.MilatroClient;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import app.handlers.SignalingHandler;
import app.request.Request;
import protocol.RequestType;

/**
 * The events of one connection: authenticates on open, dispatches each received line to the
 * handler of its type, and starts the connection again after a close while enabled.
 */
public final class ReconnectHandler {
    public static final long RECONNECT_DELAY_MS = 2000;

    public final MilatroClient client;
    public volatile boolean enabled = true;

    public ReconnectHandler(MilatroClient client) {
        this.client = client;
    }

    public void onOpen(SocketConnection connection) {
        Request request = new Request(RequestType.CONNECT);
        request.put("token", client.token);
        connection.send(request);
    }

    public void onMessage(String line) {
        try {
            Request request = Request.parse(line);
            SignalingHandler handler = client.handlers.get(request.type);
            if (handler != null) {
                handler.handle(client, request);
            }
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void onClose(final SocketConnection connection) {
        // Only a close of the current connection clears authenticated, so new requests wait in
        // pendingQueue.
        if (connection == client.connection) client.authenticated = false;
        if (enabled) {
            client.executor.schedule(new Runnable() {
                @Override
                public void run() {
                    if (enabled) connection.start();
                }
            }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }
}
