package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** Plain stand-in of org.webrtc: hands a capturer's frames to the video tracks made from it. */
public class VideoSource {
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) track.onFrame(frame);
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Frames captured afterwards reach no track. */
    public void dispose() {
        tracks.clear();
    }
}
