package com.milatro.video;

import b.IceServerInfo;

import java.util.LinkedList;

/**
 * Shared settings of the video rooms: the ICE servers the server hands out on connect, and the
 * scaling types a renderer can use.
 */
public final class MilatroVideo {

    // Replaced by ConnectHandler when a connect reply carries "ice_servers".
    public static LinkedList<IceServerInfo> iceServers = new LinkedList<>();

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
