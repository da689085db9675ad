package com.milatro.call;

import com.milatro.listener.StatusListener;

import app.request.Request;
import app.upload.RequestCounter;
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
        int requestId;
        synchronized (RequestCounter.lock) {
            RequestCounter.count = requestId = RequestCounter.count + 1;
        }
        RequestCounter.statusListeners.put(requestId, new HangupStatusListener(this));
        Request request = new Request(RequestType.CALL_HANGUP);
        request.put("requestId", Integer.valueOf(requestId));
        request.put("callId", (Object) call.callId);
        call.client.requestSender.send(request);
    }
}
