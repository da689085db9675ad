package b;

/**
 * A local description handed to the session listener, to be sent to the other side. type is
 * "offer", "pranswer" or "answer", as WebRtcSession.setRemoteSdp reads it.
 */
public final class CallSignal {
    public String type;
    public String sdp;
    public int serial;

    public CallSignal(String type, String sdp, int serial) {
        this.type = type;
        this.sdp = sdp;
        this.serial = serial;
    }
}
