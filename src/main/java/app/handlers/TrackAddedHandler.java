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
                    MilatroRoom milatroRoom = client.E.get(roomId);
                    // An unknown room id ends the handler quietly; no track is created or
                    // reported.
                    if (milatroRoom == null) return;
                    MilatroRoom milatroRoom2 = client.E.get(roomId);
                    if (milatroRoom2 != null) {
                        // Only an existing track that has the same id and is also local stops the
                        // handler; any other match lets a new track object be built.
                        Boolean isTrackExist = false;
                        ArrayList<MilatroVideoTrack> mMilatroVideoTracks = (ArrayList<MilatroVideoTrack>) milatroRoom.b();
                        if (mMilatroVideoTracks.size() > 0) {
                            for (int i = 0; i < mMilatroVideoTracks.size(); i++) {
                                MilatroVideoTrack remoteTrack = mMilatroVideoTracks.get(i);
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
                        remoteTrack.a_3 = remoteTrackSid;
                        // getBoolean throws JSONException when "audio", "video" or "screen" is
                        // missing, which ends the handler before the track is stored. "isPlayer"
                        // alone defaults to false.
                        remoteTrack.b_3 = remoteTrackJs.getBoolean("audio");
                        remoteTrack.c_3 = remoteTrackJs.getBoolean("video");
                        remoteTrack.d = remoteTrackJs.getBoolean("screen");
                        remoteTrack.e = remoteTrackJs.optBoolean("isPlayer", false);
                        remoteTrack.f = remoteTrackJs.getString("userPublish");
                        remoteTrack.g = roomId;
                        if (remoteTrack.e) {
                            remoteTrack.z = MilatroVideoTrack.TrackType.PLAYER;
                        }
                        // Checked after the player flag, so when isScreenCapture() is true the
                        // type becomes SCREEN even for a player track.
                        if (remoteTrack.isScreenCapture()) {
                            remoteTrack.z = MilatroVideoTrack.TrackType.SCREEN;
                        }
                        milatroRoom.h.put(remoteTrackSid, remoteTrack);

                        // If no participant is found, the track stays registered on the room and
                        // is still reported to the listener.
                        RemoteParticipant p = milatroRoom2.a(remoteTrack.getUserId());
                        if (p != null) {
                            p.b.put(remoteTrack.getId(), remoteTrack);
                        }
                        MilatroRoomListener eventListener = milatroRoom2.f;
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
