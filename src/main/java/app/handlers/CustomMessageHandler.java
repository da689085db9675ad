package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.Request;
import app.snapshot.SnapshotCallback;

/**
 * Delivers a custom message from another user to the connection listener. A "capture-request" is
 * consumed here and never reaches that listener.
 */
public final class CustomMessageHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient client, final Request request) {
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                request.validate();
                try {
                    String fromUser = request.getString("fromUser");

                    // a capture-request is handled here instead of being passed to the listener
                    JSONObject message = (JSONObject) request.getObject("message");
                    // A null "message" reaches neither the capture path nor the listener.
                    if (message != null) {
                        String messageType = message.optString("type");
                        if (messageType != null && messageType.equals("capture-request")) {
                            String callId = message.optString("call_id");
                            String requestId = message.optString("requestId");

                            if (callId != null) {
                                MilatroCall2 call = client.call2Map.get(callId);
                                if (call != null) {
                                    MilatroVideoTrack localVideoTrack = call.localVideoTrack;
                                    if (localVideoTrack != null) {
                                        // The snapshot callback is given the call, the request id
                                        // and the requesting user.
                                        localVideoTrack.snapshotLocal(new SnapshotCallback(call, requestId, fromUser));
                                    }
                                }
                            }
                            // Returns even when the call or its local track is missing, so such a
                            // capture request is dropped with no further action.
                            return;
                        }

                        MilatroConnectionListener connectionListener = client.connectionListener;
                        if (connectionListener != null) {
                            connectionListener.onCustomMessage(fromUser, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
