/*
 * A daemon thread that sleeps INTERVAL_MS (30 s) before each PING, so the first ping goes out 30 s
 * after start. Clearing running ends it after the current sleep and send. An interrupt ends it at
 * once.
 */
package net;

import app.request.Request;
import protocol.RequestType;

/**
 * Keeps the connection alive by sending PING at an interval.
 */
public final class PingThread extends Thread {
    public static final long INTERVAL_MS = 30000;

    public volatile boolean running = false;
    public volatile SocketConnection connection;

    public PingThread(SocketConnection connection) {
        super("PingThread");
        setDaemon(true);
        this.connection = connection;
    }

    @Override
    public void run() {
        running = true;
        try {
            while (running) {
                Thread.sleep(INTERVAL_MS);
                // connection is read again on each round, so a swapped connection gets the next
                // ping, and a failed send does not stop the loop.
                connection.send(new Request(RequestType.PING));
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }
}
