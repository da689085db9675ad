package com.milatro.video;

import android.content.Context;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A TextureView that a video track can render into. It keeps the latest frame and counts the
 * frames it has received since init.
 */
public class TextureViewRenderer extends TextureView implements VideoSink {

    public RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    public VideoFrame lastFrame;
    public int frameCount;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    /**
     * Starts counting frames again. Neither argument is needed: the view system draws a
     * TextureView.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        frameCount = 0;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /**
     * Nothing to switch: the view system scales a TextureView.
     */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    /**
     * Drops the kept frame. The view can be initialized again.
     */
    public synchronized void release() {
        if (lastFrame != null) {
            lastFrame.release();
            lastFrame = null;
        }
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        // The frame is retained, since its buffer may be reused once this call returns.
        frame.retain();
        if (lastFrame != null) {
            lastFrame.release();
        }
        lastFrame = frame;
        frameCount++;
    }
}
