/*
 * Runs an HTTP server inside the test process. Its handler records every request, then replies
 * with the body stored for that exact path, or with a 404 error body when none is stored. Tests
 * call answer before triggering a request and read the log afterwards through requestsTo. The log
 * and the answer maps are concurrent collections because the handler runs on the server's own
 * threads while tests read them.
 */
package com.valvonex.android;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' own HTTP server on 127.0.0.1: answers each path with the JSON body a test gives it
 * and records every request as "METHOD path?query body".
 */
class TestServer {
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            String path = exchange.getRequestURI().getPath();
            // The raw query keeps its percent-encoding, so the recorded text matches what was
            // sent.
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "")
                    + " " + body.toString("UTF-8"));
            byte[] answer = answers.get(path);
            byte[] bytes = answer != null ? answer : "{\"status\":\"error\",\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8);
            // Paths ending in .png are served as image/png so image answers load; all others are
            // served as JSON.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/json");
            // A stored answer uses its stored status, or 200 if none was given; a missing answer
            // gets 404.
            exchange.sendResponseHeaders(answer != null ? statuses.getOrDefault(path, 200) : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void answer(String path, String json) {
        answers.put(path, json.getBytes(StandardCharsets.UTF_8));
    }

    void answer(String path, int status, String json) {
        answer(path, json);
        statuses.put(path, status);
    }

    void answer(String path, byte[] body) {
        answers.put(path, body);
    }

    /** The recorded requests to the path, oldest first. */
    List<String> requestsTo(String path) {
        List<String> found = new CopyOnWriteArrayList<>();
        for (String request : requests) {
            // Token 1 of a record is the path plus query, and cutting at the question mark leaves
            // the path: "POST /login a=1" gives "/login".
            if (request.split(" ")[1].split("\\?")[0].equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    void stop() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
