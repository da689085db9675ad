/*
 * Holds everything one connection to the chat server needs. connect builds the socket, sender and
 * ping objects, and the app sets the listeners. Maps of calls, rooms, chat requests and pending
 * callbacks are shared with the handlers. The constructor registers one SignalingHandler for each
 * incoming RequestType, and each handler works on the client passed to it. Requests that expect a
 * reply go through newRequest, which takes a fresh id from RequestCounter and parks the listener
 * in callbackListeners until a CallbackReplyHandler removes it and reports the result.
 */
package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.video.MilatroRoom;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.SocketFactory;

import app.handlers.BlockResultHandler;
import app.handlers.CallEndedHandler;
import app.handlers.ChatRequestsGetHandler;
import app.handlers.ConnectHandler;
import app.handlers.ConversationDeleteHandler;
import app.handlers.ConversationFetchHandler;
import app.handlers.ConversationGetHandler;
import app.handlers.CustomMessageHandler;
import app.handlers.CustomMessageResultHandler;
import app.handlers.GetConversationHandler;
import app.handlers.LiveChatAnswerHandler;
import app.handlers.MessageDeleteHandler;
import app.handlers.PinMessageHandler;
import app.handlers.SendResultHandler;
import app.handlers.SignalingHandler;
import app.handlers.StatusResponseHandler;
import app.handlers.TrackAddedHandler;
import app.handlers.TrackRemovedHandler;
import app.request.Request;
import app.upload.RequestCounter;
import net.PingThread;
import net.ReconnectHandler;
import net.RequestSender;
import net.SocketConnection;
import protocol.RequestType;
import util.ServerConfig;

/**
 * The client's connection to the chat server and the state its handlers share.
 */
@SuppressWarnings("rawtypes")
public final class MilatroClient {
    public Context context;
    /**
     * A single thread, so tasks that handlers submit, such as CallbackReplyHandler's reply
     * processing, run one at a time in submission order.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public SocketConnection connection;
    public RequestSender requestSender;
    public PingThread pingThread;
    /** The access token. */
    public String token;
    public MilatroConnectionListener connectionListener;
    public ChangeEventListener changeEventListener;
    public LiveChatEventListener liveChatEventListener;
    /** Authenticated on the current connection. */
    public volatile boolean authenticated;
    public boolean i;
    /** Connected once already, so the next success is a reconnect. */
    public boolean connectedBefore;
    /** Where call stats are posted. */
    public String statsUrl;
    public String userId;
    public int projectId;
    public int q;
    public int r;
    /**
     * These maps are concurrent because, for example, newRequest adds to callbackListeners on the
     * caller's thread while reply handling removes from it on the executor.
     */
    public final Map<String, MilatroCall> calls = new ConcurrentHashMap<>();
    public final Map<String, MilatroCall2> call2Map = new ConcurrentHashMap<>();
    public final Map<Integer, CallbackListener> callbackListeners = new ConcurrentHashMap<>();
    public final Map<String, MilatroRoom> rooms = new ConcurrentHashMap<>();
    public final Map<String, ChatRequest> chatRequests = new ConcurrentHashMap<>();
    public final Map<String, LinkedBlockingQueue> signalingQueues = new ConcurrentHashMap<>();
    /** One handler instance for each incoming type. */
    public final Map<RequestType, SignalingHandler> handlers = new EnumMap<>(RequestType.class);

    public MilatroClient(Context context) {
        this.context = context;
        handlers.put(RequestType.CONNECT, new ConnectHandler());
        handlers.put(RequestType.BLOCK, new BlockResultHandler());
        handlers.put(RequestType.CALL_ENDED, new CallEndedHandler());
        handlers.put(RequestType.CONVERSATION_DELETE, new ConversationDeleteHandler());
        handlers.put(RequestType.CONVERSATION_FETCH, new ConversationFetchHandler());
        handlers.put(RequestType.CONVERSATION_GET, new ConversationGetHandler());
        handlers.put(RequestType.CHAT_REQUESTS_GET, new ChatRequestsGetHandler());
        handlers.put(RequestType.CUSTOM_MESSAGE, new CustomMessageHandler());
        handlers.put(RequestType.CUSTOM_MESSAGE_SEND, new CustomMessageResultHandler());
        // LIVE_CHAT_QUEUE_TIMEOUT goes to GetConversationHandler, and CUSTOM_MESSAGE_SEND goes to
        // the result handler rather than to CustomMessageHandler.
        handlers.put(RequestType.LIVE_CHAT_QUEUE_TIMEOUT, new GetConversationHandler());
        handlers.put(RequestType.LIVE_CHAT_ANSWER, new LiveChatAnswerHandler());
        handlers.put(RequestType.MESSAGE_DELETE, new MessageDeleteHandler());
        handlers.put(RequestType.PIN_MESSAGE, new PinMessageHandler());
        handlers.put(RequestType.MESSAGE_SEND, new SendResultHandler());
        // One shared instance answers four reply types.
        StatusResponseHandler statusResponseHandler = new StatusResponseHandler();
        handlers.put(RequestType.CALL_HANGUP, statusResponseHandler);
        handlers.put(RequestType.CALL_END, statusResponseHandler);
        handlers.put(RequestType.PUSH_REGISTER, statusResponseHandler);
        handlers.put(RequestType.PUSH_UNREGISTER, statusResponseHandler);
        handlers.put(RequestType.VIDEO_ROOM_TRACK_ADDED, new TrackAddedHandler());
        handlers.put(RequestType.VIDEO_ROOM_TRACK_REMOVED, new TrackRemovedHandler());
    }

    /**
     * Connects to ServerConfig.address and authenticates with the token.
     */
    public void connect(String token) {
        // Each call builds a new connection, sender and ping thread and replaces the previous ones
        // in these fields.
        this.token = token;
        i = true;
        // ServerConfig.address must be set before this call; it supplies the host, the port and
        // the accepted SSL address.
        connection = new SocketConnection(new ReconnectHandler(this), ServerConfig.address.getIp(), ServerConfig.address.getPort(),
                SocketFactory.getDefault(), ServerConfig.address.getSslAcceptedIP());
        requestSender = new RequestSender(this, connection);
        // The sender is started before the connection.
        requestSender.start();
        pingThread = new PingThread(connection);
        connection.start();
    }

    public String getUserId() {
        return userId;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return executor;
    }

    public void getConversationFromServer(String convId, CallbackListener<Conversation> listener) {
        // newRequest registers the listener before send, so a reply cannot arrive ahead of it.
        Request request = newRequest(RequestType.CONVERSATION_GET, listener);
        request.put("convId", convId);
        requestSender.send(request);
    }

    public void getChatRequests(CallbackListener listener) {
        // The reply reaches ChatRequestsGetHandler, which passes a List of ChatRequest to the
        // listener.
        requestSender.send(newRequest(RequestType.CHAT_REQUESTS_GET, listener));
    }

    /**
     * A request with a new requestId, its listener waiting in callbackListeners for the reply.
     */
    public Request newRequest(RequestType type, CallbackListener listener) {
        int requestId;
        // Uses the same lock and counter as SnapshotCallback, so ids from both are distinct; the
        // first id is 1.
        synchronized (RequestCounter.lock) {
            RequestCounter.count = requestId = RequestCounter.count + 1;
        }
        // The entry stays until a reply carrying this requestId removes it.
        callbackListeners.put(requestId, listener);
        Request request = new Request(type);
        // The reply echoes this value, and CallbackReplyHandler looks up the listener by it.
        request.put("requestId", requestId);
        return request;
    }
}
