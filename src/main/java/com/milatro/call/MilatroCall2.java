package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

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
    public MilatroVideoTrack s;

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
     * Frees the local track's media and removes the call from call2Map.
     */
    public void release() {
        if (s != null) {
            s.release();
        }
        client.call2Map.remove(callId);
    }
}
