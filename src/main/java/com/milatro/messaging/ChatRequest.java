package com.milatro.messaging;

/**
 * A live-chat request waiting for an agent, known by its conversation id.
 */
public final class ChatRequest {
    public enum State {
        ACCEPTED, REJECTED
    }

    public String convId;

    public ChatRequest(String convId) {
        this.convId = convId;
    }
}
