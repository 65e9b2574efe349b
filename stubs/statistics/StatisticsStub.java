/*
 * Stand-in for the statistics and bug-report server, which can't be had here. It keeps every body
 * the app posts, by path (/statistics, /user_statistics, /bug_report), and answers "OK", which the
 * app takes as the server having taken it. While refusing, it answers 503 with no body and keeps
 * nothing.
 */
package statistics;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsStub {
    private final HttpServer server;
    private final Map<String, List<String>> received = new HashMap<>();
    private volatile boolean refusing = false;

    public StatisticsStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (refusing ? "" : "OK").getBytes(StandardCharsets.UTF_8);
            if (!refusing && exchange.getRequestMethod().equals("POST"))
                received(exchange.getRequestURI().getPath()).add(body);
            exchange.sendResponseHeaders(refusing ? 503 : 200, refusing ? -1 : answer.length);
            try (OutputStream outputStream = exchange.getResponseBody()) {
                outputStream.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /** The bodies posted to the path, oldest first. */
    public synchronized List<String> received(String path) {
        return received.computeIfAbsent(path, key -> Collections.synchronizedList(new ArrayList<>()));
    }
}
