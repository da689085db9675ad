package b;

/**
 * One ICE server from the server's CONNECT reply.
 */
public final class IceServerInfo {
    public String uri;
    public String username;
    public String password;

    public IceServerInfo(String uri, String username, String password) {
        this.uri = uri;
        this.username = username;
        this.password = password;
    }
}
