package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

import app.request.Request;

/**
 * Marks a call ENDED when the server says it ended, notifies its listener, then calls end(true). An
 * unknown call id does nothing.
 */
public final class CallEndedHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient client, final Request request) {
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                request.validate();
                try {
                    String callId = request.getString("callId");
                    MilatroCall milatroCall = client.calls.get(callId);
                    if (milatroCall != null) {
                        // Both fields are set before the listener fires, so the listener already
                        // sees the call as ENDED.
                        milatroCall.signalingState = MilatroCall.SignalingState.ENDED;
                        milatroCall.endCause = 487;
                        MilatroCall.MilatroCallListener callListener = milatroCall.callListener;
                        if (callListener != null) {
                            // App-to-phone calls pass "Bye" as the last argument; every other call
                            // passes an empty string.
                            if (milatroCall.isAppToPhoneCall()) {
                                callListener.onSignalingStateChange(milatroCall, MilatroCall.SignalingState.ENDED, "Ended", -1, "Bye");
                            } else {
                                callListener.onSignalingStateChange(milatroCall, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                            }
                        }
                        // Runs whether or not a listener is set.
                        milatroCall.end(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
