/*
 * Handles the server's reply to a connect request on the client's executor, branching on the
 * integer result "r". On 0 it marks the client authenticated, stores the user and project ids,
 * refreshes the ICE server list and the local user record, moves held requests into the send
 * queue, replays stored push register and unregister requests, notifies the connection listener
 * and uploads stored stats. On 15 it drops the current socket and opens a new one to the server
 * named in the reply, pointing the request sender and ping thread at it. Any other result drops
 * the socket and reports a coded error to the listener.
 */
package app.handlers;

import android.content.Context;

import b.IceServerInfo;
import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;
import net.PingThread;
import net.ReconnectHandler;
import net.RequestSender;
import net.SocketConnection;
import app.request.Request;
import app.store.ConversationStore;
import util.LocalSettings;
import util.PushTokenSender;
import app.upload.RequestCounter;
import util.ServerConfig;
import app.upload.VideoFrameConverter;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class ConnectHandler extends SignalingHandler {
    @Override
    public final void handle(final MilatroClient milatroClient, final Request request) {
        // All work runs as one task on the client's executor, so handle returns at once and the
        // steps below happen in order on that executor, not on the caller's thread.
        milatroClient.executor.execute(new Runnable() {
            @Override
            public final void run() {
                request.validate();
                final MilatroConnectionListener listener = milatroClient.connectionListener;
                request.validate();
                try {
                    // A reply without an integer "r" throws JSONException, which the outer catch
                    // prints, and then nothing else happens.
                    int r = request.getInt("r");
                    if (r == 0) {
                        milatroClient.authenticated = true;
                        JSONObject obj = new JSONObject();
                        String userId = request.getString("userId");
                        String name = request.optString("displayName");
                        // The project id stays 0 when the request has no body or the body has no
                        // "projectId" key.
                        int projectId = 0;
                        JSONObject body = request.body;
                        if (body != null) {
                            projectId = body.optInt("projectId", projectId);
                        }
                        int connectionId = request.getInt("connectionId");
                        boolean chatAgent = request.optBoolean("chatAgent");
                        obj.put("userId", userId);
                        obj.put("connectionId", connectionId);
                        // The static ICE server list on MilatroVideo is replaced only when the
                        // reply carries "ice_servers". Every entry needs "urls", "username" and
                        // "credential"; a missing one throws before the assignment below, so the
                        // old list stays and the rest of the handler is skipped.
                        JSONArray iceArray = request.optJSONArray("ice_servers");
                        if (iceArray != null) {
                            LinkedList<IceServerInfo> list = new LinkedList<>();
                            for (int i = 0; i < iceArray.length(); i++) {
                                JSONObject jsonObject = iceArray.getJSONObject(i);
                                String url = jsonObject.getString("urls");
                                String username = jsonObject.getString("username");
                                String credential = jsonObject.getString("credential");
                                list.add(new IceServerInfo(url, username, credential));
                            }
                            MilatroVideo.iceServers = list;
                        }
                        milatroClient.userId = userId;
                        milatroClient.projectId = projectId;
                        ConversationStore localStore = ConversationStore.getInstance(milatroClient.context);
                        // The local user record is created or updated. A non-empty display name
                        // overwrites the stored name; an empty or absent one leaves it unchanged,
                        // or unset for a new user.
                        User user = localStore.getUser(userId);
                        if (user == null) {
                            user = new User(userId);
                            if (!VideoFrameConverter.isEmpty(name)) {
                                user.setName(name);
                            }
                            localStore.insertUser(user);
                        } else {
                            if (!VideoFrameConverter.isEmpty(name)) {
                                user.setName(name);
                            }
                            localStore.updateUser(user);
                        }
                        RequestSender queue = milatroClient.requestSender;
                        if (queue != null) {
                            // Move pending requests to the send queue.
                            while (!queue.pendingQueue.isEmpty()) {
                                try {
                                    Request pending = queue.pendingQueue.take();
                                    queue.sendQueue.put(pending);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Context context = milatroClient.context;
                        String packageName = context.getPackageName();
                        // The setting under "push_register_" plus the package name holds a JSON
                        // object with "status" and "token". A registration is sent unless the
                        // status is exactly "registered", and bad JSON only skips this step.
                        String pushToken = LocalSettings.getInstance(context).get("push_register_" + packageName);
                        if (pushToken != null) {
                            try {
                                JSONObject infoObj = new JSONObject(pushToken);
                                String status = infoObj.getString("status");
                                if (status == null || !status.equals("registered")) {
                                    String deviceToken = infoObj.getString("token");
                                    int requestId;
                                    // The shared counter is bumped under its lock so each push
                                    // request gets its own id: a count of 41 becomes 42, and 42 is
                                    // the id sent.
                                    synchronized (RequestCounter.lock) {
                                        RequestCounter.count = requestId = RequestCounter.count + 1;
                                    }
                                    PushTokenSender.register(milatroClient, deviceToken, packageName, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The "push_unregister" setting holds a JSON array of objects with
                        // "token", "user_id" and "project_id". Each entry sends its own unregister
                        // call with a fresh request id, and a malformed entry stops the entries
                        // after it.
                        String pushUnregTokens = LocalSettings.getInstance(context).get("push_unregister");
                        if (pushUnregTokens != null) {
                            try {
                                JSONArray tokens = new JSONArray(pushUnregTokens);
                                for (int i = 0; i < tokens.length(); i++) {
                                    JSONObject tokenObj = tokens.getJSONObject(i);
                                    String token = tokenObj.getString("token");
                                    String uid = tokenObj.getString("user_id");
                                    int pid = tokenObj.getInt("project_id");

                                    int requestId;
                                    synchronized (RequestCounter.lock) {
                                        RequestCounter.count = requestId = RequestCounter.count + 1;
                                    }
                                    PushTokenSender.unregister(milatroClient, token, packageName, uid, pid, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The first successful connect reports false to the listener and starts
                        // the ping thread if it is not running. Later successful connects report
                        // true and leave the ping thread alone. In both cases a chat agent also
                        // fetches chat requests.
                        if (!milatroClient.connectedBefore) {
                            milatroClient.connectedBefore = true;
                            if (listener != null)
                                listener.onConnectionConnected(milatroClient, false);
                            PingThread pingThread = milatroClient.pingThread;
                            if (!pingThread.running) {
                                pingThread.start();
                            }
                            if (chatAgent) {
                                milatroClient.getChatRequests(new ChatRequestsCallback(milatroClient));
                            }
                        } else {
                            if (listener != null)
                                listener.onConnectionConnected(milatroClient, true);
                            if (chatAgent) {
                                milatroClient.getChatRequests(new ChatRequestsCallback(milatroClient));
                            }
                        }
                        // The "stats" setting holds a JSON array of objects. Only the first key of
                        // each object is used, as the stats key, and its array value is what gets
                        // uploaded.
                        String statsQueue = LocalSettings.getInstance(context)
                                .get("stats");

                        if (statsQueue != null && statsQueue.length() > 0) {
                            final JSONArray queueArray = new JSONArray(statsQueue);
                            if (queueArray.length() > 0) {
                                for (int i = 0; i < queueArray.length(); i++) {
                                    final JSONObject value = queueArray.getJSONObject(i);
                                    final String key = value.keys().next();
                                    JSONArray vals = value.getJSONArray(key);
                                    if (vals != null) {
                                        if (vals.length() > 0) {
                                            // A list of 60 or fewer entries goes in one call. A
                                            // longer one is sent whenever j reaches a nonzero
                                            // multiple of 60 and at the last index: with 130
                                            // entries, calls go out at j = 60 (61 entries), j =
                                            // 120 (60 entries) and j = 129 (9 entries).
                                            if (vals.length() > 60) {
                                                // Send large stats lists in chunks.
                                                JSONArray temp = new JSONArray();
                                                for (int j = 0; j < vals.length(); j++) {
                                                    JSONObject obj2 = vals.getJSONObject(j);
                                                    temp.put(obj2);
                                                    if ((j > 0 && j % 60 == 0) || j == vals.length() - 1) {
                                                        VideoFrameConverter.sendStats(context, milatroClient.token, key, milatroClient.statsUrl, temp);
                                                        temp = new JSONArray();
                                                    }
                                                }
                                            } else {
                                                VideoFrameConverter.sendStats(context, milatroClient.token, key, milatroClient.statsUrl, vals);
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    } else {
                        // Every nonzero result, the server change included, tears down the current
                        // connection. Its reconnect handler is switched off first, so the flag is
                        // already off when disconnect runs.
                        SocketConnection conn = milatroClient.connection;
                        if (conn != null) {
                            ReconnectHandler reconnectHandler = conn.reconnectHandler;
                            if (reconnectHandler != null) {
                                reconnectHandler.enabled = false;
                            }
                            conn.disconnect();
                        }
                        if (r == 15) {
                            // Change server.
                            String strServerAddr = request.getString("change_to_server");
                            // URI.getPort returns -1 when the address has no explicit port, and
                            // that value is stored in ServerConfig as is.
                            URI uri = new URI(strServerAddr);

                            ServerConfig.address = new SocketAddress(uri.getHost(), uri.getPort(), uri.getHost());

                            milatroClient.q = 0;
                            milatroClient.r = -1;
                            String ip = ServerConfig.address.getIp();
                            String ipv4 = "";
                            String ipv6 = "";

                            try {
                                // The host is resolved to all of its addresses. The last IPv4 and
                                // the last IPv6 address found are kept, and a lookup failure
                                // leaves both empty.
                                InetAddress[] addresses = InetAddress.getAllByName(ip);
                                if (addresses != null) {
                                    for (final InetAddress inetAddress : addresses) {
                                        if (inetAddress != null) {
                                            if (inetAddress instanceof Inet4Address) {
                                                ipv4 = inetAddress.getHostAddress();
                                            } else if (inetAddress instanceof Inet6Address) {
                                                ipv6 = inetAddress.getHostAddress();
                                            }
                                        }
                                    }
                                }
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }

                            boolean isIpv4Support = false;
                            try {
                                final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                                if (interfaces != null) {
                                    while (interfaces.hasMoreElements()) {
                                        final NetworkInterface networkInterface = interfaces.nextElement();
                                        final Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                                        if (addresses != null) {
                                            while (addresses.hasMoreElements()) {
                                                final InetAddress address = addresses.nextElement();
                                                final String sAddr = address.getHostAddress();
                                                // An address counts as IPv4 when it is not loopback
                                                // and its text form is shorter than 17 characters;
                                                // dotted IPv4 text is at most 15 characters, while
                                                // most IPv6 text is longer.
                                                final boolean isIPv4 = sAddr != null && !address.isLoopbackAddress() && sAddr.length() < 17;
                                                if (isIPv4) {
                                                    isIpv4Support = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                            // The resolved address of the device's family is preferred. If that
                            // family did not resolve, ip keeps the plain host string: a device
                            // with only IPv6 addresses uses the resolved IPv6 address, or the host
                            // name if there is none.
                            if (isIpv4Support) {
                                if (ipv4.length() > 0) ip = ipv4;
                            } else {
                                if (ipv6.length() > 0) ip = ipv6;
                            }

                            // milatroClient.connection still holds the old connection here, so its
                            // options carry over. This must run before the reassignment below.
                            SocketConnection newConn = new SocketConnection(new ReconnectHandler(milatroClient), ip,
                                    ServerConfig.address.getPort(), milatroClient.connection.options,
                                    ServerConfig.address.getSslAcceptedIP());

                            // The request sender and ping thread get the new connection as well,
                            // so their traffic goes over the new socket rather than the closed
                            // one.
                            milatroClient.connection = newConn;

                            RequestSender queue = milatroClient.requestSender;
                            if (queue != null) {
                                queue.connection = newConn;
                            }

                            PingThread ping = milatroClient.pingThread;
                            if (ping != null) {
                                ping.connection = newConn;

                            }

                            try {
                                // A failure to start the new connection is only printed. The
                                // return still skips the error reporting below, because a server
                                // change is not an authentication failure.
                                newConn.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        milatroClient.i = false;
                        if (listener != null) {
                            // Codes 1 to 8 and 10 to 12 get their own message, while 9 and any
                            // unknown code fall to the generic one. Code 6 also asks the listener
                            // for a new token. With no listener, the error is dropped.
                            switch (r) {
                                case 1:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "Access token is missing."));
                                    break;
                                case 2:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "Access token can not be decoded."));
                                    break;
                                case 3:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "Access token format is invalid."));
                                    break;
                                case 4:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "HS256 must be used to generate the access token."));
                                    break;
                                case 5:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "API key is not found."));
                                    break;
                                case 6:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "Access token is expired or invalid."));
                                    listener.onRequestNewToken(milatroClient);
                                    break;
                                case 7:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "Access token payload is incorrect."));
                                    break;
                                case 8:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "Project is not found."));
                                    break;
                                case 10:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "Invalid signature."));
                                    break;
                                case 11:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "Account expired."));
                                    break;
                                case 12:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "Account deactivated."));
                                    break;
                                default:
                                    listener.onConnectionError(milatroClient, new MilatroError(r, "Authentication failed."));
                                    break;
                            }
                        }
                    }

                } catch (JSONException | URISyntaxException e) {
                    // JSON errors anywhere in the steps above, and a malformed change_to_server
                    // URI, end up here. They abort only the steps after the failure, and steps
                    // already done are not undone.
                    e.printStackTrace();
                }
            }
        });
    }
}
