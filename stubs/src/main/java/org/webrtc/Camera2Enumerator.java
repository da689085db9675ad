package org.webrtc;

import android.content.Context;
import android.os.Build;

/** Plain stand-in of org.webrtc: the Camera2 view of the stand-in device's one front camera, id "0". */
public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    /** Camera2 came with API level 21. */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= 21;
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{"0"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return "0".equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return "0".equals(deviceName) ? new CameraCapturer(deviceName) : null;
    }
}
