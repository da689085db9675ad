/*
 * Callbacks for a client's connection: connected or reconnecting, an error, a call for a fresh
 * token, and custom messages with their sender.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onCustomMessage(String from, JSONObject message);
}
