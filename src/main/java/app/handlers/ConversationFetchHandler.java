package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

import app.request.Request;
import app.upload.RequestCounter;

/**
 * Unlike most handlers here, this one runs directly on the calling thread rather than through
 * client.executor.execute.
 */
public final class ConversationFetchHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient client, Request request) {
        request.validate();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            StatusListener statusListener = RequestCounter.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    // onSuccess is called before the fetch starts, so it never reflects the
                    // fetch's outcome.
                    statusListener.onSuccess();
                }
                // Only onSuccess is overridden, so an UPDATE event is emitted only when the fetch
                // succeeds and a change listener is set at that moment.
                client.getConversationFromServer(request.getString("convId"), new CallbackListener<Conversation>() {
                    @Override
                    public final void onSuccess(Conversation conversation) {
                        ChangeEventListener changeEventListener = client.changeEventListener;
                        if (changeEventListener != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                            changeEventListener.onChangeEvent(change);
                        }
                    }
                });
            } else {
                if (statusListener != null) {
                    statusListener.onError(new MilatroError(r, request.optString("message", "Error")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
