package org.webrtc;

/** Plain stand-in of org.webrtc: named by PeerConnection.Observer only; the stand-in opens no data channels. */
public class DataChannel {
}
