package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import app.request.Request;
import app.upload.RequestCounter;
import protocol.RequestType;

/**
 * A call whose media runs through video-room tracks. It registers itself in the client's
 * call2Map under its id.
 */
public final class MilatroCall2 {

    public enum SignalingState {
        ENDED
    }

    public enum EndCallCause {
        NORMAL("Normal");

        private final String value;

        EndCallCause(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);
    }

    public MilatroClient client;
    public String callId;
    public MilatroCallListener callListener;
    // The local track of this call.
    public MilatroVideoTrack localVideoTrack;

    public MilatroCall2(MilatroClient client, String callId) {
        this.client = client;
        this.callId = callId;
        client.call2Map.put(callId, this);
    }

    /**
     * Leaves the call. The listener gets the server's answer; on success the call is released.
     */
    public void hangup(StatusListener listener) {
        client.executor.execute(new HangupTask(this, listener));
    }

    /**
     * Ends the call for everyone in it. On success the call leaves call2Map.
     */
    public void endCall(StatusListener listener) {
        client.executor.execute(new EndCallTask(this, listener));
    }

    /**
     * Sends a request about this call, its listener waiting under a new request id for the reply.
     */
    public void send(RequestType type, StatusListener statusListener) {
        int requestId;
        synchronized (RequestCounter.lock) {
            RequestCounter.count = requestId = RequestCounter.count + 1;
        }
        RequestCounter.statusListeners.put(requestId, statusListener);
        Request request = new Request(type);
        request.put("requestId", requestId);
        request.put("callId", callId);
        client.requestSender.send(request);
    }

    /**
     * Frees the local track's media and removes the call from call2Map.
     */
    public void release() {
        if (localVideoTrack != null) {
            localVideoTrack.release();
        }
        client.call2Map.remove(callId);
    }
}
