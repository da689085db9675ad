/*
 * Robolectric tests of the client's CONNECT handshake against a stubbed chat server. They cover
 * what a successful reply sets up and sends, which malformed replies are ignored, how refusal
 * codes are reported, and how replies reach status listeners by request id. connecting starts a
 * fresh client that has sent CONNECT and logs its connection events. Each test then plays the
 * server's side. Some state lives in static fields or shared instances, such as the server
 * address, ice servers and local settings, so tests set it explicitly before asserting.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.milatro.video.MilatroVideo;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.handlers.QueueTimeoutCallback;
import app.store.ConversationStore;
import app.upload.RequestCounter;
import stubs.ChatServerStub;
import stubs.FileServerStub;
import support.Connected;
import support.Events;
import util.LocalSettings;
import util.ServerConfig;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    Connected c;
    final Events events = new Events();

    @After
    public void close() throws Exception {
        c.close();
    }

    /** A client that has sent CONNECT and waits for the reply. */
    Connected connecting() throws Exception {
        c = new Connected();
        c.client.connectionListener = events;
        c.client.connect("token");
        // The token given to connect is the one CONNECT carries.
        assertEquals("token", c.server.take("CONNECT").getString("token"));
        return c;
    }

    @Test
    public void connectStoresUserReleasesQueuedRequestsRetriesPushAndReconnects() throws Exception {
        LocalSettings settings = LocalSettings.getInstance(RuntimeEnvironment.getApplication());
        String key = "push_register_" + RuntimeEnvironment.getApplication().getPackageName();
        // Pending push work stored before connecting: a registration still at status new and one
        // queued unregister, both expected to be resent once connected.
        settings.set(key, "{status:'new',token:'T1'}");
        settings.set("push_unregister", "[{token:'T2',user_id:'u0',project_id:3}]");
        JSONArray stats = new JSONArray();
        // 150 stats for one call key, which are posted to statsUrl in batches after connecting.
        for (int i = 0; i < 150; i++) stats.put(new JSONObject().put("i", i));
        settings.set("stats", new JSONArray().put(new JSONObject().put("call1", stats)).toString());
        FileServerStub files = new FileServerStub();
        connecting().client.statsUrl = files.url + "/v1/stats";
        // Made before the CONNECT reply; the CONVERSATION_GET is expected only after the client is
        // connected.
        c.client.getConversationFromServer("c1", new QueueTimeoutCallback(c.client));
        c.server.send("CONNECT", new JSONObject("{r:0,userId:'u1',displayName:'Ann',connectionId:1,projectId:7,chatAgent:true,"
                + "ice_servers:[{urls:'turn:t',username:'a',credential:'b'}]}"));
        // false on this first connection; the reconnect below reports true.
        assertEquals("connected false", events.next());
        assertEquals("c1", c.server.take("CONVERSATION_GET").getString("convId"));
        JSONObject register = c.server.take("PUSH_REGISTER");
        assertEquals("T1", register.getString("token"));
        JSONObject unregister = c.server.take("PUSH_UNREGISTER");
        assertEquals("u0", unregister.getString("userId"));
        assertEquals(3, unregister.getInt("projectId"));
        c.server.take("CHAT_REQUESTS_GET").getInt("requestId");
        assertEquals("u1", c.client.getUserId());
        assertEquals(7, c.client.projectId);
        assertEquals("turn:t", MilatroVideo.iceServers.get(0).uri);
        // The displayName from the reply is stored as the user's name in the local store.
        assertEquals("Ann", ConversationStore.getInstance(c.client.context).getUser("u1").name);
        // 150 stored stats go out as 61, 60 and 29.
        for (int size : new int[]{61, 60, 29}) {
            JSONObject posted = files.stats.poll(5, TimeUnit.SECONDS);
            assertEquals("call1", posted.getString("key"));
            assertEquals(size, posted.getJSONArray("stats").length());
        }
        files.close();

        // Successful replies let PushTokenSender's listeners mark the registration done and empty
        // the unregister list.
        c.server.send("PUSH_REGISTER", new JSONObject().put("r", 0).put("requestId", register.getInt("requestId")));
        c.server.send("PUSH_UNREGISTER", new JSONObject().put("r", 0).put("requestId", unregister.getInt("requestId")));
        Connected.waitFor(() -> settings.get(key).contains("registered") && "[]".equals(settings.get("push_unregister")));

        // Dropping the connection makes the client reconnect with the same token.
        c.server.disconnect();
        assertEquals("token", c.server.take("CONNECT").getString("token"));
        c.server.send("CONNECT", new JSONObject("{r:0,userId:'u1',connectionId:2}"));
        assertEquals("connected true", events.next());
    }

    @Test
    public void badRepliesReportNothing() throws Exception {
        connecting();
        MilatroVideo.iceServers = null;
        // A CONNECT without r is ignored. The next CONNECT is also rejected, because its ice
        // server lacks username and credential, so no user id or ice servers are set.
        c.server.send("CONNECT", new JSONObject("{userId:'u1',connectionId:1}"));
        c.server.send("CONNECT", new JSONObject("{r:0,userId:'u1',connectionId:1,ice_servers:[{urls:'turn:t'}]}"));
        // A custom message with a null message raises no event, so the first event is the valid
        // one below.
        c.server.send("CUSTOM_MESSAGE", new JSONObject("{fromUser:'bob',message:null}"));
        c.server.send("CUSTOM_MESSAGE", new JSONObject("{fromUser:'bob',message:{text:'hi'}}"));
        assertEquals("custom bob {\"text\":\"hi\"}", events.next());
        assertNull(MilatroVideo.iceServers);
        assertNull(c.client.getUserId());
    }

    @Test
    public void refusedConnectReportsTheCodeAndCode15MovesToTheNamedServer() throws Exception {
        connecting().server.send("CONNECT", new JSONObject("{r:6}"));
        // Code 6 reports the error, then asks for a new token, and disables automatic
        // reconnection.
        assertEquals("error 6 Access token is expired or invalid.", events.next());
        assertEquals("new token", events.next());
        assertFalse(c.client.connection.reconnectHandler.enabled);
        c.close();
        connecting().server.send("CONNECT", new JSONObject("{r:9}"));
        assertEquals("error 9 Authentication failed.", events.next());
        c.close();

        ChatServerStub other = new ChatServerStub();
        // Code 15 names another server. The client stores its address and sends CONNECT there, and
        // later requests go to that server as well.
        connecting().server.send("CONNECT", new JSONObject().put("r", 15).put("change_to_server", "tcp://127.0.0.1:" + other.port));
        assertEquals("token", other.take("CONNECT").getString("token"));
        assertEquals(other.port, ServerConfig.address.getPort());
        other.send("CONNECT", new JSONObject("{r:0,userId:'u1',connectionId:1}"));
        assertEquals("connected false", events.next());
        c.client.getConversationFromServer("c2", new QueueTimeoutCallback(c.client));
        assertEquals("c2", other.take("CONVERSATION_GET").getString("convId"));
        other.close();
    }

    @Test
    public void repliesReachTheStatusListenerOfTheirRequestId() throws Exception {
        c = Connected.open();
        // Each row holds the reply type, the reply body and the expected event. Without a message
        // field, a fixed per-type text is used, and for CALL_HANGUP that text is empty.
        String[][] replies = {
                {"BLOCK", "{r:0}", "ok"},
                {"BLOCK", "{r:4,message:'no'}", "error 4 Fail to block"},
                {"MESSAGE_SEND", "{r:0}", "ok"},
                {"MESSAGE_SEND", "{r:2}", "error 2 Failed to send message"},
                {"MESSAGE_SEND", "{r:2,message:'too big'}", "error 2 too big"},
                {"CUSTOM_MESSAGE_SEND", "{r:3}", "error 3 Failed to send a custom message."},
                {"CALL_END", "{r:0}", "ok"},
                {"PUSH_REGISTER", "{r:5,message:'denied'}", "error 5 denied"},
                {"CALL_HANGUP", "{r:1}", "error 1 "},
        };
        for (int i = 0; i < replies.length; i++) {
            RequestCounter.statusListeners.put(1000 + i, events.status("s" + i));
            c.server.send(replies[i][0], new JSONObject(replies[i][1]).put("requestId", 1000 + i));
            assertEquals("s" + i + " " + replies[i][2], events.next());
        }
        // A custom-message or status result removes its listener.
        c.server.send("CUSTOM_MESSAGE_SEND", new JSONObject("{r:0,requestId:1005}"));
        c.server.send("CALL_HANGUP", new JSONObject("{r:1,requestId:1006}"));
        // Only this reply raises an event. Listener 1002 survived its earlier MESSAGE_SEND
        // success, while 1005 and 1006, the custom-message and CALL_END listeners, were removed
        // after use.
        c.server.send("MESSAGE_SEND", new JSONObject("{r:0,requestId:1002}"));
        assertEquals("s2 ok", events.next());
    }
}
