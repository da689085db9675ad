package com.milatro.call;

import com.milatro.listener.StatusListener;

import protocol.RequestType;

/**
 * Sends CALL_END for a call. Its EndCallStatusListener waits under the new request id for
 * the server's reply.
 */
public final class EndCallTask implements Runnable {
    public final MilatroCall2 call;
    public final StatusListener listener;

    public EndCallTask(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        call.send(RequestType.CALL_END, new EndCallStatusListener(this));
    }
}
