/*
 * Sends push-token register and unregister requests to the server, and for each one stores a
 * status listener under the request id. On a successful reply, that listener updates the locally
 * stored retry state. For a registration, the package's settings entry is rewritten as registered
 * with the token. For an unregistration, every entry with this token is removed from the stored
 * pending list. The listener is stored before the request goes out, so a reply that comes back at
 * once still finds it.
 */
package util;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.request.Request;
import app.upload.RequestCounter;
import protocol.RequestType;

/**
 * Registers and unregisters a device's push token with the server, and records the outcome in
 * LocalSettings so that ConnectHandler retries what is not done yet.
 */
public final class PushTokenSender {

    public static void register(final MilatroClient client, final String token, final String packageName, int requestId) {
        RequestCounter.statusListeners.put(requestId, new StatusListener() {
            @Override
            public void onSuccess() {
                JSONObject info = new JSONObject();
                try {
                    info.put("status", "registered");
                    // The stored value is then a JSON object such as
                    // {"status":"registered","token":"T1"}, which ClientTest checks for the word
                    // registered.
                    info.put("token", token);
                } catch (JSONException e) {
                    // A failed put is only printed, and the settings entry is still written with
                    // whatever the object holds.
                    e.printStackTrace();
                }
                // The key carries the package name, so each package keeps its own registration
                // record.
                LocalSettings.getInstance(client.context).set("push_register_" + packageName, info.toString());
            }
        });
        Request request = new Request(RequestType.PUSH_REGISTER);
        request.put("requestId", requestId);
        request.put("token", token);
        request.put("packageName", packageName);
        client.requestSender.send(request);
    }

    public static void unregister(final MilatroClient client, final String token, String packageName, String userId, int projectId, int requestId) {
        RequestCounter.statusListeners.put(requestId, new StatusListener() {
            @Override
            public void onSuccess() {
                LocalSettings settings = LocalSettings.getInstance(client.context);
                try {
                    // push_unregister holds a JSON array of objects with a token field, for
                    // example [{token:'T2',user_id:'u0',project_id:3}]. A new array keeps only
                    // entries whose token differs, so a list that loses its last entry is stored
                    // as "[]".
                    JSONArray tokens = new JSONArray(settings.get("push_unregister"));
                    JSONArray left = new JSONArray();
                    for (int i = 0; i < tokens.length(); i++) {
                        if (!token.equals(tokens.getJSONObject(i).optString("token"))) {
                            left.put(tokens.get(i));
                        }
                    }
                    settings.set("push_unregister", left.toString());
                } catch (JSONException e) {
                    // A parse failure leaves the stored list as it was.
                    e.printStackTrace();
                }
            }
        });
        Request request = new Request(RequestType.PUSH_UNREGISTER);
        request.put("requestId", requestId);
        request.put("token", token);
        request.put("packageName", packageName);
        request.put("userId", userId);
        request.put("projectId", projectId);
        client.requestSender.send(request);
    }
}
