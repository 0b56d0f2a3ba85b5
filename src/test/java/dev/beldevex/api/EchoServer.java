package dev.beldevex.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A system under test on 127.0.0.1: answers every request with what it received, a header and a
 * cookie; a POST is answered with 201.
 */
public final class EchoServer implements AutoCloseable {
    private final HttpServer server;

    public EchoServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() then reads back. A backlog of 0
        // leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", EchoServer::echo);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void echo(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // An absent header prints as null. A received body that starts with a brace is inlined as
        // JSON, and any other body is quoted, so a GET gives "body":"".
        String body = String.format("{\"method\":\"%s\",\"path\":\"%s\",\"query\":\"%s\",\"token\":\"%s\","
                        + "\"cookie\":\"%s\",\"type\":\"%s\",\"body\":%s}",
                method, exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("X-Token"), exchange.getRequestHeaders().getFirst("Cookie"),
                exchange.getRequestHeaders().getFirst("Content-Type"),
                received.startsWith("{") ? received : "\"" + received + "\"");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("X-Trace", "trace-" + method);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + method.toLowerCase() + "; Path=/");
        // The length sent is the byte count of the UTF-8 body, not its character count. A POST
        // gets 201 and every other method gets 200.
        exchange.sendResponseHeaders("POST".equals(method) ? 201 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges that are still open.
        server.stop(0);
    }
}
