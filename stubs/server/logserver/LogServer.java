package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Stand-in for the log SDK's server (not rebuilt here): a plain HTTP server on this machine. It
 * takes uploaded log files under /norredex/client/log/upload (code 0, or 20003 for a file it
 * already holds) and hands out log tasks under /norredex/client/log/task as
 * {code, message, result: {logTaskId}}. The SDK finds it through the system property
 * norredex.host. Run it alone with: java logserver.LogServer [port]
 */
public class LogServer {

    public static final int PORT = 18081;
    static final int ALREADY_HELD = 20003;
    static final int REFUSED = 40003;

    /** One uploaded file, with the headers that came with it. */
    public static final class Upload {
        public final Map<String, String> headers;
        public final String content;

        Upload(Map<String, String> headers, String content) {
            this.headers = headers;
            this.content = content;
        }
    }

    public final List<Upload> uploads = new ArrayList<>();
    private final Set<String> held = new HashSet<>();
    private final Queue<Long> tasks = new ArrayDeque<>();
    /** Test hook: refuse uploads, as a server that does not accept this app would. */
    public volatile boolean refuseUploads;
    /** Test hook: runs when an upload has arrived, before it is answered. */
    public volatile Runnable onUpload;
    private HttpServer server;

    /** A log task for the next device that polls. */
    public synchronized void addTask(long logTaskId) {
        tasks.add(logTaskId);
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/norredex/client/log/upload", this::upload);
        server.createContext("/norredex/client/log/task", this::task);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Runnable hook = onUpload;
        if (hook != null) {
            hook.run();
        }
        Map<String, String> headers = new java.util.TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        int code;
        synchronized (this) {
            if (refuseUploads) {
                code = REFUSED;
            } else {
                String key;
                try {
                    key = headers.get("norredex-deviceid") + "/" + headers.get("norredex-logdate") + "/"
                            + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
                } catch (Exception e) {
                    throw new IOException(e);
                }
                code = held.add(key) ? 0 : ALREADY_HELD;
                if (code == 0) {
                    uploads.add(new Upload(headers, new String(body, StandardCharsets.UTF_8)));
                }
            }
        }
        answer(exchange, "{\"code\":" + code + ",\"message\":\"" + (code == REFUSED ? "refused" : "success")
                + "\",\"result\":null}");
    }

    private void task(HttpExchange exchange) throws IOException {
        Long task;
        synchronized (this) {
            task = tasks.poll();
        }
        answer(exchange, "{\"code\":0,\"message\":\"success\",\"result\":{\"logTaskId\":" + task + "}}");
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] reply = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new LogServer().start(port);
        System.out.println("log server stand-in on http://127.0.0.1:" + port + "/");
    }
}
