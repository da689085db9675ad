/*
 * Sets up the WebRTC stack once per process and attaches video tracks to on-screen renderers.
 * getInstance lazily initializes PeerConnectionFactory, creates a single EglBase, and builds the
 * factory with default codec factories that share that EGL context. Both render methods initialize
 * renderers with the same context. getInstance therefore has to run before either render method is
 * used; until then eglBaseContext is still null.
 */
package com.milatro.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

public final class WebRtcManager {

    public static EglBase eglBase;
    public static EglBase.Context eglBaseContext;
    public static PeerConnectionFactory peerConnectionFactory;
    public static WebRtcManager instance;

    /**
     * Synchronized, so concurrent first calls run the initialization only once; later calls return
     * the cached instance and ignore the context they pass.
     */
    public static synchronized WebRtcManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcManager();
            // The application context is passed, so the one-time setup is not tied to the caller's
            // short-lived context.
            PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);
            eglBase = EglBase.create();
            eglBaseContext = eglBase.getEglBaseContext();
            // The two false flags leave the Intel VP8 encoder and H.264 High Profile disabled.
            DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(eglBaseContext, false, false);
            DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglBaseContext);
            peerConnectionFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(defaultVideoEncoderFactory).setVideoDecoderFactory(defaultVideoDecoderFactory).createPeerConnectionFactory();
        }
        return instance;
    }

    public VideoFrame localFrame;
    public CallbackListener<Bitmap> localFrameCallback;
    public VideoFrame remoteFrame;
    public CallbackListener<Bitmap> remoteFrameCallback;

    public void renderToSurfaceView(VideoTrack videoTrack, SurfaceViewRenderer svr, boolean zorderOnTop, MilatroVideo.ScalingType scalingType) {
        // Released first so that a renderer already initialized, for example one reused for
        // another track, can be initialized again with the shared EGL context.
        svr.release();
        svr.setEnableHardwareScaler(true);
        svr.init(eglBaseContext, null);
        // A scaling type outside these three cases keeps the renderer's current scaling; a null
        // value throws NullPointerException at the switch.
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case SCALE_ASPECT_FILL:
                svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case SCALE_ASPECT_BALANCED:
                svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }
        // Passing true places this surface above other media surfaces in the window, so one video
        // can overlay another.
        svr.setZOrderMediaOverlay(zorderOnTop);
        videoTrack.addSink(svr);
    }

    public void renderToTextureView(VideoTrack videoTrack, TextureViewRenderer tvr, MilatroVideo.ScalingType scalingType) {
        tvr.release();
        tvr.setEnableHardwareScaler(true);
        tvr.init(eglBaseContext, null);
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                tvr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case SCALE_ASPECT_FILL:
                tvr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case SCALE_ASPECT_BALANCED:
                tvr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }
        videoTrack.addSink(tvr);
    }

}
