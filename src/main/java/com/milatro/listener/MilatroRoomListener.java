/*
 * Called when a track is added to or removed from a video room.
 */
package com.milatro.listener;

import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

public interface MilatroRoomListener {
    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track);

    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track);
}
