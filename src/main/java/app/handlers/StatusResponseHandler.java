package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.request.Request;
import app.upload.RequestCounter;

/**
 * Completes a pending request and removes its listener: r == 0 calls onSuccess, any other r
 * calls onError with r and the server's "message".
 */
public final class StatusResponseHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient client, final Request request) {
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                request.validate();
                try {
                    final int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    final StatusListener statusListener = RequestCounter.statusListeners.remove(requestId);
                    if (r == 0) {
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    } else if (statusListener != null) {
                        // "message" is read only on failure, and a missing one gives "".
                        String message = request.optString("message", "");
                        statusListener.onError(new MilatroError(r, message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
