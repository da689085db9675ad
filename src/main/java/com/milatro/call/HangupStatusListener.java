/*
 * Relays the result of a hangup request: the task's listener hears success or error, and only on
 * success is the call listener told of a normal end before the call is released.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class HangupStatusListener extends StatusListener {
    public final HangupTask outer;

    public HangupStatusListener(HangupTask outer) {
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

        // Release comes after both listeners are notified; on error the call is not released.
        this.outer.call.release();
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
