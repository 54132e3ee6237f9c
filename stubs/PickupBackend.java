// Stand-in for the pickup backend that the notification's Accept button posts to; the real server can't be had
// here. It runs on the JDK's own HTTP server on a free loopback port and assigns requests to marshals.
package com.ralvizo.marshal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PickupBackend implements AutoCloseable {
    private static final Pattern PATH = Pattern.compile("/api/service-requests/([^/]+)/(bid|accept-pickup)");

    /** What one request sent: its path, Authorization header and body. */
    public static final class Received {
        public final String path;
        public final String authorization;
        public final String body;

        Received(String path, String authorization, String body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    /** Request id to the marshal it is assigned to. */
    public final Map<String, String> assigned = new ConcurrentHashMap<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PickupBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The base URL to give the app, ending in /api. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        received.add(new Received(path, exchange.getRequestHeaders().getFirst("Authorization"), body));
        Matcher matcher = PATH.matcher(path);
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || !matcher.matches()) {
            status = 404;
        } else {
            String marshalId;
            try {
                marshalId = new JSONObject(body).optString("marshalId");
            } catch (JSONException e) {
                marshalId = "";
            }
            if (marshalId.isEmpty()) {
                status = 400;
            } else {
                String holder = assigned.putIfAbsent(matcher.group(1), marshalId);
                status = holder != null && !holder.equals(marshalId) ? 409 : matcher.group(2).equals("bid") ? 201 : 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
