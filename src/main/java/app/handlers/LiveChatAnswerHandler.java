package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

import org.json.JSONException;

import app.request.Request;
import app.upload.RequestCounter;

/**
 * Handles the server's reply to accepting or rejecting a live-chat request. With no local listener
 * for requestId, the outcome is reported through onHandleOnAnotherDevice instead.
 */
public final class LiveChatAnswerHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient client, final Request request) {
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                request.validate();
                try {
                    final int requestId = request.getInt("requestId");
                    final int r = request.getInt("r");
                    // optBoolean makes a missing "answer" count as a rejection.
                    final boolean answer = request.optBoolean("answer");
                    final CallbackListener listener = client.callbackListeners.remove(requestId);
                    StatusListener statusListener = RequestCounter.statusListeners.remove(requestId);
                    if (r == 0) {
                        final String convId = request.getString("convId");
                        // Accepted: the waiting listener gets the conversation fetched from the
                        // server, not just its id. The return below means the status listener is
                        // never called on acceptance.
                        if (answer) {
                            if (listener != null) {
                                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                                    @Override
                                    public final void onSuccess(Conversation conversation) {
                                        listener.onSuccess(conversation);
                                    }
                                });
                            } else {
                                // Reported only when client.chatRequests holds a ChatRequest for this
                                // convId.
                                ChatRequest chatRequest = client.chatRequests.get(convId);
                                if (chatRequest != null) {
                                    LiveChatEventListener liveChatListener = client.liveChatEventListener;
                                    if (liveChatListener != null) {
                                        liveChatListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.ACCEPTED);
                                    }
                                }
                            }
                            return;
                        }
                        // Rejected: a status listener gets onSuccess; without one, the rejection
                        // is reported as REJECTED on another device.
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        } else {
                            ChatRequest chatRequest = client.chatRequests.get(convId);
                            if (chatRequest != null) {
                                LiveChatEventListener liveChatListener = client.liveChatEventListener;
                                if (liveChatListener != null) {
                                    liveChatListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.REJECTED);
                                }
                            }
                        }
                        return;
                    }
                    // On failure both listeners, when present, get an error with r and the
                    // server's "message", defaulting to an empty string.
                    if (listener != null) {
                        String message = request.optString("message", "");
                        listener.onError(new MilatroError(r, message));
                    }
                    if (statusListener != null) {
                        statusListener.onError(new MilatroError(r, request.optString("message", "")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
