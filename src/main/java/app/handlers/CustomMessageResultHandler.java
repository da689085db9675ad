package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.request.Request;
import app.upload.RequestCounter;

/**
 * Completes a pending custom-message send: r == 0 is success, any other r becomes the error code.
 */
public final class CustomMessageResultHandler extends SignalingHandler {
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
                    if (statusListener != null) {
                        if (r == 0) {
                            statusListener.onSuccess();
                        } else {
                            statusListener.onError(new MilatroError(r, "Failed to send a custom message."));
                        }
                        // The listener is removed after it is called, so a repeated result with
                        // the same requestId finds nothing and is ignored.
                        RequestCounter.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
