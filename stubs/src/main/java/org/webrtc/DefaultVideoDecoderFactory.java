package org.webrtc;

/** Plain stand-in of org.webrtc: the stand-in receives no encoded media, so this holds nothing. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
