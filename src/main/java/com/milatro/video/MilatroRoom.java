package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A video room joined by the client. It registers itself in the client's rooms, so the server's
 * track notices for its id reach it.
 */
public final class MilatroRoom {

    // Tracks by id. A remote track has no local id, so a removal by that key looks up null.
    public Map<String, MilatroVideoTrack> tracks = new HashMap<>();
    // Participants by user id.
    public Map<String, RemoteParticipant> participants = new HashMap<>();
    public MilatroRoomListener listener;

    public MilatroRoom(MilatroClient client, String roomId) {
        client.rooms.put(roomId, this);
    }

    /**
     * A copy of the room's tracks, so callers may loop over it while the room changes.
     */
    public List<MilatroVideoTrack> getTracks() {
        return new ArrayList<>(tracks.values());
    }

    /**
     * The participant with this user id, or null when there is none.
     */
    public RemoteParticipant getParticipant(String userId) {
        return participants.get(userId);
    }
}
