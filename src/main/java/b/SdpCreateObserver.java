package b;

import com.milatro.call.MilatroCall;
import com.milatro.call.WebRtcSession;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Observes the creation of a local offer or answer. The created description is set locally, and
 * once set it is handed to the session listener's onSignal on the client's executor. Failures are
 * printed and the call goes on without the description.
 */
public final class SdpCreateObserver implements SdpObserver {
    public boolean isLocal;
    public MilatroCall call;
    public int serial;
    public SessionDescription sdp;

    public SdpCreateObserver(boolean isLocal, MilatroCall call, int serial) {
        this.isLocal = isLocal;
        this.call = call;
        this.serial = serial;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        WebRtcSession session = call.webRtcSession;
        PeerConnection peerConnection = session == null ? null : session.peerConnection;
        // A session released in the meantime has no connection to set it on.
        if (peerConnection == null) return;
        this.sdp = sdp;
        session.sessionDescription = sdp;
        peerConnection.setLocalDescription(this, sdp);
    }

    @Override
    public void onSetSuccess() {
        final CallSignal signal = new CallSignal(sdp.type.canonicalForm(), sdp.description, serial);
        call.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                WebRtcSession session = call.webRtcSession;
                if (session != null && session.listener != null) {
                    session.listener.onSignal(signal);
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String error) {
        System.err.println("create " + (isLocal ? "local" : "remote") + " description failed: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        System.err.println("set " + (isLocal ? "local" : "remote") + " description failed: " + error);
    }
}
