/*
 * Robolectric tests for the second call class: hanging up and ending a call through server
 * replies, and answering capture requests that arrive as custom messages. The call helper builds a
 * call with a local video track. Its listener logs the state, the reason, whether the client's
 * call map still holds the call, and whether the track still has a media stream. reply takes the
 * client's request, checks its callId and answers with the same requestId.
 */
package com.milatro.call;

import static org.junit.Assert.*;

import android.util.Base64;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.WebRtcManager;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import support.Connected;
import support.Events;

@RunWith(RobolectricTestRunner.class)
public class Call2Test {
    Connected c;
    Events ev = new Events();

    @Before
    public void open() throws Exception {
        c = Connected.open();
    }

    @After
    public void close() throws Exception {
        c.close();
    }

    MilatroCall2 call(String id) {
        MilatroCall2 call = new MilatroCall2(c.client, id);
        call.localVideoTrack = new MilatroVideoTrack();
        call.localVideoTrack.client = c.client;
        call.localVideoTrack.localId = "l";
        call.callListener = (cl, s, reason, code, sip) -> ev.add(s + " " + reason + " "
                + c.client.call2Map.containsKey(cl.callId) + " " + (cl.localVideoTrack.mediaStream != null));
        return call;
    }

    void reply(String type, String callId, String rest) throws Exception {
        JSONObject b = c.server.take(type);
        assertEquals(callId, b.get("callId"));
        c.server.send(type, new JSONObject("{requestId:" + b.get("requestId") + "," + rest + "}"));
    }

    @Test
    public void hangupAndEndCall() throws Exception {
        // Initialises the WebRTC factory so that a local media stream can be created below.
        WebRtcManager.getInstance(RuntimeEnvironment.getApplication());
        final MilatroCall2 call = call("c1");
        call.localVideoTrack.mediaStream = WebRtcManager.peerConnectionFactory.createLocalMediaStream("m");
        call.hangup(ev.status("hangup"));
        reply("CALL_HANGUP", "c1", "r:3,message:'busy'");
        // A failed hangup only reports the error; no ENDED event follows and the call can be hung
        // up again.
        assertEquals("hangup error 3 busy", ev.next());
        call.hangup(ev.status("hangup"));
        reply("CALL_HANGUP", "c1", "r:0");
        assertEquals("hangup ok", ev.next());
        // The listener fires while the call is still mapped and the stream still set; waitFor then
        // sees both cleared.
        assertEquals("ENDED Normal true true", ev.next());
        Connected.waitFor(() -> call.localVideoTrack.mediaStream == null && c.client.call2Map.isEmpty());

        MilatroCall2 call2 = call("c2");
        call2.endCall(ev.status("end"));
        reply("CALL_END", "c2", "r:4,message:'no'");
        assertEquals("end error 4 no", ev.next());
        call2.endCall(ev.status("end"));
        reply("CALL_END", "c2", "r:0");
        assertEquals("end ok", ev.next());
        // call2 never had a media stream, so the last field is false.
        assertEquals("ENDED Normal true false", ev.next());
        Connected.waitFor(() -> c.client.call2Map.isEmpty());
    }

    @Test
    public void captureRequest() throws Exception {
        c.client.connectionListener = ev;
        call("c5");
        // c5 has a local video track and c6 does not; c9 matches no call.
        new MilatroCall2(c.client, "c6");
        for (String id : new String[]{"c9", "c6", "c5"}) {
            c.server.send("CUSTOM_MESSAGE", new JSONObject("{fromUser:'u2',message:{type:'capture-request',call_id:'"
                    + id + "',requestId:'r" + id + "'}}"));
        }
        c.server.send("CUSTOM_MESSAGE", new JSONObject("{fromUser:'u2',message:{type:'hi'}}"));
        // Capture requests raise no event, so only the plain custom message reaches the listener.
        assertEquals("custom u2 {\"type\":\"hi\"}", ev.next());
        JSONObject b = c.server.take("CUSTOM_MESSAGE_SEND");
        JSONObject m = b.getJSONObject("message");
        // Only c5 gets a capture-response, sent back to the requesting user with its call id and
        // requestId.
        assertEquals("u2 capture-response c5 rc5", b.get("toUser") + " " + m.get("type") + " " + m.get("call_id") + " " + m.get("requestId"));
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(Base64.decode(m.getString("image"), 0)));
        assertEquals("800x480", img.getWidth() + "x" + img.getHeight());
        // The decoded image is 800x480, and the blue channel of the sampled pixel is above 200.
        assertTrue((img.getRGB(0, 240) & 0xff) > 200);
        // Waits for the snapshot thread to end, so it does not outlive the test.
        Connected.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SnapshotThread")));
    }
}
