/*
 * Robolectric tests that drive a connected client through a stubbed chat server and check the
 * resulting events and local database rows. Each test feeds server messages for conversation
 * delete, fetch, queue timeout, live-chat answers, message delete, pinning or photo upload. Each
 * test first calls open to finish the CONNECT handshake as u1. open installs listeners that log
 * change, timeout and another-device events into the shared Events queue. Tables are then seeded
 * through the sql helpers, and event lines are asserted in arrival order. Status and callback
 * listeners are put in the client's maps under fixed request ids before the matching reply is
 * sent, so the reply can reach them.
 */
package app.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Connected.waitFor;

import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Looper;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.store.ConversationStore;
import app.upload.ApiConfig;
import app.upload.RequestCounter;
import app.upload.UploadTask;
import support.Connected;
import stubs.FileServerStub;
import support.Events;

@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {
    /**
     * Set by open, which every test calls first; close uses it afterwards.
     */
    Connected c;
    final Events ev = new Events();

    /** Connected as u1; extra is added to the CONNECT reply. */
    void open(String extra) throws Exception {
        c = new Connected();
        c.client.changeEventListener = ch -> {
            Object o = ch.getObject();
            // Change events are logged as their type followed by the message text or the str
            // summary of the conversation. Any other object type would fail the cast.
            ev.add(ch.getType() + " " + (o instanceof Message ? ((Message) o).getText() : str((Conversation) o)));
        };
        c.client.liveChatEventListener = new LiveChatEventListener() {
            public void onTimeoutInQueue(Conversation conv) {
                ev.add("timeout " + str(conv));
            }

            public void onHandleOnAnotherDevice(ChatRequest req, ChatRequest.State state) {
                ev.add("another " + req.convId + " " + state);
            }
        };
        c.client.connect("token");
        c.server.take("CONNECT");
        // extra is spliced in just before the closing brace, so it must start with a comma:
        // ",chatAgent:true" gives {r:0,userId:'u1',connectionId:1,chatAgent:true}.
        send("CONNECT", "{r:0,userId:'u1',connectionId:1" + extra + "}");
        // Waiting here means no test sends server messages before the client has processed the
        // CONNECT reply.
        waitFor(() -> c.client.authenticated && c.client.connectedBefore);
    }

    @After
    public void close() throws Exception {
        c.close();
    }

    static String str(Conversation conv) {
        // Fields are joined by single spaces and a null prints as "null". So "DELETE c1 null PHOTO
        // p" means conversation c1, no pinned message, and a PHOTO preview with text p.
        return conv.id + " " + conv.pinnedMessageId + " " + conv.lastMessageType + " " + conv.lastMessageText;
    }

    void send(String type, String json) throws Exception {
        c.server.send(type, new JSONObject(json));
    }

    ConversationStore store() {
        return ConversationStore.getInstance(c.client.context);
    }

    void sql(String sql, Object... args) {
        store().writableDb.execSQL(sql, args);
    }

    long count(String sql, String... args) {
        // The argument is the rest of the query after FROM, such as "messages WHERE user_id =
        // 'u1'"; args bind its ? placeholders.
        return DatabaseUtils.longForQuery(store().readableDb, "SELECT COUNT(*) FROM " + sql, args);
    }

    void conv(String id, String user) {
        // Every seeded conversation starts with a PHOTO preview of text p, which later assertions
        // expect unless the preview changes.
        sql("INSERT INTO conversations (id, user_id, last_msg_type, last_msg_text) VALUES (?,?,'PHOTO','p')", id, user);
    }

    void msg(String id, String user, String type, String text, long at) {
        // All seeded messages belong to conversation c1; at is the server timestamp that
        // messageDelete uses to decide which message is newest.
        sql("INSERT INTO messages (id, conversation_id, user_id, type, text, server_created_at) VALUES (?,'c1',?,?,?,?)",
                id, user, type, text, at);
    }

    CallbackListener<Object> cb(final String name) {
        return new CallbackListener<Object>() {
            public void onSuccess(Object o) {
                ev.add(name + " " + str((Conversation) o));
            }

            public void onError(MilatroError e) {
                ev.add(name + " error " + e.getCode() + " " + e.getMessage());
            }
        };
    }

    /** Answers the next CONVERSATION_GET, which must ask for convId. */
    void answerGet(String convId) throws Exception {
        // Takes the client's request and answers with its requestId. The answer always carries
        // pinned message m9 and preview PHOTO hi, which is why later lines end in "m9 PHOTO hi".
        JSONObject get = c.server.take("CONVERSATION_GET");
        assertEquals(convId, get.getString("convId"));
        c.server.send("CONVERSATION_GET", new JSONObject("{r:0,conversation:{id:'" + convId
                + "',pinnedMsgId:'m9',lastMsgType:'PHOTO',lastMsgText:'hi'}}").put("requestId", get.get("requestId")));
    }

    @Test
    public void conversationDelete() throws Exception {
        open("");
        // c1 exists for both u1 and u2, so the delete has to be limited to the connected user's
        // rows.
        conv("c1", "u1");
        conv("c1", "u2");
        msg("m1", "u1", "PHOTO", "a", 1);
        msg("m1", "u2", "PHOTO", "a", 1);
        // This participant row belongs to u2, yet the test expects it to be gone afterwards.
        sql("INSERT INTO participants (conversation_id, user_id) VALUES ('c1','u2')");
        RequestCounter.statusListeners.put(9101, ev.status("del"));
        RequestCounter.statusListeners.put(9102, ev.status("del2"));
        send("CONVERSATION_DELETE", "{r:0,requestId:9101,convId:'c1'}");
        assertEquals("DELETE c1 null PHOTO p", ev.next());
        assertEquals("del ok", ev.next());
        assertEquals(0, count("conversations WHERE user_id = 'u1'"));
        assertEquals(0, count("messages WHERE user_id = 'u1'"));
        assertEquals(0, count("participants"));
        // Another user's rows stay.
        assertEquals(1, count("conversations WHERE user_id = 'u2'"));
        assertEquals(1, count("messages WHERE user_id = 'u2'"));
        // A failed reply without convId still reaches listener 9102, with a fixed text for code 3.
        send("CONVERSATION_DELETE", "{r:3,requestId:9102}");
        assertEquals("del2 error 3 Failed to delete the conversation", ev.next());
    }

    @Test
    public void conversationFetch() throws Exception {
        open("");
        RequestCounter.statusListeners.put(9201, ev.status("fetch"));
        RequestCounter.statusListeners.put(9202, ev.status("fetch2"));
        // A successful fetch reports ok at once and then makes the client send CONVERSATION_GET
        // for c2. The UPDATE event only follows the answer to that request.
        send("CONVERSATION_FETCH", "{r:0,requestId:9201,convId:'c2'}");
        assertEquals("fetch ok", ev.next());
        answerGet("c2");
        assertEquals("UPDATE c2 m9 PHOTO hi", ev.next());
        send("CONVERSATION_FETCH", "{r:4,requestId:9202}");
        // Without a message field the error text falls back to "Error".
        assertEquals("fetch2 error 4 Error", ev.next());
        // A failed CONVERSATION_GET reaches the waiting listener's onError.
        c.client.getConversationFromServer("c3", (CallbackListener) cb("get"));
        JSONObject get = c.server.take("CONVERSATION_GET");
        // The server's message, here gone, becomes the error text passed to onError.
        c.server.send("CONVERSATION_GET", new JSONObject("{r:5,message:'gone'}").put("requestId", get.get("requestId")));
        assertEquals("get error 5 gone", ev.next());
    }

    @Test
    public void queueTimeout() throws Exception {
        open("");
        // The timeout event is raised only after the client has fetched c7, so it carries the
        // fetched pin and preview.
        send("LIVE_CHAT_QUEUE_TIMEOUT", "{convId:'c7'}");
        answerGet("c7");
        assertEquals("timeout c7 m9 PHOTO hi", ev.next());
    }

    @Test
    public void liveChatAnswer() throws Exception {
        // As a chat agent, the client asks for pending chat requests after connecting; the reply
        // makes c5 a known request.
        open(",chatAgent:true");
        JSONObject get = c.server.take("CHAT_REQUESTS_GET");
        c.server.send("CHAT_REQUESTS_GET", new JSONObject("{r:0,chatRequests:[{convId:'c5'}]}").put("requestId", get.get("requestId")));
        waitFor(() -> c.client.chatRequests.containsKey("c5"));
        c.client.callbackListeners.put(9401, cb("accepted"));
        // With a callback stored under 9401, an accepted answer fetches c4 and passes the result
        // to onSuccess.
        send("LIVE_CHAT_ANSWER", "{r:0,requestId:9401,answer:true,convId:'c4'}");
        answerGet("c4");
        assertEquals("accepted c4 m9 PHOTO hi", ev.next());
        // No local listener: reported as handled on another device, for a known request only.
        send("LIVE_CHAT_ANSWER", "{r:0,requestId:9402,answer:true,convId:'c6'}");
        send("LIVE_CHAT_ANSWER", "{r:0,requestId:9402,answer:true,convId:'c5'}");
        assertEquals("another c5 ACCEPTED", ev.next());
        // Without an answer field the reported state is REJECTED.
        send("LIVE_CHAT_ANSWER", "{r:0,requestId:9403,convId:'c5'}");
        assertEquals("another c5 REJECTED", ev.next());
        RequestCounter.statusListeners.put(9404, ev.status("rejected"));
        // With a status listener stored under 9404, a rejected answer is reported to it as ok.
        send("LIVE_CHAT_ANSWER", "{r:0,requestId:9404,answer:false,convId:'c5'}");
        assertEquals("rejected ok", ev.next());
        c.client.callbackListeners.put(9405, cb("cb"));
        RequestCounter.statusListeners.put(9405, ev.status("st"));
        // On failure, the callback and the status listener under the same id both get the error,
        // callback first.
        send("LIVE_CHAT_ANSWER", "{r:6,requestId:9405,message:'busy'}");
        assertEquals("cb error 6 busy", ev.next());
        assertEquals("st error 6 busy", ev.next());
    }

    @Test
    public void messageDelete() throws Exception {
        open("");
        conv("c1", "u1");
        msg("m1", "u1", "PHOTO", "one", 100);
        msg("m2", "u1", "VIDEO", "two", 200);
        msg("m3", "u1", "PHOTO", "three", 300);
        // Listeners 9501 to 9504, one for each MESSAGE_DELETE below.
        for (int i = 9501; i < 9505; i++) RequestCounter.statusListeners.put(i, ev.status("md" + i));
        // The newest among them: the preview comes from the last message left; m0 is not stored.
        send("MESSAGE_DELETE", "{r:0,requestId:9501,convId:'c1',messageIds:['m3','m0']}");
        assertEquals("DELETE three", ev.next());
        // m3 was the newest message, so the preview moves to m2, the newest left, with type VIDEO
        // and text two.
        assertEquals("UPDATE c1 null VIDEO two", ev.next());
        assertEquals("md9501 ok", ev.next());
        // Not the newest: the preview stays.
        send("MESSAGE_DELETE", "{r:0,requestId:9502,convId:'c1',messageIds:['m1']}");
        assertEquals("DELETE one", ev.next());
        assertEquals("md9502 ok", ev.next());
        send("MESSAGE_DELETE", "{r:0,requestId:9503,convId:'c1',messageIds:['m2']}");
        assertEquals("DELETE two", ev.next());
        // With no message left, the preview becomes type NOTIFICATION with empty text.
        assertEquals("UPDATE c1 null NOTIFICATION ", ev.next());
        assertEquals("md9503 ok", ev.next());
        assertEquals(0, count("messages"));
        // substring(8) skips the 8 characters of "c1 null ", leaving the stored type and text.
        assertEquals("NOTIFICATION ", str(store().getConversation("c1", "u1")).substring(8));
        // A failure without "message" still reaches the listener.
        send("MESSAGE_DELETE", "{r:2,requestId:9504}");
        // The error text is empty, so the line ends in a space.
        assertEquals("md9504 error 2 ", ev.next());
    }

    @Test
    public void pinMessage() throws Exception {
        open("");
        conv("c1", "u1");
        // An unknown conversation, or a missing msgId, changes nothing.
        send("PIN_MESSAGE", "{msgId:'m2',convId:'zz',isPin:true}");
        send("PIN_MESSAGE", "{convId:'c1',isPin:true}");
        send("PIN_MESSAGE", "{msgId:'m2',convId:'c1',isPin:true}");
        assertEquals("UPDATE c1 m2 PHOTO p", ev.next());
        assertEquals("m2", store().getConversation("c1", "u1").pinnedMessageId);
        send("PIN_MESSAGE", "{msgId:'m2',convId:'c1',isPin:false}");
        // Unpinning stores an empty string rather than null, so str shows two spaces after c1.
        assertEquals("UPDATE c1  PHOTO p", ev.next());
        assertEquals("", store().getConversation("c1", "u1").pinnedMessageId);
    }

    /**
     * Writes a 5000-byte photo and a one-byte thumbnail into the cache directory and stores a
     * PHOTO row under the local id. It then runs an UploadTask that reports to status listener
     * listenerId. Every call overwrites the same two files.
     */
    Message upload(String localId, String text, int listenerId) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Files.write(new File(dir, "photo.jpg").toPath(), new byte[5000]);
        Files.write(new File(dir, "thumb.jpg").toPath(), "t".getBytes());
        Message m = new Message();
        m.setLocalId(localId);
        m.setConversationId("c1");
        m.setClientId("u1");
        m.setType(Message.Type.PHOTO);
        m.setText(text);
        m.setFilePath(dir + "/photo.jpg");
        m.setThumbnail(dir + "/thumb.jpg");
        sql("INSERT INTO messages (local_id, conversation_id, user_id, type) VALUES (?,'c1','u1','PHOTO')", localId);
        RequestCounter.statusListeners.put(listenerId, ev.status("up"));
        UploadTask task = new UploadTask(c.client, listenerId, m);
        task.execute(m);
        // Idling the main looper on each poll lets the task's progress and completion callbacks,
        // which run on the main thread, be delivered.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return task.getStatus() == AsyncTask.Status.FINISHED;
        });
        return m;
    }

    @Test
    public void uploadPhoto() throws Exception {
        open("");
        FileServerStub files = new FileServerStub();
        // Points uploads at the stub, so the file URLs sent in MESSAGE_SEND start with its url.
        ApiConfig.getInstance().baseUrl = files.url;
        Message m = upload("l1", "pic", 9701);
        JSONObject sent = c.server.take("MESSAGE_SEND");
        assertEquals(9701, sent.getInt("requestId"));
        assertEquals(files.url + "/files/photo.jpg", sent.getString("fileUrl"));
        assertEquals(files.url + "/files/thumb.jpg", sent.getString("thumbnailUrl"));
        // The stub received all 5000 bytes written by upload.
        assertEquals(5000, files.files.get("photo.jpg").length);
        // The stored row for l1 now holds the uploaded file URL and thumbnail that the Message
        // object carries.
        assertEquals(1, count("messages WHERE local_id = 'l1' AND file_url = ? AND thumbnail = ?", m.getFileUrl(), m.getThumbnail()));
        send("MESSAGE_SEND", "{r:0,requestId:9701}");
        String line, last = null;
        while ((line = ev.next()).startsWith("up progress")) last = line;
        assertEquals("up progress 100", last);
        // Then the reply to MESSAGE_SEND reaches the same listener.
        assertEquals("up ok", line);
        // refuse makes the stub reject uploads with code 7. The listener sees error 7, and the
        // local message and its row are deleted.
        files.refuse = 7;
        upload("l2", "pic2", 9702);
        while ((line = ev.next()).startsWith("up progress"));
        assertEquals("up error 7 Upload refused", line);
        assertEquals("DELETE pic2", ev.next());
        assertEquals(0, count("messages WHERE local_id = 'l2'"));
        // With the stub closed, the third upload fails on the network and is reported with code 1.
        files.close();
        // A network failure reaches the listener too, before the message is deleted.
        upload("l3", "pic3", 9703);
        while ((line = ev.next()).startsWith("up progress"));
        assertTrue(line, line.startsWith("up error 1 "));
        assertEquals("DELETE pic3", ev.next());
    }
}
