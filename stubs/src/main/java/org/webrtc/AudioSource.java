package org.webrtc;

/** Plain stand-in of org.webrtc: the microphone source; it holds no resources. */
public class AudioSource {
    public void dispose() {
    }
}
