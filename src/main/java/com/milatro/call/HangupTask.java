package com.milatro.call;

import com.milatro.listener.StatusListener;

import protocol.RequestType;

/**
 * Sends CALL_HANGUP for a call. Its HangupStatusListener waits under the new request id for
 * the server's reply.
 */
public final class HangupTask implements Runnable {
    public final MilatroCall2 call;
    public final StatusListener listener;

    public HangupTask(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        call.send(RequestType.CALL_HANGUP, new HangupStatusListener(this));
    }
}
