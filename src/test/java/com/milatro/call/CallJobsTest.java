/*
 * Robolectric tests of WebRtcSession driven by a first-generation call. They cover offer and
 * answer exchange, ICE connection, muting, rebuilding local media, snapshots, release of shared
 * resources and a call ended by the server. call builds a call whose listener logs local-stream
 * and signaling events. session wraps that call with a listener that logs signals, candidates, ICE
 * states and remote streams, all into one Events queue. In these tests, video quality 0, 1 and 2
 * give capture sizes of 800x480, 1280x720 and 1920x1080.
 */
package com.milatro.call;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import b.CallSignal;
import b.CandidateMessage;

import com.milatro.MilatroClient;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

import support.Connected;
import support.Events;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * A minimal SDP with one audio and one video section, used for every remote description.
     */
    static final String SDP = "v=0\r\nm=audio 9 RTP/SAVPF 111\r\na=msid:s a\r\nm=video 9 RTP/SAVPF 96\r\n";
    final Events ev = new Events();
    final MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());

    MilatroCall call(MilatroClient c, String id, boolean video, int quality) {
        MilatroCall call = new MilatroCall(c, id);
        call.setVideoCall(video);
        call.videoQuality = quality;
        call.callListener = new MilatroCall.MilatroCallListener() {
            public void onLocalStream(MilatroCall call) {
                ev.add("local " + call.localStream.videoTracks.size());
            }

            public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int code, String sip) {
                ev.add(state + " " + sip);
            }
        };
        return call;
    }

    WebRtcSession session(MilatroCall call) {
        return new WebRtcSession(call, new LinkedList<>(), new WebRtcSession.SessionListener() {
            public void onSignal(CallSignal cs) {
                ev.add("signal " + cs.type + " " + cs.sdp);
            }

            public void onIceCandidate(CandidateMessage c) {
                ev.add("candidate " + c.sdpMid + " " + c.sdpMLineIndex);
            }

            public void onIceConnectionState(IceConnectionState state) {
                ev.add("ice " + state);
            }

            public void onAddStream(MediaStream s) {
                ev.add("stream " + s.audioTracks.size() + s.videoTracks.size());
            }
        });
    }

    static JSONObject sdp(String type) throws Exception {
        return new JSONObject().put("type", type).put("sdp", SDP);
    }

    /** The next event line starting with prefix, skipping others; null on timeout. */
    String next(String prefix) throws Exception {
        String line;
        while ((line = ev.next()) != null && !line.startsWith(prefix)) ;
        return line;
    }

    static String frameSize(VideoTrack track) throws Exception {
        LinkedBlockingQueue<String> sizes = new LinkedBlockingQueue<>();
        // The sink runs on the frame thread, so sizes pass through a blocking queue; the result is
        // null after 5 seconds without a frame.
        track.addSink(f -> sizes.add(f.getBuffer().getWidth() + "x" + f.getBuffer().getHeight()));
        return sizes.poll(5, SECONDS);
    }

    static long captureThreads() {
        // Counts live threads named CaptureThread, so a test can tell whether a replaced capturer
        // is still running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CaptureThread")).count();
    }

    @Test
    public void callerVideoCallConnects() throws Exception {
        WebRtcSession s = session(call(client, "c1", true, 1));
        // true makes this side the caller, which creates and signals the offer.
        s.createConnection(true);
        assertEquals("local 1", ev.next());
        assertEquals("1280x720", frameSize(s.videoTrack));
        String offer = ev.next();
        assertTrue(offer, offer.startsWith("signal offer v=0") && offer.contains("m=audio") && offer.contains("m=video"));
        // One candidate per media section: audio at line index 0 and video at 1.
        assertEquals("candidate audio 0", ev.next());
        assertEquals("candidate video 1", ev.next());
        s.setRemoteSdp(s.call, sdp("2"));
        // One loopback host candidate is enough for ICE to go from CHECKING to CONNECTED.
        s.addRemoteIceCandidate(new JSONObject("{sdpMid:audio,sdpMLineIndex:0,candidate:'candidate:1 1 udp 1 127.0.0.1 9 typ host'}"));
        assertEquals("ice CHECKING", ev.next());
        assertEquals("ice CONNECTED", ev.next());
        assertTrue(s.connected);
        // "11" is one audio track and one video track in the remote stream.
        assertEquals("stream 11", ev.next());
        s.release();
    }

    /** Also: SDP JSON without a connection or without "sdp" is swallowed; an unknown type is an offer. */
    @Test
    public void calleeAnswersRemoteOffers() throws Exception {
        MilatroCall call = call(client, "c2", false, 0);
        WebRtcSession s = session(call);
        // Set before any connection exists, so it is swallowed; the answer below comes from the
        // later offer.
        s.setRemoteSdp(call, sdp("offer"));
        s.createConnection(false);
        assertEquals("local 0", ev.next());
        // Without an sdp field this is swallowed as well.
        s.setRemoteSdp(call, new JSONObject("{type:offer}"));
        s.setRemoteSdp(call, sdp("offer"));
        assertTrue(next("signal ").startsWith("signal answer v=0"));
        // An unknown type is handled as an offer, so a second answer follows.
        s.setRemoteSdp(call, sdp("bogus"));
        assertTrue(next("signal ").startsWith("signal answer v=0"));
        s.release();
    }

    @Test
    public void muteRebuildAndRelease() throws Exception {
        MilatroCall call = call(client, "c3", false, 0);
        WebRtcSession s = session(call);
        s.createConnection(true);
        // An audio-only call offers no video section.
        assertFalse(next("signal offer").contains("m=video"));
        s.setMuted(true);
        Connected.waitFor(() -> !s.audioTrack.enabled());
        // call.mute is set so the rebuilt audio track stays disabled.
        call.mute = true;
        s.rebuildMedia(true, true);
        assertTrue(call.isVideoCall() && !s.audioTrack.enabled());
        // The rebuild turns the call into a video call with one local video track and signals a
        // new offer with a video section.
        assertEquals("local 1", next("local 1"));
        assertEquals("800x480", frameSize(s.videoTrack));
        assertTrue(next("signal offer").contains("m=video"));
        // The new capturer serves snapshots; a second rebuild stops the capturer that it replaces.
        s.snapshotCallback = new CallbackListener<Bitmap>() {
            public void onSuccess(Bitmap b) {
                ev.add("snapshot " + b.getWidth() + "x" + b.getHeight());
            }
        };
        assertEquals("snapshot 800x480", next("snapshot"));
        long captureThreads = captureThreads();
        s.rebuildMedia(true, true);
        // The count is unchanged, so the capturer that was replaced has stopped its thread.
        assertEquals(captureThreads, captureThreads());
        s.rebuildMedia(true, false);
        // After this rebuild the call still shares the session's local stream.
        assertSame(s.localStream, call.localStream);
        s.release();
        // Release clears the session's connection and surface helper, and the static capturer,
        // sources, factory and EGL fields.
        assertTrue(s.peerConnection == null && WebRtcSession.videoCapturer == null && WebRtcSession.videoSource == null
                && s.surfaceHelper == null
                && WebRtcSession.audioSource == null && WebRtcSession.peerConnectionFactory == null
                && WebRtcSession.eglBase == null && WebRtcSession.eglContext == null);
        // A second release must not fail on the fields already cleared.
        s.release();
    }

    @Test
    public void snapshotTakesNextFrameOnce() throws Exception {
        WebRtcSession s = session(call(client, "c4", true, 2));
        s.createConnection(true);
        AtomicInteger frames = new AtomicInteger();
        s.videoTrack.addSink(f -> frames.incrementAndGet());
        s.snapshotCallback = new CallbackListener<Bitmap>() {
            public void onSuccess(Bitmap b) {
                ev.add("snapshot " + b.getWidth() + "x" + b.getHeight());
            }
        };
        // Quality 2 captures at 1920x1080.
        assertEquals("snapshot 1920x1080", next("snapshot"));
        int n = frames.get();
        // Several more frames pass without another snapshot line, so the callback fires once.
        Connected.waitFor(() -> frames.get() > n + 2);
        assertFalse(ev.lines.toString().contains("snapshot"));
        s.release();
    }

    @Test
    public void callEndedFromServer() throws Exception {
        Connected c = Connected.open();
        MilatroCall phone = call(c.client, "p1", false, 0);
        phone.appToPhoneCall = true;
        // A session is attached to the phone call, which the end of the call later drops.
        new WebRtcSession(phone, new LinkedList<>(), null);
        call(c.client, "a1", false, 0);
        // zz matches no call and raises no event; p1 and a1 then end in that order.
        for (String id : new String[]{"zz", "p1", "a1"}) c.server.send("CALL_ENDED", new JSONObject().put("callId", id));
        // An app-to-phone call ends with reason Bye and, as checked below, end cause 487.
        assertEquals("ENDED Bye", ev.next());
        // The app call ends with an empty reason.
        assertEquals("ENDED ", ev.next());
        Connected.waitFor(() -> c.client.calls.isEmpty());
        assertTrue(phone.signalingState == MilatroCall.SignalingState.ENDED && phone.endCause == 487 && phone.webRtcSession == null);
        c.close();
    }
}
