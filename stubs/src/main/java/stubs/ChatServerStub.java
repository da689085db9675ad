// Plain stand-in of the chat server (see the class comment).
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in of the chat server, for the example and the tests: it listens on a loopback port,
 * records each line {"type":...,"body":...} that a client sends, and sends the lines its driver
 * gives it to the client connected last. It has no logic of its own.
 */
public final class ChatServerStub {
    public final ServerSocket serverSocket;
    public final int port;
    public final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    public volatile Socket client;

    public ChatServerStub() throws IOException {
        serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        port = serverSocket.getLocalPort();
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        client = socket;
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                read(socket);
                            }
                        });
                        reader.setDaemon(true);
                        reader.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void read(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                received.add(new JSONObject(line));
            }
        } catch (IOException | JSONException e) {
            // the client went away or sent something that is not a line of JSON
        }
    }

    /**
     * The body of the next received line of this type, waiting up to 5 s; null on timeout. Lines
     * of other types that come first are dropped.
     */
    public JSONObject take(String type) {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (true) {
                JSONObject line = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (line == null) return null;
                if (type.equals(line.optString("type"))) return line.optJSONObject("body");
            }
        } catch (InterruptedException e) {
            return null;
        }
    }

    public synchronized void send(String type, JSONObject body) throws IOException {
        JSONObject line = new JSONObject();
        try {
            line.put("type", type);
            line.put("body", body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Writer writer = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(line + "\n");
        writer.flush();
    }

    /**
     * Drops the connected client, as a server going away would.
     */
    public void disconnect() throws IOException {
        client.close();
    }

    public void close() throws IOException {
        serverSocket.close();
        if (client != null) client.close();
    }
}
