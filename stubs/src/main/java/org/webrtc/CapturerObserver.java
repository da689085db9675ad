package org.webrtc;

/** Plain stand-in of org.webrtc: receives a capturer's frames. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
