/*
 * Runs a JDK HttpServer on a free loopback port. One handler logs every request and answers from
 * class path resources under /playback. A media segment path with no resource gets its own path as
 * a small body so the player can fetch it; any other missing path gets 404. Tests build URLs with
 * url, read a copy of the log with requests, and stop the server at once with close.
 */
package com.branovex.android.player;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: serves the test resources under /playback on 127.0.0.1 and records each request.
 * Media segments (.m4s, .ts, Smooth Streaming fragments) are a few bytes each: the player decodes nothing.
 */
final class ContentServer implements Closeable {

    static final class Request {
        final String path;
        final String query;
        final Headers headers;

        Request(String path, String query, Headers headers) {
            this.path = path;
            this.query = query;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    ContentServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back. Backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The handler runs on server threads while tests read the list, so both sides lock
                // on it.
                synchronized (requests) {
                    requests.add(new Request(path, exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders()));
                }
                byte[] body = read("/playback" + path);
                // For example, /drm/video_1.m4s with no resource is answered with the 16 bytes of
                // its own path.
                if (body == null && (path.endsWith(".m4s") || path.endsWith(".ts") || path.contains("Fragments("))) {
                    body = path.getBytes("UTF-8");
                }
                if (body == null) {
                    // A length of -1 tells HttpServer there is no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    List<Request> requests() {
        synchronized (requests) {
            // Returns a copy, so callers can iterate while requests keep arriving.
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * Returns null rather than throwing when the resource is absent; the handler then falls back
     * to a segment body or a 404.
     */
    static byte[] read(String resource) throws IOException {
        try (InputStream in = ContentServer.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
