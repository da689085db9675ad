package app.handlers;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONArray;
import org.json.JSONException;

import app.request.Request;
import app.store.ConversationStore;
import app.upload.RequestCounter;

/**
 * Applies a confirmed deletion of messages: deletes each one locally, emits one DELETE change per
 * message found, and refreshes the conversation preview when the newest message was among them.
 */
public final class MessageDeleteHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient client, final Request request) {
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                request.validate();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    StatusListener statusListener = RequestCounter.statusListeners.remove(requestId);
                    if (r == 0) {
                        ConversationStore cs = ConversationStore.getInstance(client.context);
                        String convId = request.getString("convId");
                        ChangeEventListener changeEventListener = client.changeEventListener;
                        JSONArray messageIds = (JSONArray) request.getObject("messageIds");
                        // The ids are also gathered into array for the batch soft delete and clear
                        // below.
                        String[] array = new String[messageIds.length()];
                        for (int i = 0; i < messageIds.length(); i++) {
                            array[i] = messageIds.getString(i);
                            Message message = ConversationStore.getInstance(client.context).deleteMessage(convId, messageIds.getString(i), client.getUserId(), false);
                            // A message not found locally produces no DELETE event.
                            if (message != null) {
                                MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, message);
                                if (changeEventListener != null) {
                                    changeEventListener.onChangeEvent(change);
                                }
                            }
                        }
                        long maxServerCreatedAt = cs.softDeleteMessages(convId, client.getUserId(), array);
                        // This query runs after the soft delete and before clearMessages; moving
                        // it changes which rows it can see.
                        Cursor cursor = cs.readableDb.rawQuery("SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1", new String[]{convId, client.getUserId()});
                        // Stays 0 when no message row is left.
                        long preceding = 0L;
                        if (cursor != null && cursor.moveToFirst()) {
                            preceding = cursor.getLong(0);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        cs.clearMessages(convId, client.getUserId(), array);
                        // When the returned value equals the newest server_created_at read above,
                        // the preview type and text are rebuilt from getLastMessage. For example
                        // 500 and 500 trigger the refresh, 500 and 700 leave the preview
                        // unchanged.
                        if (maxServerCreatedAt == preceding) {
                            Message lastMessage = cs.getLastMessage(convId, client.getUserId());
                            Conversation conversation = cs.getConversation(convId, client.getUserId());
                            if (conversation != null) {
                                if (lastMessage != null) {
                                    conversation.lastMessageType = lastMessage.getType();
                                    conversation.lastMessageText = lastMessage.getText();
                                } else {
                                    // With no message left, the preview becomes a NOTIFICATION
                                    // with empty text.
                                    conversation.lastMessageType = Message.Type.NOTIFICATION;
                                    conversation.lastMessageText = "";
                                }
                                cs.updateConversation(conversation);
                                if (changeEventListener != null) {
                                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                                    changeEventListener.onChangeEvent(change);
                                }
                            }
                        }
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    } else {
                        // On failure a missing "message" gives "".
                        String message = request.optString("message", "");
                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
