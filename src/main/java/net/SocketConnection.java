package net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

import app.request.Request;

/**
 * One connection to the chat server: one JSON request per line, both ways. The lines are read on
 * the connection's own thread and handed to its ReconnectHandler.
 */
public final class SocketConnection {
    public ReconnectHandler reconnectHandler;
    public String ip;
    public int port;
    /**
     * What a new connection carries over: the factory that opens the socket.
     */
    public SocketFactory options;
    public String sslAcceptedIP;
    public volatile Socket socket;
    public Writer writer;

    public SocketConnection(ReconnectHandler reconnectHandler, String ip, int port, SocketFactory options, String sslAcceptedIP) {
        this.reconnectHandler = reconnectHandler;
        this.ip = ip;
        this.port = port;
        this.options = options;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "SocketConnection").start();
    }

    public void read() {
        try {
            socket = options.createSocket(ip, port);
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            reconnectHandler.onOpen(this);
            String line;
            while ((line = reader.readLine()) != null) {
                reconnectHandler.onMessage(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        disconnect();
        reconnectHandler.onClose(this);
    }

    /**
     * Returns false when the request could not be written.
     */
    public synchronized boolean send(Request request) {
        try {
            writer.write(request.toString() + "\n");
            writer.flush();
            return true;
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void disconnect() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
