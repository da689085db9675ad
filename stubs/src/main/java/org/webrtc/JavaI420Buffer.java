/*
 * Unlike the library's JavaI420Buffer, this stub's retain and release do nothing, so no release
 * callback runs and nothing is freed when a frame is released.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/** Plain stand-in of org.webrtc: an I420 buffer in Java heap memory (freed by the garbage collector). */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        int chromaHeight = (height + 1) / 2;
        dataY = ByteBuffer.allocate(width * height);
        dataU = ByteBuffer.allocate((width + 1) / 2 * chromaHeight);
        dataV = ByteBuffer.allocate((width + 1) / 2 * chromaHeight);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Each call gives a fresh view of the plane, positioned at 0. */
    @Override
    public ByteBuffer getDataY() {
        return dataY.duplicate().clear();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.duplicate().clear();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.duplicate().clear();
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return (width + 1) / 2;
    }

    @Override
    public int getStrideV() {
        return (width + 1) / 2;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }
}
