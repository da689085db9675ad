package org.webrtc;

/** Plain stand-in of org.webrtc: names the thread a capturer delivers its frames on. */
public class SurfaceTextureHelper {
    final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /** The capturer owns the thread, so there is nothing to end here. */
    public void dispose() {
    }
}
