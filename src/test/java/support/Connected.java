/*
 * Connects a MilatroClient to a local ChatServerStub whose port is written into ServerConfig.
 * open() answers the client's CONNECT as user u1 and polls until the client is authenticated and
 * connectedBefore is set. close() disables the reconnect handler before disconnecting and closing
 * the server.
 */
package support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.ChatServerStub;
import util.ServerConfig;

/** A client connected to a stand-in chat server as user "u1". */
public final class Connected {
    public final ChatServerStub server;
    public final MilatroClient client;

    public Connected() throws Exception {
        server = new ChatServerStub();
        ServerConfig.address = new SocketAddress("127.0.0.1", server.port, "127.0.0.1");
        client = new MilatroClient(RuntimeEnvironment.getApplication());
    }

    public static Connected open() throws Exception {
        Connected c = new Connected();
        c.client.connect("token");
        assertNotNull(c.server.take("CONNECT"));
        c.server.send("CONNECT", new JSONObject("{r:0,userId:'u1',connectionId:1}"));
        waitFor(() -> c.client.authenticated && c.client.connectedBefore);
        return c;
    }

    /**
     * Checks up to 500 times, 10 ms apart, so for about 5 s, then fails the test.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public void close() throws Exception {
        client.connection.reconnectHandler.enabled = false;
        client.connection.disconnect();
        server.close();
    }
}
