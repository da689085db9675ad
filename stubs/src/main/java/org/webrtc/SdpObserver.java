package org.webrtc;

/** Plain stand-in of org.webrtc: results of creating and setting session descriptions. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
