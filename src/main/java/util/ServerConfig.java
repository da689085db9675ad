package util;

import com.milatro.common.SocketAddress;

/**
 * The chat server the client connects to; set by the app.
 */
public final class ServerConfig {
    public static SocketAddress address;
}
