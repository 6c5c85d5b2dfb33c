/*
 * Runs a JDK HttpServer on the loopback interface at a port the system picks, and answers each
 * registered path with a fixed status, content type and body after an adjustable delay. Tests
 * build addresses with url, register answers with serve, read how many requests arrived, and close
 * the server when done.
 */
package com.cyrevik.bukhatir;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on this machine's loopback address, for the app to fetch from in tests.
 */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because handlers read it on the server's threads while the test thread sets it.
     */
    private volatile long delayMillis;

    LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, int status, String contentType, String body) {
        // ISO-8859-1 turns each char up to U+00FF into exactly one byte, so the body is as many
        // bytes as the string has chars.
        serve(path, status, contentType, body.getBytes(StandardCharsets.ISO_8859_1));
    }

    void serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            // Counted before the delay, so a request already shows in requests() while its answer
            // is still held back.
            requests.incrementAndGet();
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is announced up front; with HttpServer a zero-length body is sent chunked
            // instead.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Answers every request this much later.
     */
    void delayResponses(long millis) {
        delayMillis = millis;
    }

    int requests() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
