/*
 * Connects a MilatroClient to a ChatServerStub on the loopback address and prints each callback
 * the connection listener receives. The test points ServerConfig.address at the stub's port,
 * installs the listener and calls connect. It then has the stub take the client's CONNECT and send
 * back a successful CONNECT reply followed by a CUSTOM_MESSAGE. A latch of two holds the test
 * until the connected and custom-message callbacks arrive, then reconnects are disabled and the
 * stub is closed.
 */
package com.milatro.example;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ChatServerStub;
import util.ServerConfig;

/**
 * The library's start: a client connects to the stand-in chat server on this machine, which plays
 * the server's part, and prints what the client's listener gets. Runs under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {
    @Test
    public void run() throws Exception {
        ChatServerStub server = new ChatServerStub();
        // Must be set before connect, which reads ServerConfig.address to open the socket; the
        // stub's port is what routes the client to it.
        ServerConfig.address = new SocketAddress("127.0.0.1", server.port, "127.0.0.1");
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        // Counts down twice, once in onConnectionConnected and once in onCustomMessage; errors and
        // token requests do not count down.
        final CountDownLatch done = new CountDownLatch(2);
        client.connectionListener = new MilatroConnectionListener() {
            @Override
            public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
                System.out.println("onConnectionConnected: user " + client.getUserId() + ", reconnecting " + isReconnecting);
                done.countDown();
            }

            @Override
            public void onConnectionError(MilatroClient client, MilatroError error) {
                System.out.println("onConnectionError: " + error.getCode() + " " + error.getMessage());
            }

            @Override
            public void onRequestNewToken(MilatroClient client) {
                System.out.println("onRequestNewToken");
            }

            @Override
            public void onCustomMessage(String from, JSONObject message) {
                System.out.println("onCustomMessage from " + from + ": " + message);
                done.countDown();
            }
        };
        client.connect("example-token");

        System.out.println("server got CONNECT " + server.take("CONNECT"));
        // r 0 marks the CONNECT reply as successful.
        server.send("CONNECT", new JSONObject("{r:0,userId:'alice',displayName:'Alice',connectionId:1}"));
        server.send("CUSTOM_MESSAGE", new JSONObject("{fromUser:'bob',message:{type:'greeting',text:'Hello Alice'}}"));
        // Waits at most ten seconds and ignores the boolean result, so the test shuts down even if
        // a callback never came.
        done.await(10, TimeUnit.SECONDS);
        // Reconnects are switched off before the stub closes the connection.
        client.connection.reconnectHandler.enabled = false;
        server.close();
    }
}
