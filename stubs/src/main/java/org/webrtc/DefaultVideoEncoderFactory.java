package org.webrtc;

/** Plain stand-in of org.webrtc: the stand-in sends no encoded media, so this holds nothing. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
