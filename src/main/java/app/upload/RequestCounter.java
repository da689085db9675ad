package app.upload;

import com.milatro.listener.StatusListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared request id counter, and the status listeners waiting for a reply by request id.
 */
public final class RequestCounter {
    public static final Object lock = new Object();
    public static int count = 0;
    public static final Map<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
}
