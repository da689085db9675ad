/*
 * Relays the result of an end-call request: the task's listener hears success or error, and only
 * on success is the call listener told of a normal end before the call is dropped from the
 * client's map.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class EndCallStatusListener extends StatusListener {
    public final EndCallTask outer;

    public EndCallStatusListener(EndCallTask outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onSuccess() {
        StatusListener listener = this.outer.listener;
        if(listener != null) {
            listener.onSuccess();
        }

        MilatroCall2 call = this.outer.call;
        MilatroCall2.MilatroCallListener callListener = call.callListener;
        if(callListener != null) {
            callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
        }

        // Removal by callId comes after both listeners are notified; on error the call stays in
        // the map.
        call.client.call2Map.remove(call.callId);
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        StatusListener listener = this.outer.listener;
        if(listener != null) {
            listener.onError(error);
        }

    }
}
