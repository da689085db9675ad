package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

import app.request.Request;

/**
 * Answers a request whose CallbackListener waits in client.callbackListeners under its requestId:
 * r 0 hands it the object built from the reply, any other r an error with the server's "message".
 * A reply that no listener waits for is ignored.
 */
@SuppressWarnings("unchecked")
public abstract class CallbackReplyHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient client, final Request request) {
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                request.validate();
                try {
                    int r = request.getInt("r");
                    CallbackListener listener = client.callbackListeners.remove(request.getInt("requestId"));
                    if (listener == null) {
                        return;
                    }
                    if (r == 0) {
                        listener.onSuccess(result(client, request));
                    } else {
                        listener.onError(new MilatroError(r, request.optString("message", "")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public abstract Object result(MilatroClient client, Request request) throws JSONException;
}
