// Plain stand-in of the HTTP file server (see the class comment).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in of the HTTP file server, for the tests. It listens on a loopback
 * port. POST /v1/file/upload?uploadType=multipart keeps the uploaded part by its file name and
 * answers {"r":0,"filename":"<url>/files/<name>"}, or {"r":refuse,"message":...} while refuse is
 * non-zero. A POST to any other path is taken as posted stats: its JSON body is recorded.
 */
public final class FileServerStub {
    public final HttpServer server;
    public final String url;
    /** Uploaded file contents by file name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The bodies of the stats posts, with the auth header added as "auth". */
    public final LinkedBlockingQueue<JSONObject> stats = new LinkedBlockingQueue<>();
    /** Non-zero makes uploads fail with this r. */
    public volatile int refuse;

    public FileServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/v1/file/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                upload(exchange);
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                    body.put("auth", exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH"));
                    stats.add(body);
                    reply(exchange, 200, "{\"r\":0}");
                } catch (JSONException e) {
                    reply(exchange, 400, "{\"r\":1,\"message\":\"not JSON\"}");
                }
            }
        });
        server.start();
    }

    public void upload(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if (refuse != 0) {
            reply(exchange, 200, "{\"r\":" + refuse + ",\"message\":\"Upload refused\"}");
            return;
        }
        // Bytes as ISO-8859-1 chars, one to one, so the part's content is cut out unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text);
        int start = text.indexOf("\r\n\r\n");
        if (!boundary.find() || !name.find() || start < 0) {
            reply(exchange, 400, "{\"r\":1,\"message\":\"No file part\"}");
            return;
        }
        int end = text.indexOf("\r\n--" + boundary.group(1), start + 4);
        files.put(name.group(1), text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        reply(exchange, 200, "{\"r\":0,\"filename\":\"" + url + "/files/" + name.group(1) + "\"}");
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public void close() {
        server.stop(0);
    }
}
