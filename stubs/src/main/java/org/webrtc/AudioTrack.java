package org.webrtc;

/** Plain stand-in of org.webrtc: an audio track (the stand-in device has no microphone samples). */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
