// Plain stand-in of the video renderer (see the class comment).
package com.milatro.video;

import android.content.Context;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Plain stand-in of the renderer: a TextureView that a video track renders into. There is no GPU
 * here, so frames are not drawn; the renderer keeps the latest frame and counts the frames it has
 * received since init.
 */
public class TextureViewRenderer extends TextureView implements VideoSink {

    public RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    public VideoFrame lastFrame;
    public int frameCount;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    /**
     * Starts counting frames again. Both arguments are unused, since no frame is drawn.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        frameCount = 0;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /**
     * Nothing to switch, since no frame is drawn or scaled.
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
