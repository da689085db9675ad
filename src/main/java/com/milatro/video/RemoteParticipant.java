package com.milatro.video;

import java.util.HashMap;
import java.util.Map;

/**
 * A user in a room, with the tracks that user publishes.
 */
public final class RemoteParticipant {

    // Tracks by server id.
    public Map<String, MilatroVideoTrack> tracks = new HashMap<>();
}
