/*
 * In this stub setEnabled always returns true and dispose does nothing, whereas the library
 * reports the engine's result and releases the native track.
 */
package org.webrtc;

/** Plain stand-in of org.webrtc: an audio or video track. */
public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
