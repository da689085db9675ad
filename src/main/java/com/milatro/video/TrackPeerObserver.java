/*
 * Turns WebRTC peer-connection events for one MilatroVideoTrack into server requests and listener
 * calls. ICE connection state changes and locally gathered ICE candidates each take a fresh id
 * from the shared RequestCounter. Each request is tagged with the track's server track id, server
 * peer-connection id, room id and local flag, and is sent through the client's RequestSender when
 * both client and sender exist. A newly added remote stream is stored on the track and announced
 * to its listener; the remaining observer callbacks do nothing.
 */
package com.milatro.video;

import com.milatro.MilatroClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import app.upload.RequestCounter;
import net.RequestSender;
import app.request.Request;
import protocol.RequestType;

public final class TrackPeerObserver implements PeerConnection.Observer {

    /**
     * Every callback reads this for ids, client and listener; because it is public and not final,
     * it can be replaced while the peer connection is still reporting events.
     */
    public MilatroVideoTrack track;

    public TrackPeerObserver(MilatroVideoTrack track) {
        this.track = track;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        int requestId;
        // The read and the increment happen together under RequestCounter.lock so two callbacks
        // here can't take the same id; with count at 7, this request gets 8 and count is left at
        // 8.
        synchronized (RequestCounter.lock) {
            RequestCounter.count = requestId = RequestCounter.count + 1;
        }
        // Report the media state of this track to the server
        Request request = new Request(RequestType.VIDEO_ROOM_MEDIA_STATE);
        request.put("requestId", requestId);
        request.put("serverTrackId", track.getId());
        String state = "";
        // Maps each listed WebRTC state to the name the server receives; an enum value outside
        // these cases keeps the initial value of state.
        switch (newState) {
            case NEW:
                state = "RTCIceConnectionStateNew";
                break;
            case CHECKING:
                state = "RTCIceConnectionStateChecking";
                break;
            case CONNECTED:
                state = "RTCIceConnectionStateConnected";
                break;
            case COMPLETED:
                state = "RTCIceConnectionStateCompleted";
                break;
            case FAILED:
                state = "RTCIceConnectionStateFailed";
                break;
            case DISCONNECTED:
                state = "RTCIceConnectionStateDisconnected";
                break;
            case CLOSED:
                state = "RTCIceConnectionStateClosed";
                break;
            default:
                break;
        }
        request.put("state", state);
        request.put("serverPcId", track.serverPcId);
        request.put("localId", track.localId);
        request.put("roomId", track.getRoomId());
        request.put("isLocal", track.isLocal());
        MilatroClient client = track.client;
        RequestSender sender;
        // The server report and the listener call are independent: a missing client or sender
        // skips only the send, and the listener is still notified.
        if (client != null && (sender = client.requestSender) != null) {
            sender.send(request);
        }
        MilatroVideoTrack.Listener listener = track.listener;
        if (listener != null) {
            // The listener hears only CONNECTED and DISCONNECTED; NEW, CHECKING, COMPLETED, FAILED
            // and CLOSED reach the server but not the listener.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.CONNECTED);
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.DISCONNECTED);
            }
        }
    }

    /**
     * Receiving changes produce no request and no listener call, as do gathering state, removed
     * candidates, added tracks and the other empty callbacks here.
     */
    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        String sdpMid = candidate.sdpMid;
        int sdpMLineIndex = candidate.sdpMLineIndex;
        String sdp = candidate.sdp;
        int requestId;
        synchronized (RequestCounter.lock) {
            RequestCounter.count = requestId = RequestCounter.count + 1;
        }
        MilatroClient client = track.client;
        // Send the local ICE candidate to the server
        Request request = new Request(RequestType.VIDEO_ENDPOINT_CANDIDATE);
        request.put("requestId", requestId);
        request.put("serverTrackId", track.getId());
        request.put("serverPcId", track.serverPcId);
        request.put("roomId", track.getRoomId());
        request.put("isLocal", track.isLocal());
        JSONObject data = new JSONObject();
        // If a put fails, the exception is only printed, and the request still goes out with
        // whatever fields data already holds.
        try {
            data.put("sdpMid", sdpMid);
            data.put("sdpMLineIndex", sdpMLineIndex);
            data.put("candidate", sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("data", data);
        // The candidate is dropped when there is no client or sender. Candidates are not queued for
        // later.
        RequestSender sender;
        if (client != null && (sender = client.requestSender) != null) {
            sender.send(request);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // The stream is stored before the listener is called, so onMediaAvailable can already read
        // track.mediaStream.
        track.mediaStream = mediaStream;
        MilatroVideoTrack.Listener listener = track.listener;
        if (listener != null) {
            listener.onMediaAvailable();
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }
}
