package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.request.Request;
import app.upload.RequestCounter;

/**
 * Reports a block result on the calling thread. Any non-zero r becomes an error with the fixed
 * text "Fail to block", and any server message is ignored.
 */
public final class BlockResultHandler extends SignalingHandler {
    @Override
    public final void handle(MilatroClient client, Request request) {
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
                    statusListener.onError(new MilatroError(r, "Fail to block"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
