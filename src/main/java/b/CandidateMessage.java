package b;

/**
 * A local ICE candidate handed to the session listener, to be sent to the other side.
 */
public final class CandidateMessage {
    public String sdpMid;
    public int sdpMLineIndex;
    public String sdp;

    public CandidateMessage(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
