/*
 * Handles the outcome of setRemoteDescription on a call's peer connection. After an offer is set,
 * it builds the answer constraints and passes creation to an SdpCreateObserver, which handles the
 * answer. It reads call.webRtcSession on each callback, so a session that is released later is
 * seen. onCreateSuccess and onCreateFailure do nothing here.
 */
package com.milatro.call;

import b.MediaConstraintUtil;
import b.SdpCreateObserver;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Observes setting the remote description. Once a remote offer is set, an answer is created; it
 * receives audio, and video on video calls. Failures are printed.
 */
public final class RemoteSdpObserver implements SdpObserver {
    public boolean isLocal;
    public boolean isOffer;
    public MilatroCall call;

    public RemoteSdpObserver(boolean isLocal, boolean isOffer, MilatroCall call) {
        this.isLocal = isLocal;
        this.isOffer = isOffer;
        this.call = call;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
    }

    @Override
    public void onSetSuccess() {
        WebRtcSession session = call.webRtcSession;
        PeerConnection peerConnection = session == null ? null : session.peerConnection;
        // No answer is made when the description was not an offer, or when the session or its
        // connection is gone, as after end(true) clears webRtcSession.
        if (!isOffer || peerConnection == null) return;
        MediaConstraints constraints = new MediaConstraints();
        MediaConstraintUtil.addPair("OfferToReceiveAudio", "true", constraints.mandatory);
        MediaConstraintUtil.addPair("OfferToReceiveVideo", call.isVideoCall() ? "true" : "false", constraints.mandatory);
        peerConnection.createAnswer(new SdpCreateObserver(true, call, 0), constraints);
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
        // isLocal only picks the word shown in this message.
        System.err.println("set " + (isLocal ? "local" : "remote") + " description failed: " + error);
    }
}
