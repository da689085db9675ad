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
 * Handles a server notice that a track joined a room: builds a MilatroVideoTrack from the "track"
 * JSON, registers it on the room and on its publishing participant, then tells the room listener.
 */
public final class TrackAddedHandler extends SignalingHandler {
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
                    // An unknown room id ends the handler quietly; no track is created or
                    // reported.
                    if (milatroRoom == null) return;
                    MilatroRoom milatroRoom2 = client.rooms.get(roomId);
                    if (milatroRoom2 != null) {
                        // Only an existing track that has the same id and is also local stops the
                        // handler; any other match lets a new track object be built.
                        Boolean isTrackExist = false;
                        ArrayList<MilatroVideoTrack> videoTracks = (ArrayList<MilatroVideoTrack>) milatroRoom.getTracks();
                        if (videoTracks.size() > 0) {
                            for (int i = 0; i < videoTracks.size(); i++) {
                                MilatroVideoTrack remoteTrack = videoTracks.get(i);
                                if (remoteTrack.getId() != null) {
                                    if (remoteTrack.getId().equals(remoteTrackSid) && remoteTrack.isLocal()) {
                                        isTrackExist = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (isTrackExist) return;

                        MilatroVideoTrack remoteTrack = new MilatroVideoTrack();
                        remoteTrack.client = client;
                        remoteTrack.id = remoteTrackSid;
                        // getBoolean throws JSONException when "audio", "video" or "screen" is
                        // missing, which ends the handler before the track is stored. "isPlayer"
                        // alone defaults to false.
                        remoteTrack.audio = remoteTrackJs.getBoolean("audio");
                        remoteTrack.video = remoteTrackJs.getBoolean("video");
                        remoteTrack.screen = remoteTrackJs.getBoolean("screen");
                        remoteTrack.player = remoteTrackJs.optBoolean("isPlayer", false);
                        remoteTrack.userId = remoteTrackJs.getString("userPublish");
                        remoteTrack.roomId = roomId;
                        if (remoteTrack.player) {
                            remoteTrack.trackType = MilatroVideoTrack.TrackType.PLAYER;
                        }
                        // Checked after the player flag, so when isScreenCapture() is true the
                        // type becomes SCREEN even for a player track.
                        if (remoteTrack.isScreenCapture()) {
                            remoteTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                        }
                        milatroRoom.tracks.put(remoteTrackSid, remoteTrack);

                        // If no participant is found, the track stays registered on the room and
                        // is still reported to the listener.
                        RemoteParticipant p = milatroRoom2.getParticipant(remoteTrack.getUserId());
                        if (p != null) {
                            p.tracks.put(remoteTrack.getId(), remoteTrack);
                        }
                        MilatroRoomListener eventListener = milatroRoom2.listener;
                        if (eventListener != null) {
                            eventListener.onVideoTrackAdded(milatroRoom2, remoteTrack);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
