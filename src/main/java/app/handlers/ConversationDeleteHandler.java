package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

import app.request.Request;
import app.store.ConversationStore;
import app.upload.RequestCounter;

/**
 * Applies a confirmed conversation deletion to the local store, then reports it.
 */
public final class ConversationDeleteHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient client, final Request request) {
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                request.validate();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    StatusListener statusListener = RequestCounter.statusListeners.get(requestId);
                    if (r == 0) {
                        // "convId" is read only on success; a failure uses r alone.
                        String convId = request.getString("convId");
                        ConversationStore cs = ConversationStore.getInstance(client.context);
                        // Read before the removal so the DELETE event can carry whatever
                        // getConversation returned.
                        Conversation conversation = cs.getConversation(convId, client.getUserId());
                        cs.removeConversation(convId, client.getUserId());
                        // Messages are deleted only for the current user, but participants are
                        // deleted for the conversation regardless of user.
                        cs.writableDb.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{convId, client.getUserId()});
                        cs.writableDb.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});
                        ChangeEventListener changeEventListener = client.changeEventListener;
                        if (changeEventListener != null) {
                            // The change event fires before the status listener's onSuccess.
                            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conversation));
                        }
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    } else {
                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(r, "Failed to delete the conversation"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
