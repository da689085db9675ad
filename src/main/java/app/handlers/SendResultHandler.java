package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.request.Request;
import app.upload.RequestCounter;

/**
 * Reports a message send result: r == 0 is success, otherwise onError with r and the server's
 * "message", or "Failed to send message" when that key is absent.
 */
public final class SendResultHandler extends SignalingHandler {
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
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    } else {
                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(r, request.optString("message", "Failed to send message")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
