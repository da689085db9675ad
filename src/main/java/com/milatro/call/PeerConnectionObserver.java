/*
 * Receives events from the WebRTC peer connection of one call and passes the ones it handles to
 * the listener of the call's WebRtcSession. ICE state changes, new local candidates and remote
 * streams are each posted to the client's executor, so the listener work runs there rather than
 * inside the engine callback. Each task rereads call.webRtcSession and drops the event if the
 * session or its listener is null at that moment. A CONNECTED state also marks the session
 * connected and clears the call's pending signaling queue, while the remaining callbacks do
 * nothing.
 */
package com.milatro.call;

import b.CandidateMessage;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public final class PeerConnectionObserver implements PeerConnection.Observer {

    /**
     * Read when each event is handled rather than when the observer is built, so the session found
     * is whichever one the call holds at that time.
     */
    public MilatroCall call;


    public PeerConnectionObserver(MilatroCall call) {
        this.call = call;
    }
    /**
     * Signaling, receiving, gathering, removed candidates, removed streams, data channels,
     * renegotiation and added tracks are all ignored.
     */
    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public final void onIceConnectionChange(final PeerConnection.IceConnectionState connectionState) {
        final MilatroClient client = call.client;
        // The state is captured as a final value for the task, which runs later on the client's
        // executor.
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                WebRtcSession session = call.webRtcSession;
                if (session != null && session.listener != null) {
                    WebRtcSession.SessionListener.IceConnectionState iceConnectionState;
                    // Each library state maps to the listener enum value of the same name; any
                    // other value reported falls through and is passed on as NEW.
                    if (connectionState == PeerConnection.IceConnectionState.NEW) {
                        iceConnectionState = WebRtcSession.SessionListener.IceConnectionState.NEW;
                    } else if (connectionState == PeerConnection.IceConnectionState.CHECKING) {
                        iceConnectionState = WebRtcSession.SessionListener.IceConnectionState.CHECKING;
                    } else if (connectionState == PeerConnection.IceConnectionState.CONNECTED) {
                        iceConnectionState = WebRtcSession.SessionListener.IceConnectionState.CONNECTED;
                    } else if (connectionState == PeerConnection.IceConnectionState.COMPLETED) {
                        iceConnectionState = WebRtcSession.SessionListener.IceConnectionState.COMPLETED;
                    } else if (connectionState == PeerConnection.IceConnectionState.FAILED) {
                        iceConnectionState = WebRtcSession.SessionListener.IceConnectionState.FAILED;
                    } else if (connectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        iceConnectionState = WebRtcSession.SessionListener.IceConnectionState.DISCONNECTED;
                    } else if (connectionState == PeerConnection.IceConnectionState.CLOSED) {
                        iceConnectionState = WebRtcSession.SessionListener.IceConnectionState.CLOSED;
                    } else {
                        iceConnectionState = WebRtcSession.SessionListener.IceConnectionState.NEW;
                    }
                    if (connectionState == PeerConnection.IceConnectionState.CONNECTED) {
                        session.connected = true;
                        // Pending signaling for this call is no longer needed once ICE is connected
                        String queueKey = call.getCallId() + call.serial;
                        LinkedBlockingQueue signallingQueue = client.signalingQueues.get(queueKey);
                        if (signallingQueue != null) {
                            // A call with no queue under that key is left as it is.
                            signallingQueue.clear();
                        }
                    }

                    WebRtcSession.SessionListener listener = session.listener;
                    // The connected flag and queue clearing happen before the listener hears
                    // CONNECTED, so it can rely on both.
                    listener.onIceConnectionState(iceConnectionState);
                }
            }
        });
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public final void onIceCandidate(final IceCandidate candidate) {
        final MilatroClient client = call.client;
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                WebRtcSession session = call.webRtcSession;
                if (session != null && session.listener != null) {
                    // The engine candidate is copied into a CandidateMessage with the same mid,
                    // m-line index and SDP text for the listener to send on.
                    session.listener.onIceCandidate(new CandidateMessage(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
                }
            }
        });

    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] candidates) {

    }

    @Override
    public final void onAddStream(final MediaStream stream) {
        final MilatroClient client = call.client;
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                WebRtcSession session = call.webRtcSession;
                if (session != null && session.listener != null) {
                    // The remote stream is handed over as received, with no copy.
                    session.listener.onAddStream(stream);
                }
            }
        });
    }

    @Override
    public final void onRemoveStream(MediaStream stream) {

    }

    @Override
    public final void onDataChannel(DataChannel channel) {

    }

    @Override
    public final void onRenegotiationNeeded() {

    }

    @Override
    public final void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {

    }
}
