/*
 * Turns connection and status listener callbacks into text lines, which a test reads in arrival
 * order with next() or checks for none with lines.poll().
 */
package support;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Records the callbacks a test's listeners get, as lines of text, in order. */
public final class Events implements MilatroConnectionListener {
    /**
     * A blocking queue lets next() wait for a line that another thread adds later.
     */
    public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    /** The next line, waiting up to 5 s; null on timeout. */
    public String next() throws InterruptedException {
        return lines.poll(5, TimeUnit.SECONDS);
    }

    public void add(String line) {
        lines.add(line);
    }

    /**
     * Each line starts with the given name, as in "join ok" or "join progress 50", so the results
     * of several requests can be told apart.
     */
    public StatusListener status(final String name) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                add(name + " ok");
            }

            @Override
            public void onError(MilatroError error) {
                add(name + " error " + error.getCode() + " " + error.getMessage());
            }

            @Override
            public void onProgress(int percent) {
                add(name + " progress " + percent);
            }
        };
    }

    @Override
    public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
        add("connected " + isReconnecting);
    }

    @Override
    public void onConnectionError(MilatroClient client, MilatroError error) {
        add("error " + error.getCode() + " " + error.getMessage());
    }

    @Override
    public void onRequestNewToken(MilatroClient client) {
        add("new token");
    }

    @Override
    public void onCustomMessage(String from, JSONObject message) {
        add("custom " + from + " " + message);
    }
}
