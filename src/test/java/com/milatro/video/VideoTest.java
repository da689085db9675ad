/*
 * Robolectric tests of the video layer, driven by messages a local test server sends to a
 * connected client. They cover a room's handling of track added and removed events,
 * TrackPeerObserver passing a peer connection's candidates and ICE states to the server and its
 * listener, and WebRtcManager rendering frames. Before each test a client is connected as u1 and
 * the WebRTC factory is read; after it the connection is closed. Listener callbacks become text
 * lines in Events, read back in order with next().
 */
package com.milatro.video;

import static org.junit.Assert.*;

import com.milatro.listener.MilatroRoomListener;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.*;
import support.Connected;
import support.Events;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    Connected c;
    Events ev = new Events();
    PeerConnectionFactory f;

    @Before
    public void open() throws Exception {
        c = Connected.open();
        // Called before the factory is read; render() checks that later calls give the same
        // manager and leave the same factory.
        WebRtcManager.getInstance(app());
        f = WebRtcManager.peerConnectionFactory;
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void close() throws Exception {
        c.close();
    }

    /**
     * Builds the event body in org.json's lenient syntax. For example, send(type, "r1",
     * "serverId:'T'") sends {roomId:'r1',track:{serverId:'T'}}. The track text is pasted in as is,
     * so it must be valid object members.
     */
    void send(String type, String room, String track) throws Exception {
        c.server.send(type, new JSONObject("{roomId:'" + room + "',track:{" + track + "}}"));
    }

    MilatroRoom room() {
        // Room r1 on the connected client has u2 as its only participant. Its listener writes
        // "added <id> <trackType>" and "removed <id> <mediaStream>", so a test sees both the type
        // chosen and whether the stream was cleared.
        MilatroRoom room = new MilatroRoom(c.client, "r1");
        room.participants.put("u2", new RemoteParticipant());
        room.listener = new MilatroRoomListener() {
            public void onVideoTrackAdded(MilatroRoom r, MilatroVideoTrack t) {
                ev.add("added " + t.getId() + " " + t.trackType);
            }

            public void onVideoTrackRemoved(MilatroRoom r, MilatroVideoTrack t) {
                ev.add("removed " + t.getId() + " " + t.mediaStream);
            }
        };
        return room;
    }

    @Test
    public void trackAdded() throws Exception {
        MilatroRoom room = room();
        // A local track already known under server id L. The server's event for L is expected to
        // add no second entry and no callback.
        MilatroVideoTrack local = new MilatroVideoTrack();
        local.id = "L";
        local.localId = "l";
        room.tracks.put("L", local);
        String av = "audio:true,video:true,";
        String add = "VIDEO_ROOM_TRACK_ADDED";
        send(add, "r1", av + "serverId:'L',screen:false,userPublish:'u2'");
        // The other room's event A and event B, which has no screen field, are expected to be
        // dropped; the key check below lists neither.
        send(add, "r9", av + "serverId:'A',screen:false,userPublish:'u2'");
        send(add, "r1", av + "serverId:'B',userPublish:'u2'");
        // isPlayer with screen false is expected to give type PLAYER, and isPlayer with screen
        // true to give type SCREEN.
        send(add, "r1", av + "serverId:'P',screen:false,isPlayer:true,userPublish:'u2'");
        // Publisher u3 is not a participant, yet S is still expected to be stored and announced;
        // only P lands in u2's tracks.
        send(add, "r1", av + "serverId:'S',screen:true,isPlayer:true,userPublish:'u3'");
        // Waiting for the line of S, the last event sent, lets the map checks below run after the
        // events are handled.
        assertEquals("added P PLAYER", ev.next());
        assertEquals("added S SCREEN", ev.next());
        // Sorted through a TreeSet so the check does not depend on the map's iteration order.
        assertEquals("[L, P, S]", new java.util.TreeSet<>(room.tracks.keySet()).toString());
        assertEquals("[P]", room.getParticipant("u2").tracks.keySet().toString());
        assertTrue(room.tracks.get("P").audio && !room.tracks.get("S").isLocal());
    }

    @Test
    public void trackRemoved() throws Exception {
        MilatroRoom room = room();
        MilatroVideoTrack t = new MilatroVideoTrack();
        t.id = "T";
        t.userId = "u2";
        t.localId = "l";
        // A real stream is attached so that the expected "removed T null" shows removal clears
        // mediaStream before the listener runs.
        t.mediaStream = f.createLocalMediaStream("m");
        room.tracks.put("T", t);
        // The track is also filed under its local id l. Removal is expected to drop both keys and
        // u2's entry.
        room.tracks.put("l", t);
        room.getParticipant("u2").tracks.put("T", t);
        String rm = "VIDEO_ROOM_TRACK_REMOVED";
        // An unknown id and another room's event are expected to give no callback.
        send(rm, "r1", "serverId:'X'");
        send(rm, "r9", "serverId:'T'");
        send(rm, "r1", "serverId:'T'");
        // Z serves as a marker: its line arriving second shows the earlier events gave nothing
        // more, and that they were handled before the map is read. With screen false and no
        // isPlayer its type is expected to be null, and it is stored though u9 is not a
        // participant.
        send("VIDEO_ROOM_TRACK_ADDED", "r1", "serverId:'Z',audio:true,video:true,screen:false,userPublish:'u9'");
        assertEquals("removed T null", ev.next());
        assertEquals("added Z null", ev.next());
        assertEquals("[Z]", room.tracks.keySet().toString());
        assertTrue(room.getParticipant("u2").tracks.isEmpty());
    }

    @Test
    public void trackPeerObserver() throws Exception {
        final MilatroVideoTrack t = new MilatroVideoTrack();
        t.client = c.client;
        t.id = "T";
        t.roomId = "r1";
        t.listener = new MilatroVideoTrack.Listener() {
            public void onMediaStateChange(MilatroVideoTrack.MediaState s) {
                ev.add(s.name());
            }

            public void onMediaAvailable() {
                ev.add("media " + t.mediaStream.videoTracks.size());
            }
        };
        // The observer under test is attached to a peer connection from the factory. Its track
        // holds the client, id and room that the server messages are expected to carry.
        TrackPeerObserver o = new TrackPeerObserver(t);
        final PeerConnection pc = f.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), o);
        MediaStream ms = f.createLocalMediaStream("s");
        ms.addTrack(f.createVideoTrack("v", f.createVideoSource(false)));
        pc.addStream(ms);
        // The offer is set as the local description and then, as the same text, as the remote
        // answer. With both set, the connection gathers its candidate, goes CHECKING then
        // CONNECTED and reports the remote stream.
        pc.createOffer(new SdpObserver() {
            public void onCreateSuccess(SessionDescription d) {
                pc.setLocalDescription(this, d);
                pc.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER, d.description));
            }

            public void onSetSuccess() {
            }

            public void onCreateFailure(String e) {
            }

            public void onSetFailure(String e) {
            }
        }, new MediaConstraints());
        JSONObject b = c.server.take("VIDEO_ENDPOINT_CANDIDATE");
        assertEquals("T r1 false", b.get("serverTrackId") + " " + b.get("roomId") + " " + b.get("isLocal"));
        JSONObject data = b.getJSONObject("data");
        // With one video track and no constraints, the offer has a single sendonly video line with
        // mid video, so its one candidate has sdpMid video and index 0.
        assertEquals("video 0", data.get("sdpMid") + " " + data.get("sdpMLineIndex"));
        assertTrue(data.getString("candidate").startsWith("candidate:1 1 udp"));
        // ICE states reach the server under RTCIceConnectionState names, in the order they
        // happened.
        assertEquals("RTCIceConnectionStateChecking", c.server.take("VIDEO_ROOM_MEDIA_STATE").get("state"));
        assertEquals("RTCIceConnectionStateConnected", c.server.take("VIDEO_ROOM_MEDIA_STATE").get("state"));
        assertEquals("CONNECTED", ev.next());
        // The answer repeats the offer's sendonly video line, so the remote stream carries one
        // video track.
        assertEquals("media 1", ev.next());
        // With the client cleared, the DISCONNECTED change and a second candidate must not throw.
        // Once the client is back, FAILED is expected as the next media-state message and
        // DISCONNECTED as the listener's only further line.
        t.client = null;
        o.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED);
        o.onIceCandidate(new IceCandidate("video", 0, "candidate:2 1 udp 1 127.0.0.1 9 typ host"));
        t.client = c.client;
        o.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        assertEquals("RTCIceConnectionStateFailed", c.server.take("VIDEO_ROOM_MEDIA_STATE").get("state"));
        assertEquals("DISCONNECTED", ev.next());
        // poll() does not wait, so the queue is expected to be empty already.
        assertNull(ev.lines.poll());
        pc.dispose();
    }

    @Test
    public void render() throws Exception {
        WebRtcManager m = WebRtcManager.getInstance(app());
        assertSame(m, WebRtcManager.getInstance(app()));
        assertSame(f, WebRtcManager.peerConnectionFactory);
        VideoSource src = f.createVideoSource(false);
        VideoTrack vt = f.createVideoTrack("v", src);
        TextureViewRenderer tvr = new TextureViewRenderer(app());
        m.renderToSurfaceView(vt, new SurfaceViewRenderer(app()), true, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
        m.renderToTextureView(vt, tvr, MilatroVideo.ScalingType.SCALE_ASPECT_FILL);
        // MilatroVideo's scaling type is expected to map to the WebRTC constant of the same name
        // on the texture renderer.
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, tvr.scalingType);
        // A 4×2 frame fed to the source's capturer observer is expected to reach the texture
        // renderer exactly once.
        src.getCapturerObserver().onFrameCaptured(new VideoFrame(JavaI420Buffer.allocate(4, 2), 0, 0));
        assertEquals(1, tvr.frameCount);
        assertEquals(4, tvr.lastFrame.getBuffer().getWidth());
    }
}
