package app.handlers;

import com.milatro.MilatroClient;

import app.request.Request;

/**
 * Handles one type of message received from the server.
 */
public abstract class SignalingHandler {
    public abstract void handle(MilatroClient client, Request request);
}
