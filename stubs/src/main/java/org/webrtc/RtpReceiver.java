package org.webrtc;

/** Plain stand-in of org.webrtc: named by PeerConnection.Observer only; the stand-in reports streams, not receivers. */
public class RtpReceiver {
}
