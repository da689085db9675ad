package org.webrtc;

/** Plain stand-in of org.webrtc: a camera capturer. */
public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; the stand-in's camera raises none. */
    interface CameraEventsHandler {
    }
}
