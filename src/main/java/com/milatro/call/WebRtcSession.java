/*
 * Sets up and tears down the WebRTC media for a call: createConnection builds the factory, local
 * audio and optional camera video, the peer connection and, for the caller, the first offer.
 * setRemoteSdp and addRemoteIceCandidate apply what the remote side sends, rebuildMedia swaps the
 * local stream on the live connection, and release disposes everything. Engine events reach the
 * SessionListener through PeerConnectionObserver, which finds the session via call.webRtcSession.
 * createConnection must run before rebuildMedia, setRemoteSdp or addRemoteIceCandidate, since they
 * use the connection, stream, factory and sources it creates.
 */
package com.milatro.call;

import android.content.Context;
import android.graphics.Bitmap;

import b.CallSignal;
import b.CandidateMessage;
import b.IceServerInfo;
import b.MediaConstraintUtil;
import b.SdpCreateObserver;

import app.upload.VideoFrameConverter;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Owns the peer connection and local media for one MilatroCall. The factory, EGL objects, audio
 * and video sources, capturer and executor are static and shared by every instance. Each
 * createConnection replaces them, and release() of any instance disposes them.
 */
public final class WebRtcSession {

    /**
     * PeerConnectionObserver skips its events while this is null.
     */
    public SessionListener listener = null;
    public MilatroCall call;
    public Context context;
    /**
     * Set by createConnection and cleared by release, so release does nothing on a session that
     * never started or was already released.
     */
    public boolean started = false;
    public LinkedList<IceServerInfo> iceServers;
    public MediaConstraints sdpConstraints;
    public SessionDescription sessionDescription;
    /**
     * Set by PeerConnectionObserver once ICE reports CONNECTED and not reset here.
     */
    public boolean connected = false;
    public static VideoSource videoSource;
    public static CameraVideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceHelper;
    public VideoTrack videoTrack;
    public AudioTrack audioTrack;
    public MediaStream localStream;
    /**
     * Non-null only while a frame is being answered to a snapshot request.
     */
    public VideoFrame capturedFrame;
    /**
     * A one-shot snapshot request; the next captured frame answers it and then it is cleared.
     */
    public CallbackListener<Bitmap> snapshotCallback;
    /**
     * Installed on the camera capturer, it forwards every start, stop and frame to whichever
     * source is in the static videoSource field, so capture feeds the new source after
     * rebuildMedia replaces it.
     */
    public final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            videoSource.getCapturerObserver().onCapturerStarted(success);
        }

        @Override
        public void onCapturerStopped() {
            videoSource.getCapturerObserver().onCapturerStopped();
        }

        @Override
        public void onFrameCaptured(VideoFrame videoFrame) {
            videoSource.getCapturerObserver().onFrameCaptured(videoFrame);
            if (snapshotCallback != null) {
                // A frame arriving while another is still being converted goes to the source only,
                // not to the callback.
                if (capturedFrame != null) return;
                capturedFrame = videoFrame;
                answerSnapshot(videoFrame, snapshotCallback);
                // Clearing the callback means one request is answered by one frame.
                snapshotCallback = null;
                capturedFrame = null;
            }
        }
    };

    public static AudioSource audioSource = null;
    public PeerConnection peerConnection;
    /**
     * Taken from the client in the constructor, so the last session constructed decides where
     * setMuted runs for every session.
     */
    public static ScheduledExecutorService executor;

    public static PeerConnectionFactory peerConnectionFactory;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;

    public interface SessionListener {
        enum IceConnectionState {
            NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
        }

        void onSignal(CallSignal cs);

        void onIceCandidate(CandidateMessage candidate);

        void onIceConnectionState(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    public WebRtcSession(final MilatroCall call, LinkedList<IceServerInfo> iceServers, SessionListener sl) {
        this.call = call;
        this.context = call.getContext();
        this.listener = sl;
        this.iceServers = iceServers;
        // Registering on the call is what lets PeerConnectionObserver reach this session and its
        // listener.
        call.webRtcSession = this;
        executor = this.call.getClient().getScheduledExecutor();
    }

    public static LinkedList<PeerConnection.IceServer> toIceServers(LinkedList<IceServerInfo> iceServers) {
        LinkedList<PeerConnection.IceServer> servers = new LinkedList<>();
        // One library IceServer per entry, in the same order; an empty list yields a connection
        // with no ICE servers.
        for (IceServerInfo info : iceServers) servers.add(new PeerConnection.IceServer(info.uri, info.username, info.password));
        return servers;
    }

    public static VideoCapturer createCameraCapturer(Context context) {
        // Camera2 is used when the device supports it, otherwise Camera1 with capture to texture;
        // either way the result is null when no camera could be opened.
        return Camera2Enumerator.isSupported(context.getApplicationContext()) ?
                findCamera(new Camera2Enumerator(context.getApplicationContext())) :
                findCamera(new Camera1Enumerator(true));
    }

    // Prefers a front-facing camera, falls back to any other camera
    public static VideoCapturer findCamera(CameraEnumerator enumerator) {
        String[] deviceNames = enumerator.getDeviceNames();
        for (String name : deviceNames) {
            if (enumerator.isFrontFacing(name)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(name, null);
                // A null capturer for one name moves the search on to the next name.
                if (capturer != null) return capturer;
            }
        }
        for (String name : deviceNames) {
            if (!enumerator.isFrontFacing(name)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(name, null);
                if (capturer != null) return capturer;
            }
        }
        return null;
    }

    /**
     * Hands the frame to the callback as a bitmap. A frame identical to an empty bitmap counts as a
     * failed snapshot.
     */
    public static void answerSnapshot(VideoFrame videoFrame, CallbackListener<Bitmap> callback) {
        Bitmap bitmap = VideoFrameConverter.toBitmap(videoFrame);
        Bitmap defaultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        if (!bitmap.sameAs(defaultBitmap)) {
            callback.onSuccess(bitmap);
        } else {
            callback.onError(new MilatroError(1, "Snapshot false"));
        }
    }

    public final void createConnection(boolean isCaller) {
        final WebRtcSession session = this;
        // Read once here, it decides both the camera setup and the OfferToReceiveVideo flag below.
        final boolean hasVideo = this.call.isVideoCall();
        this.started = true;
        // Initialization runs on every call, and the EGL base and factory built here overwrite the
        // static ones any earlier session left.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());
        eglBase = EglBase.create();
        eglContext = eglBase.getEglBaseContext();
        // The codec factories share this EGL context; the two false flags turn off the Intel VP8
        // encoder and H.264 High profile.
        final DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
        final DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglContext);

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        // All audio processing constraints are mandatory: echo cancellation, gain control,
        // high-pass filter and noise suppression on, audio mirroring off.
        MediaConstraints audioConstraints = new MediaConstraints();
        MediaConstraintUtil.addPair("googEchoCancellation", "true", audioConstraints.mandatory);
        MediaConstraintUtil.addPair("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
        MediaConstraintUtil.addPair("googAutoGainControl", "true", audioConstraints.mandatory);
        MediaConstraintUtil.addPair("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
        MediaConstraintUtil.addPair("googHighpassFilter", "true", audioConstraints.mandatory);
        MediaConstraintUtil.addPair("googNoiseSuppression", "true", audioConstraints.mandatory);
        MediaConstraintUtil.addPair("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
        MediaConstraintUtil.addPair("googAudioMirroring", "false", audioConstraints.mandatory);

        // Assigned through the instance but stored in the static field, so it replaces the source
        // shared by every session.
        session.audioSource = session.peerConnectionFactory.createAudioSource(audioConstraints);

        // A millisecond timestamp suffix keeps stream and track labels distinct from those of any
        // earlier setup or rebuild.
        session.localStream = session.peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        session.audioTrack = session.peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), session.audioSource);
        session.audioTrack.setEnabled(true);
        session.localStream.addTrack(session.audioTrack);

        // Without a camera the call goes on with no local video.
        if (hasVideo && (session.videoCapturer = (CameraVideoCapturer) createCameraCapturer(session.context)) != null) {
            // Capture runs on its own thread with the shared EGL context, so frames can stay
            // textures.
            session.surfaceHelper = SurfaceTextureHelper.create("CaptureThread", session.eglContext);
            session.videoSource = session.peerConnectionFactory.createVideoSource(session.videoCapturer.isScreencast());
            // Resolution follows call.videoQuality: 1 gives 1280x720, 2 gives 1920x1080 and any
            // other value keeps 800x480, always at 30 fps.
            int height = 480;
            int width = 800;
            switch (session.call.videoQuality) {
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
            }
            // Frames go to capturerObserver rather than straight to the source, which lets
            // snapshot requests see them.
            session.videoCapturer.initialize(session.surfaceHelper, session.context, session.capturerObserver);
            session.videoCapturer.startCapture(width, height, 30);

            session.videoTrack = session.peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), session.videoSource);
            session.videoTrack.setEnabled(true);
            session.localStream.addTrack(session.videoTrack);

            // The call gets the EGL context only when local video was set up.
            session.call.eglBaseContext = eglContext;
        }

        // The listener is told of the local stream before the peer connection is created.
        session.call.localStream = session.localStream;
        if (session.call.callListener != null) {
            session.call.callListener.onLocalStream(session.call);
        }

        SdpCreateObserver sdpCreateObserver = new SdpCreateObserver(true, session.call, 0);
        PeerConnectionObserver pcObserver = new PeerConnectionObserver(session.call);
        // App-to-phone calls use MAXCOMPAT bundling, which keeps a separate transport per media
        // type, while other calls use BALANCED.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(toIceServers(iceServers));
        if (session.call.isAppToPhoneCall()) {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }
        // RTCP must share the RTP port, gathering keeps running after the first pass, and no TCP
        // candidates are gathered.
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // Events of this connection arrive at PeerConnectionObserver, which posts them to the
        // client's executor.
        session.peerConnection = session.peerConnectionFactory.createPeerConnection(rtcConfig, pcObserver);
        session.call.peerConnectionCreated = true;
        session.peerConnection.addStream(session.localStream);

        // Only the caller makes the first offer here; the callee creates none and waits for
        // setRemoteSdp to apply the remote offer.
        if (isCaller) {
            session.sdpConstraints = new MediaConstraints();
            // Audio is always requested from the remote side, video only for video calls.
            MediaConstraintUtil.addPair("OfferToReceiveAudio", "true", session.sdpConstraints.mandatory);
            if (hasVideo) {
                MediaConstraintUtil.addPair("OfferToReceiveVideo", "true", session.sdpConstraints.mandatory);
            } else {
                MediaConstraintUtil.addPair("OfferToReceiveVideo", "false", session.sdpConstraints.mandatory);
            }
            session.peerConnection.createOffer(sdpCreateObserver, session.sdpConstraints);
        }

    }


    public final void release() {

        if (!started) return;
        started = false;
        // Disposal runs from the connection to the sources and video, then the factory that made
        // them, and the EGL base last, since the codec factories were built on its context.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        releaseVideo();
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        eglContext = null;
    }

    /**
     * Stops the capturer, then disposes it, its surface helper and the video source.
     */
    private void releaseVideo() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException ex) {
                // An interrupted stopCapture is rethrown unchecked, and the rest of release() or
                // rebuildMedia is then skipped.
                throw new RuntimeException(ex);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceHelper != null) {
            surfaceHelper.dispose();
            surfaceHelper = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
    }

    public final void setMuted(final boolean muted) {
        // Runs later on the static executor; muted true disables the audio track, false enables
        // it, and nothing happens if no track exists yet.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (audioTrack != null) audioTrack.setEnabled(!muted);
            }
        });
    }

    public final void setRemoteSdp(MilatroCall call, JSONObject json) {
        try {
            // A missing key, or a call before createConnection, ends in the catch below, which
            // only prints the stack trace.
            String stype = json.getString("type");
            String description = json.getString("sdp");
            // The type arrives either as a number or as its name
            int type = 1;
            if (stype.equalsIgnoreCase("0") || stype.equalsIgnoreCase("offer")) {
                type = 1;
            } else if (stype.equalsIgnoreCase("1") || stype.equalsIgnoreCase("pranswer")) {
                type = 2;
            } else if (stype.equalsIgnoreCase("2") || stype.equalsIgnoreCase("answer")) {
                type = 3;
            }
            boolean isOffer = true;
            SessionDescription.Type sdpType = SessionDescription.Type.OFFER;
            switch (type) {
                case 1:
                    sdpType = SessionDescription.Type.OFFER;
                    isOffer = true;
                    break;
                case 2:
                    sdpType = SessionDescription.Type.PRANSWER;
                    isOffer = false;
                    break;
                case 3:
                    sdpType = SessionDescription.Type.ANSWER;
                    isOffer = false;
                    break;
            }
            // isOffer tells the observer whether the remote side sent an offer rather than an
            // answer.
            RemoteSdpObserver sdpObserver = new RemoteSdpObserver(false, isOffer, call);
            SessionDescription sdp = new SessionDescription(sdpType, description);
            peerConnection.setRemoteDescription(sdpObserver, sdp);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void addRemoteIceCandidate(JSONObject json) {
        try {
            // sdpMLineIndex must be numeric; a parse failure or missing key is printed and the
            // candidate dropped.
            String sdpMid = json.getString("sdpMid");
            int sdpMLineIndex = json.getInt("sdpMLineIndex");
            String candidate = json.getString("candidate");
            IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
            peerConnection.addIceCandidate(iceCandidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void rebuildMedia(boolean isCaller, boolean hasVideo) {

        // Needs createConnection to have run and release not to have, since the connection,
        // stream, factory and audio source are used unchecked.
        this.call.eglBaseContext = eglContext;
        peerConnection.removeStream(localStream);
        // The old stream comes off the connection before it is disposed, and a fresh one with a
        // new timestamp label takes its place.
        localStream.dispose();
        localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
        // The new audio track follows the call's mute state, so a muted call stays muted after the
        // rebuild.
        audioTrack.setEnabled(!this.call.isMute());
        localStream.addTrack(audioTrack);
        // The capturer of an earlier setup is stopped first, so that it lets go of the camera.
        if (hasVideo) releaseVideo();
        // Only with hasVideo and an openable camera is video rebuilt; otherwise the new stream
        // carries audio alone.
        if (hasVideo && (videoCapturer = (CameraVideoCapturer) createCameraCapturer(context)) != null) {
            surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            int height = 480;
            int width = 800;
            // Same table as createConnection: quality 1 is 1280x720, 2 is 1920x1080, anything else
            // 800x480.
            switch (this.call.videoQuality) {
                case 1:
                    width = 1280;
                    height = 720;
                    break;
                case 2:
                    width = 1920;
                    height = 1080;
                    break;
            }
            videoCapturer.initialize(surfaceHelper, context, capturerObserver);
            videoCapturer.startCapture(width, height, 30);

            videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            videoTrack.setEnabled(true);
            localStream.addTrack(videoTrack);

            // The call is marked as video only when video is added.
            this.call.setVideoCall(true);

        }
        call.localStream = localStream;
        // The replacement stream goes back onto the live connection, and a caller then offers
        // again so the remote side learns of the new tracks.
        peerConnection.addStream(localStream);
        if (call.callListener != null) {
            call.callListener.onLocalStream(call);
        }

        if (isCaller) {
            sdpConstraints = new MediaConstraints();
            MediaConstraintUtil.addPair("OfferToReceiveAudio", "true", sdpConstraints.mandatory);
            if (hasVideo) {
                MediaConstraintUtil.addPair("OfferToReceiveVideo", "true", sdpConstraints.mandatory);
            } else {
                MediaConstraintUtil.addPair("OfferToReceiveVideo", "false", sdpConstraints.mandatory);
            }
            SdpCreateObserver sdpCreateObserver = new SdpCreateObserver(true, call, 0);
            peerConnection.createOffer(sdpCreateObserver, sdpConstraints);
        }

    }

}
