package com.milatro.call;

import android.content.Context;

import com.milatro.MilatroClient;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;

/**
 * A call whose media runs through its own WebRtcSession. It registers itself in the client's calls
 * map under its id.
 */
public final class MilatroCall {

    public enum SignalingState {
        ENDED
    }

    public interface MilatroCallListener {
        void onLocalStream(MilatroCall call);

        void onSignalingStateChange(MilatroCall call, SignalingState state, String reason, int sipCode, String sipReason);
    }

    public MilatroClient client;
    public String callId;
    public int serial;
    public boolean videoCall;
    public boolean appToPhoneCall;
    public boolean mute;
    // 1 captures at 1280x720, 2 at 1920x1080, any other value at 800x480.
    public int videoQuality;
    public EglBase.Context eglBaseContext;
    public MediaStream localStream;
    public boolean peerConnectionCreated;
    public WebRtcSession webRtcSession;
    public SignalingState signalingState;
    // The end cause code, e.g. 487 when the server ended the call.
    public int endCause;
    public MilatroCallListener callListener;

    public MilatroCall(MilatroClient client, String callId) {
        this.client = client;
        this.callId = callId;
        client.calls.put(callId, this);
    }

    public MilatroClient getClient() {
        return client;
    }

    public Context getContext() {
        return client.context;
    }

    public String getCallId() {
        return callId;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isAppToPhoneCall() {
        return appToPhoneCall;
    }

    public boolean isMute() {
        return mute;
    }

    /**
     * Ends the call locally: with releaseMedia its session is released and dropped; either way the
     * call leaves the client's calls map.
     */
    public void end(boolean releaseMedia) {
        if (releaseMedia && webRtcSession != null) {
            webRtcSession.release();
            webRtcSession = null;
        }
        client.calls.remove(callId);
    }
}
