package org.webrtc;

/** Plain stand-in of org.webrtc: the Camera1 view of the stand-in device's one front camera. */
public class Camera1Enumerator implements CameraEnumerator {
    private static final String FRONT = "Camera 0, Facing front, Orientation 270";

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{FRONT};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return FRONT.equals(deviceName) ? new CameraCapturer(deviceName) : null;
    }
}
