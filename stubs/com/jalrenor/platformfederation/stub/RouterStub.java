package com.jalrenor.platformfederation.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the JFrog Router and the federation service behind it, on 127.0.0.1 and a free port:
 * topologies, readiness and full sync pages.
 */
public class RouterStub implements AutoCloseable {
    public final Map<String, String> topologies = new ConcurrentHashMap<>();
    public final List<String> syncBatches = new CopyOnWriteArrayList<>();
    public volatile Headers headers;
    private final HttpServer server;

    public RouterStub() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/pfed/api/v1/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        headers = exchange.getRequestHeaders();
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = "";
        int status = 200;
        if (path[4].equals("topology")) {
            body = topologies.getOrDefault(path[5], "");
            status = body.isEmpty() ? 404 : 200;
        } else if (path[4].equals("sync")) {
            syncBatches.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
