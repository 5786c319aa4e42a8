package com.mivorio.dev698257.app729053;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 for the tests: fixed answers, and one that waits halfway. */
final class TestServer implements AutoCloseable {
    final HttpServer server;
    /**
     * One latch for every slow path, so a single countDown releases them all.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts only requests to paths set up with serve; slow paths do not add to it.
     */
    final AtomicInteger requests = new AtomicInteger();

    TestServer() throws IOException {
        // A backlog of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers path with the body and content type. */
    TestServer serve(String path, String contentType, byte[] body) {
        // A context matches every path that starts with its path, and adding the same path twice
        // throws IllegalArgumentException.
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The length is sent up front; an empty body gives 0, which HttpServer takes as
            // chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    TestServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the first half of the body, then waits for release before the rest. */
    TestServer serveSlowly(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Integer halving puts the odd byte in the second part: an 11-byte body sends 5
                // bytes now and 6 after the wait.
                out.write(body, 0, body.length / 2);
                out.flush();
                // If the wait times out the rest is sent anyway, so a client that is never
                // released still gets the whole body after 10 seconds.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        return this;
    }

    @Override
    public void close() {
        // Opening the latch first lets any slow handler finish its write before stop(0) shuts the
        // server down.
        release.countDown();
        server.stop(0);
    }
}
