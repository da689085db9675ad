package net;

import com.milatro.MilatroClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.request.Request;

/**
 * Sends requests in order on its own thread. Requests made before the client is authenticated
 * wait in pendingQueue until ConnectHandler moves them to sendQueue.
 */
public final class RequestSender extends Thread {
    public final BlockingQueue<Request> pendingQueue = new LinkedBlockingQueue<>();
    public final BlockingQueue<Request> sendQueue = new LinkedBlockingQueue<>();
    public final MilatroClient client;
    public volatile SocketConnection connection;

    public RequestSender(MilatroClient client, SocketConnection connection) {
        super("RequestSender");
        setDaemon(true);
        this.client = client;
        this.connection = connection;
    }

    public void send(Request request) {
        if (client.authenticated) {
            sendQueue.add(request);
        } else {
            pendingQueue.add(request);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                Request request = sendQueue.take();
                connection.send(request);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
