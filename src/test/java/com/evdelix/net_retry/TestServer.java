package com.evdelix.net_retry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A server on 127.0.0.1 that records each request and answers with status and body. */
public class TestServer {

    public static class Received {
        public String method;
        public String uri;
        public Headers headers;
        public String body;
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    /**
     * volatile because the handler reads status and body on the server's thread while the test
     * sets them.
     */
    public volatile int status = 200;
    public volatile String body = "ok";
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so all requests land in this handler.
        server.createContext("/", exchange -> {
            Received r = new Received();
            r.method = exchange.getRequestMethod();
            r.uri = exchange.getRequestURI().toString();
            r.headers = exchange.getRequestHeaders();
            r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(r);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper, its clock going on, until done holds (10 s of real time at most). */
    public static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, about 10 s of real time. Each round advances the
        // looper clock 100 ms, allowing up to 100 s of looper time.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked again after the loop, so a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }
}
