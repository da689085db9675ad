package org.webrtc;

/** Plain stand-in of org.webrtc (no native library on this JVM): receives video frames. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
