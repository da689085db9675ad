package org.webrtc;

/** Plain stand-in of org.webrtc: the decoder factory type the factory builder takes. */
public interface VideoDecoderFactory {
}
