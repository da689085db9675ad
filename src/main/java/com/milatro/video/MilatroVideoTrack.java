package com.milatro.video;

import android.content.Context;

import app.snapshot.SnapshotCallback;

import com.milatro.MilatroClient;
import com.milatro.call.WebRtcSession;

import org.webrtc.CapturerObserver;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * One track of a video room, published by this device or by another user.
 */
public final class MilatroVideoTrack {

    public enum TrackType {
        PLAYER, SCREEN
    }

    public enum MediaState {
        CONNECTED, DISCONNECTED
    }

    public interface Listener {
        void onMediaStateChange(MediaState state);

        void onMediaAvailable();
    }

    public MilatroClient client;
    // Server id of the track.
    public String id;
    public boolean audio;
    public boolean video;
    // True for a screen capture.
    public boolean screen;
    // True for a player track.
    public boolean player;
    // User who publishes the track.
    public String userId;
    // Id of the room the track belongs to.
    public String roomId;
    public TrackType trackType;
    // Id given by this device to a track it publishes; null for a track from another user.
    public String localId;
    public String serverPcId;
    public MediaStream mediaStream;
    public Listener listener;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getRoomId() {
        return roomId;
    }

    public boolean isScreenCapture() {
        return screen;
    }

    public boolean isLocal() {
        return localId != null;
    }

    /**
     * Frees the track's media. A second call does nothing.
     */
    public void release() {
        if (mediaStream != null) {
            mediaStream.dispose();
            mediaStream = null;
        }
    }

    /**
     * Takes one frame from the camera and hands it to the callback as a bitmap, then stops the
     * camera. Only the first frame is used.
     */
    public void snapshotLocal(final SnapshotCallback callback) {
        final Context context = client.context;
        final WebRtcManager manager = WebRtcManager.getInstance(context);
        manager.localFrameCallback = callback;
        final VideoCapturer capturer = WebRtcSession.createCameraCapturer(context);
        final SurfaceTextureHelper surfaceHelper = SurfaceTextureHelper.create("SnapshotThread", WebRtcManager.eglBaseContext);
        // Set on this capturer's first frame; later frames from it are ignored.
        final boolean[] frameTaken = {false};
        capturer.initialize(surfaceHelper, context, new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
            }

            @Override
            public void onCapturerStopped() {
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame) {
                if (frameTaken[0]) return;
                frameTaken[0] = true;
                // localFrame stops a second frame from taking a snapshot already being handled.
                // Both fields are cleared after the callback, so each request is answered once.
                if (manager.localFrameCallback != null && manager.localFrame == null) {
                    manager.localFrame = videoFrame;
                    WebRtcSession.answerSnapshot(videoFrame, manager.localFrameCallback);
                    manager.localFrameCallback = null;
                    manager.localFrame = null;
                }
                // The camera is stopped on the client's executor, not on the capture thread that
                // stopCapture waits for.
                client.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            capturer.stopCapture();
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                        capturer.dispose();
                        surfaceHelper.dispose();
                    }
                });
            }
        });
        capturer.startCapture(800, 480, 30);
    }
}
