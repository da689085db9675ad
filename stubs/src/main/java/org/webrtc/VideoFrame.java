package org.webrtc;

import java.nio.ByteBuffer;

/** Plain stand-in of org.webrtc: one video frame over a pixel buffer. */
public class VideoFrame {
    /** Frame pixels in any layout; toI420 gives planar YUV 4:2:0. */
    public interface Buffer {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void retain();

        void release();
    }

    /** Planar YUV 4:2:0: full-size Y plane, U and V planes at half width and height. */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    private final Buffer buffer;

    /** The stand-in's frames are never rotated and nothing reads their time stamp. */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public void retain() {
        buffer.retain();
    }

    public void release() {
        buffer.release();
    }
}
