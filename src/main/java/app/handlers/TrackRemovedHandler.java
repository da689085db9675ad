package app.handlers;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.Request;

/**
 * Handles a server notice that a track left a room: finds it by server id, unregisters it from the
 * room and its participant, releases it, then notifies the listener.
 */
public final class TrackRemovedHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient client, final Request request) {
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                request.validate();
                try {
                    final String roomId = request.getString("roomId");
                    final JSONObject remoteTrackJs = (JSONObject) request.getObject("track");
                    String remoteTrackSid = remoteTrackJs.getString("serverId");
                    MilatroRoom milatroRoom = client.rooms.get(roomId);
                    // Unknown room ids are ignored.
                    if (milatroRoom == null) return;
                    MilatroRoom milatroRoom2 = client.rooms.get(roomId);
                    if (milatroRoom2 == null) return;
                    ArrayList<MilatroVideoTrack> remoteVideoTracks = (ArrayList<MilatroVideoTrack>) milatroRoom.getTracks();
                    // Only the first track whose id equals "serverId" is removed, because the loop
                    // breaks there. An id that matches nothing changes nothing and raises no
                    // event.
                    if (remoteVideoTracks.size() > 0) {
                        for (int i = 0; i < remoteVideoTracks.size(); i++) {
                            MilatroVideoTrack remoteTrack = remoteVideoTracks.get(i);
                            String id = remoteTrack.getId();
                            if (id != null) {
                                if (id.equals(remoteTrackSid)) {
                                    //remove
                                    milatroRoom.tracks.remove(remoteTrackSid);
                                    // A second removal uses the track's own localId as key, so an
                                    // entry stored under that key is dropped as well.
                                    milatroRoom.tracks.remove(remoteTrack.localId);
                                    // remove the track from its remote participant
                                    RemoteParticipant p = milatroRoom2.getParticipant(remoteTrack.getUserId());
                                    if (p != null) {
                                        p.tracks.remove(remoteTrack.getId());
                                    }
                                    // Release happens before the listener call, so the listener
                                    // receives a track that has already been released.
                                    remoteTrack.release();
                                    MilatroRoomListener eventListener = milatroRoom2.listener;
                                    if (eventListener != null) {
                                        eventListener.onVideoTrackRemoved(milatroRoom2, remoteTrack);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
