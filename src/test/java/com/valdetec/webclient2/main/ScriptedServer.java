/*
 * Tests point a client at base() and queue answers per path with on() before the requests arrive.
 * They then read requests, or call count(), to see which paths were called and with which
 * Authorization header. The server's handler threads all go through answer(), so the script map
 * and the request list are concurrent collections.
 */
package com.valdetec.webclient2.main;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A tiny HTTP server on a free loopback port for the network rules: each path answers from its
 * script of statuses and bodies (the last answer repeats), and every request is recorded as
 * "path Authorization".
 */
public final class ScriptedServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, Deque<Object[]>> scripts = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Runs on each request before it is answered. */
    public volatile Runnable beforeAnswer;

    public ScriptedServer() throws IOException {
        // Port 0 lets the system pick a free port, which base() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public ScriptedServer on(String path, int status, String body) {
        scripts.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Object[]{status, body});
        return this;
    }

    public long count(String path) {
        return requests.stream().filter(r -> r.startsWith(path + " ")).count();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // The leading slash is cut off, so a script registered as "user/get" answers the request
        // "/user/get".
        String path = exchange.getRequestURI().getPath().substring(1);
        requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
        if (beforeAnswer != null) {
            beforeAnswer.run();
        }
        Deque<Object[]> script = scripts.get(path);
        Object[] answer;
        // An answer is polled only while more than one is queued, so the last one stays to repeat.
        // The lock stops two requests from both seeing two answers and emptying the queue.
        synchronized (this) {
            answer = script == null ? new Object[]{404, ""} : script.size() > 1 ? script.poll() : script.peek();
        }
        byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A length of -1 tells HttpExchange that no body follows.
        exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
