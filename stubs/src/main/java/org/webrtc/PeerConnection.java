// Plain stand-in of the WebRTC engine (see the class comment).
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Plain stand-in of org.webrtc: a peer connection without a network path. It writes its SDP from
 * its local streams' tracks (one m= line per media kind), gathers one loopback host candidate per
 * media line once the local description is set, and once both descriptions are set reports ICE
 * CHECKING then CONNECTED and, where the remote SDP has sending media, the remote stream. Every
 * result and event comes on the connection's own thread; dispose ends it.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        /**
         * Nothing in this stub's PeerConnection reads these settings. It gathers one loopback host
         * candidate per media line, whereas the library uses the ICE servers for server-reflexive
         * and relay candidates.
         */
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m= section: its kind, mid, direction and the stream and track it sends, if any. */
    private static final class Media {
        String kind, mid, direction, streamId, trackId;

        Media(String kind, String mid, String direction, String streamId, String trackId) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
            this.streamId = streamId;
            this.trackId = trackId;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }
    }

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PeerConnection");
        t.setDaemon(true);
        return t;
    });
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final long sessionId = ThreadLocalRandom.current().nextLong(1L << 62);
    private int version;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private volatile List<Media> localMedia;
    private volatile List<Media> remoteMedia;
    private int gathered;
    private DatagramSocket socket;
    private boolean remoteStreamAdded;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Adding a stream never raises onRenegotiationNeeded here, unlike the library. This stub never
     * calls onRenegotiationNeeded, onAddTrack, onIceConnectionReceivingChange,
     * onIceCandidatesRemoved, onRemoveStream or onDataChannel.
     */
    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /** Offers each kind the local streams send or the constraints ask to receive. */
    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        signalingThread.execute(() -> {
            List<Media> media = new ArrayList<>();
            for (String kind : new String[]{"audio", "video"}) {
                String key = kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
                boolean receive = false;
                for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                    if (pair.getKey().equals(key)) receive = pair.getValue().equals("true");
                }
                Media m = local(kind, kind, receive);
                if (m != null) media.add(m);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(media)));
        });
    }

    /** Answers each media line of the remote offer, in its order. */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
                return;
            }
            List<Media> media = new ArrayList<>();
            for (Media r : remoteMedia) {
                Media m = local(r.kind, r.mid, r.sends());
                media.add(m != null ? m : new Media(r.kind, r.mid, "inactive", null, null));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(media)));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(() -> setDescription(true, sdpObserver, sdp));
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(() -> setDescription(false, sdpObserver, sdp));
    }

    /** Accepted once a remote description has the candidate's media line. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // Unlike the library, this stub only checks a candidate's m-line index against the remote
        // description. The candidate is not used, and no connection state depends on it.
        List<Media> remote = remoteMedia;
        return remote != null && candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remote.size();
    }

    /** Ends the connection's thread, closes its socket and disposes its local streams. */
    public void dispose() {
        signalingThread.shutdownNow();
        synchronized (this) {
            if (socket != null) socket.close();
        }
        for (MediaStream stream : localStreams) {
            localStreams.remove(stream);
            stream.dispose();
        }
    }

    private void setDescription(boolean isLocal, SdpObserver sdpObserver, SessionDescription sdp) {
        List<Media> media = parse(sdp.description);
        if (media == null) {
            sdpObserver.onSetFailure("Failed to parse SessionDescription. " + sdp.description);
            return;
        }
        SignalingState s = signalingState, next;
        if (sdp.type == SessionDescription.Type.OFFER) {
            next = isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            if (s != SignalingState.STABLE && s != next) next = null;
        } else if (isLocal ? s == SignalingState.HAVE_REMOTE_OFFER || s == SignalingState.HAVE_LOCAL_PRANSWER
                : s == SignalingState.HAVE_LOCAL_OFFER || s == SignalingState.HAVE_REMOTE_PRANSWER) {
            next = sdp.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                    : isLocal ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        } else {
            next = null;
        }
        if (next == null) {
            sdpObserver.onSetFailure("Called in wrong state: " + s);
            return;
        }
        if (isLocal) localMedia = media;
        else remoteMedia = media;
        signalingState = next;
        observer.onSignalingChange(next);
        sdpObserver.onSetSuccess();
        if (isLocal) gather(media);
        if (localMedia != null && remoteMedia != null) connect();
    }

    /** One host candidate on a loopback UDP port for each media line not yet gathered. */
    private void gather(List<Media> media) {
        if (gathered >= media.size()) return;
        int port;
        synchronized (this) {
            try {
                if (socket == null) socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                iceState = IceConnectionState.FAILED;
                observer.onIceConnectionChange(iceState);
                return;
            }
            port = socket.getLocalPort();
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (; gathered < media.size(); gathered++) {
            observer.onIceCandidate(new IceCandidate(media.get(gathered).mid, gathered,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void connect() {
        if (iceState == IceConnectionState.NEW) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
        // The remote stream is reported once per connection. Tracks added by later descriptions
        // are never announced, where the library would report them.
        if (remoteStreamAdded) return;
        MediaStream stream = null;
        for (Media r : remoteMedia) {
            if (!r.sends()) continue;
            if (stream == null) stream = new MediaStream(r.streamId != null ? r.streamId : "default");
            String id = r.trackId != null ? r.trackId : r.kind + r.mid;
            if (r.kind.equals("audio")) stream.addTrack(new AudioTrack(id));
            else if (r.kind.equals("video")) stream.addTrack(new VideoTrack(id, null));
        }
        if (stream != null) {
            remoteStreamAdded = true;
            observer.onAddStream(stream);
        }
    }

    /** A section for the first local track of this kind, or a receive-only one, or null. */
    private Media local(String kind, String mid, boolean receive) {
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            if (!tracks.isEmpty()) {
                return new Media(kind, mid, receive ? "sendrecv" : "sendonly", stream.getId(), tracks.get(0).id());
            }
        }
        return receive ? new Media(kind, mid, "recvonly", null, null) : null;
    }

    private String write(List<Media> media) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (Media m : media) {
            boolean audio = m.kind.equals("audio");
            // Each section gets one fixed codec, Opus on 111 or VP8 on 96, and no ICE credentials,
            // fingerprint or candidates, whereas the library's SDP carries its full codec list and
            // transport attributes.
            sb.append("m=").append(m.kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(m.mid).append("\r\na=").append(m.direction).append("\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
            if (m.streamId != null) sb.append("a=msid:").append(m.streamId).append(' ').append(m.trackId).append("\r\n");
        }
        return sb.toString();
    }

    /** The media sections of an SDP text, or null when it is not SDP. */
    private static List<Media> parse(String sdp) {
        if (sdp == null) return null;
        String[] lines = sdp.split("\r?\n");
        if (!lines[0].equals("v=0")) return null;
        List<Media> media = new ArrayList<>();
        for (String line : lines) {
            // After the v=0 first line, each line is only checked for the lowercase x= form.
            // Descriptions the library would refuse, such as ones without ICE credentials or a
            // DTLS fingerprint, are accepted here.
            if (line.length() < 2 || line.charAt(1) != '=' || line.charAt(0) < 'a' || line.charAt(0) > 'z') return null;
            Media m = media.isEmpty() ? null : media.get(media.size() - 1);
            String value = line.substring(2);
            if (line.startsWith("m=")) {
                String[] fields = value.split(" ");
                if (fields.length < 4) return null;
                media.add(new Media(fields[0], fields[0], "sendrecv", null, null));
            } else if (m == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                m.mid = line.substring(6);
            } else if (value.matches("sendrecv|sendonly|recvonly|inactive")) {
                m.direction = value;
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                m.streamId = ids[0];
                m.trackId = ids.length > 1 ? ids[1] : null;
            }
        }
        return media;
    }
}
