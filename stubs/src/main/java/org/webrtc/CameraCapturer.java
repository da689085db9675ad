/*
 * Unlike the library's camera capturer, which opens the named camera, this stub ignores the
 * device. On startCapture it runs its own thread, which sends generated colour-bar I420 frames at
 * the asked size and about the asked rate until stopCapture or dispose.
 */
package org.webrtc;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * Plain stand-in of org.webrtc: the stand-in device's camera. After startCapture it delivers
 * frames of moving colour bars at the asked size and rate on its own thread.
 */
class CameraCapturer implements CameraVideoCapturer {
    // White, yellow, cyan, green, magenta, red, blue, black
    private static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};

    private final String deviceName;
    private String threadName = "CameraThread";
    private CapturerObserver observer;
    private volatile Thread captureThread;

    CameraCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        if (surfaceTextureHelper != null) threadName = surfaceTextureHelper.threadName;
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(final int width, final int height, final int framerate) {
        if (observer == null) throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
        if (captureThread != null) return;
        final CapturerObserver obs = observer;
        captureThread = new Thread(threadName) {
            @Override
            public void run() {
                obs.onCapturerStarted(true);
                try {
                    for (int n = 0; captureThread == this; n++) {
                        VideoFrame frame = new VideoFrame(pattern(width, height, n), 0, System.nanoTime());
                        obs.onFrameCaptured(frame);
                        frame.release();
                        Thread.sleep(1000 / Math.max(1, framerate));
                    }
                } catch (InterruptedException e) {
                    // stopCapture
                }
                obs.onCapturerStopped();
            }
        };
        captureThread.setDaemon(true);
        captureThread.start();
    }

    /** Eight vertical colour bars, shifted a little each frame. */
    private static JavaI420Buffer pattern(int width, int height, int n) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        byte[] y = new byte[width];
        int chromaWidth = (width + 1) / 2;
        byte[] u = new byte[chromaWidth];
        byte[] v = new byte[chromaWidth];
        for (int x = 0; x < width; x++) {
            int rgb = BARS[(int) ((x + 4L * n) % width * 8 / width)];
            int r = rgb >> 16, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
            y[x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            u[x / 2] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            v[x / 2] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
        ByteBuffer dataY = buffer.getDataY(), dataU = buffer.getDataU(), dataV = buffer.getDataV();
        for (int row = 0; row < height; row++) {
            dataY.position(row * buffer.getStrideY());
            dataY.put(y);
        }
        for (int row = 0; row < (height + 1) / 2; row++) {
            dataU.position(row * buffer.getStrideU());
            dataU.put(u);
            dataV.position(row * buffer.getStrideV());
            dataV.put(v);
        }
        return buffer;
    }

    /** Ends the capture thread and waits for it, unless called on that thread. */
    @Override
    public void stopCapture() throws InterruptedException {
        Thread t;
        synchronized (this) {
            t = captureThread;
            captureThread = null;
        }
        if (t == null) return;
        t.interrupt();
        if (t != Thread.currentThread()) t.join();
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
