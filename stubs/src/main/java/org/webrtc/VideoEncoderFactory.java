package org.webrtc;

/** Plain stand-in of org.webrtc: the encoder factory type the factory builder takes. */
public interface VideoEncoderFactory {
}
