package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Plain stand-in of org.webrtc: a SurfaceView that shows a video track. There is no GPU here, so
 * frames are not drawn; the renderer keeps its settings and reports the first frame and size
 * changes to its RendererEvents.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
    }

    /** Frames arriving afterwards are dropped until init runs again. */
    public synchronized void release() {
        initialized = false;
        events = null;
    }

    /** Nothing is drawn, so scaling has no effect. */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized) return;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (events != null) events.onFirstFrameRendered();
        }
        if (width != frameWidth || height != frameHeight) {
            frameWidth = width;
            frameHeight = height;
            if (events != null) events.onFrameResolutionChanged(width, height, 0);
        }
    }
}
