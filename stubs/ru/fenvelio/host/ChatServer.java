/*
 * Stand-in for the chat server at https://server.example and https://messenger.example: an
 * in-process HTTP server on 127.0.0.1 at a free port with just the /v1/chat endpoints the app
 * calls, and the routing that sends those two https hosts (and no other) to it.
 */
package ru.fenvelio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer {
    /** Devices by profile token: the last registration each token made. */
    public static final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Declines as "token callId". */
    public static final List<String> declines = new ArrayList<>();
    /** Uploaded files by attachment id. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final Pattern DECLINE = Pattern.compile("/v1/chat/calls/([a-f0-9]{32})/decline");
    private static final Pattern UPLOAD = Pattern.compile("/v1/chat/contacts/([a-f0-9]{32})/files");
    private static final Pattern FILE = Pattern.compile("/v1/chat/files/([a-f0-9]{32})");
    private static HttpServer server;
    private static volatile boolean down;

    /** Starts the server once per JVM and routes the app's two https hosts to it. */
    public static synchronized void start() throws IOException {
        down = false;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/chat/", ChatServer::handle);
        server.start();
        int port = server.getAddress().getPort();
        // Built before the factory is set, so it keeps the JDK's own https handler for other hosts.
        URL other = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if ("server.example".equals(url.getHost()) || "messenger.example".equals(url.getHost())) {
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
                return new URL(other, url.toExternalForm()).openConnection();
            }
        });
    }

    /** While down, every request is answered 503, as a server that cannot serve. */
    public static void down(boolean value) {
        down = value;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String token = exchange.getRequestHeaders().getFirst("X-FenveLio-Token");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher decline = DECLINE.matcher(path);
            Matcher upload = UPLOAD.matcher(path);
            Matcher file = FILE.matcher(path);
            if (down) {
                send(exchange, 503, new JSONObject().put("error", "unavailable"));
            } else if (token == null || !token.matches("[a-fA-F0-9]{64}")) {
                send(exchange, 401, new JSONObject().put("error", "unauthorized"));
            } else if (method.equals("POST") && path.equals("/v1/chat/mobile/device")) {
                JSONObject device = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (String key : new String[] {"id", "token"}) device.getString(key);
                devices.put(token, device);
                send(exchange, 200, new JSONObject().put("available", true));
            } else if (method.equals("GET") && path.equals("/v1/chat/calls")) {
                JSONArray calls = new JSONArray();
                synchronized (declines) {
                    for (String item : declines) {
                        if (item.startsWith(token + " ")) {
                            calls.put(new JSONObject().put("id", item.substring(65)).put("state", "declined"));
                        }
                    }
                }
                send(exchange, 200, new JSONObject().put("calls", calls));
            } else if (method.equals("POST") && decline.matches()) {
                synchronized (declines) {
                    declines.add(token + " " + decline.group(1));
                }
                send(exchange, 200, new JSONObject().put("declined", true));
            } else if (method.equals("POST") && upload.matches()) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if (body.length == 0 || query.get("name") == null) {
                    send(exchange, 400, new JSONObject().put("error", "empty"));
                    return;
                }
                String id = UUID.randomUUID().toString().replace("-", "");
                files.put(id, body);
                StringBuilder sha = new StringBuilder();
                for (byte item : MessageDigest.getInstance("SHA-256").digest(body)) {
                    sha.append(String.format("%02x", item & 0xff));
                }
                send(exchange, 200, new JSONObject().put("attachment", new JSONObject()
                        .put("id", id).put("name", query.get("name")).put("size", body.length)
                        .put("sha256", sha).put("contact", upload.group(1))
                        .put("clientId", query.get("clientId"))));
            } else if (method.equals("GET") && file.matches()) {
                byte[] stored = files.get(file.group(1));
                if (stored == null) {
                    send(exchange, 404, new JSONObject().put("error", "not found"));
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, stored.length);
                exchange.getResponseBody().write(stored);
            } else {
                send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception error) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                result.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
