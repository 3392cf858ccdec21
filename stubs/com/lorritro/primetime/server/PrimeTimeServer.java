// Stand-in for the PrimeTime API server: a small HTTP server on loopback that takes the app's play events (POST /play/event, form fields playToken, event, position) and keeps them in order, to be read through events(), awaitEvents() and the log it prints.
package com.lorritro.primetime.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrimeTimeServer {

    /** One play event as the server received it. */
    public static class PlayEvent {
        public final String playToken;
        public final String event;
        public final int position;

        PlayEvent(String playToken, String event, int position) {
            this.playToken = playToken;
            this.event = event;
            this.position = position;
        }

        @Override
        public String toString() {
            return playToken + " " + event + " " + position;
        }
    }

    private final HttpServer server;
    private final List<PlayEvent> events = new ArrayList<>();

    /**
     * Starts on 127.0.0.1 at the given port; 0 takes a free one.
     */
    public PrimeTimeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/play/event", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = parseForm(exchange.getRequestBody());
                String token = form.get("playToken");
                String event = form.get("event");
                String position = form.get("position");
                if (!"POST".equals(exchange.getRequestMethod()) || token == null || event == null
                        || position == null || !position.matches("-?\\d+")) {
                    respond(exchange, 400, "{\"error\":\"playToken, event and position are required\"}");
                    return;
                }
                PlayEvent playEvent = new PlayEvent(token, event, Integer.parseInt(position));
                synchronized (events) {
                    events.add(playEvent);
                    events.notifyAll();
                }
                System.out.println("PrimeTime server: play event " + playEvent);
                respond(exchange, 200, "{\"status\":\"ok\"}");
            }
        });
        server.start();
    }

    /** The address to give the app as its API_URL setting, e.g. "http://127.0.0.1:40123/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The play events received so far, oldest first. */
    public List<PlayEvent> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** Waits up to timeoutMs until at least count events have been received; returns them. */
    public List<PlayEvent> awaitEvents(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (events) {
            while (events.size() < count && System.currentTimeMillis() < end) {
                events.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(events);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
