package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers, none of which can be had here: one in-process HTTP server on the
 * port that the app's host settings name. It answers the startup check-in with the policy that
 * stubs/policies.json gives for the app id, keeps the error and event uploads, serves the files of a
 * folder for package downloads (with Range), and keeps the MAM server's record of each terminal:
 * application, audit, approval by the operator, access token and authorization. It prints what it receives.
 */
public final class StubServer {
    private static final String[] CHECK_IN_KEYS = {"reportMethod", "pushMes", "mySpaceStatus",
            "mySpaceMoreApp", "widgetStatus", "widgetAdStatus", "appParam", "eraseData", "newAppUrl"};

    /** The check-in answer for each app id. */
    public final JSONObject policies;
    public final List<String> errors = new CopyOnWriteArrayList<String>();
    public final List<String> events = new CopyOnWriteArrayList<String>();
    /** The folder that /download/ serves. */
    public volatile File downloads;
    /** The operator's setting: approve each terminal as soon as it applies. */
    public volatile boolean autoApprove;
    /** While set, the MAM routes give no answer. */
    public volatile boolean mamDown;

    private final Map<String, Terminal> terminals = new ConcurrentHashMap<String, Terminal>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer server;

    private static final class Terminal {
        volatile String auditSid;
        volatile String accessToken;
        volatile String authSid;
    }

    public StubServer(int port) throws IOException, JSONException {
        policies = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/policies.json")),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/widgetStartup/postData/", exchange -> {
            String appId = read(exchange).split(";")[0];
            answer(exchange, 200, checkIn(appId).toString());
        });
        server.createContext("/anError/byFile/", exchange -> keep(exchange, errors));
        server.createContext("/anEvent/byFile/", exchange -> keep(exchange, events));
        server.createContext("/download/", this::download);
        server.createContext("/term/", this::mam);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The operator approves the terminal of this token; its audit then grants the returned access token. */
    public String approve(String token) {
        Terminal terminal = terminals.computeIfAbsent(token, key -> new Terminal());
        terminal.authSid = "auth-" + ids.incrementAndGet();
        terminal.accessToken = UUID.randomUUID().toString();
        return terminal.accessToken;
    }

    private JSONObject checkIn(String appId) {
        JSONObject policy = policies.optJSONObject(appId);
        if (policy != null) {
            return policy;
        }
        try {
            JSONObject error = new JSONObject().put("status", "error").put("info", "error");
            for (String key : CHECK_IN_KEYS) {
                error.put(key, "");
            }
            return error;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void keep(HttpExchange exchange, List<String> kept) throws IOException {
        kept.add(read(exchange));
        answer(exchange, 200, "{\"status\":\"success\"}");
    }

    private void download(HttpExchange exchange) throws IOException {
        read(exchange);
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        File file = new File(downloads, name);
        if (downloads == null || !file.isFile()) {
            answer(exchange, 404, "");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(exchange, 200, data);
            return;
        }
        int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
        if (from >= data.length) {
            answer(exchange, 416, "");
            return;
        }
        exchange.getResponseHeaders().set("Content-Range",
                "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        send(exchange, 206, Arrays.copyOfRange(data, from, data.length));
    }

    private void mam(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : read(exchange).split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        if (mamDown) {
            answer(exchange, 503, "");
            return;
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 4) {
            answer(exchange, 404, "");
            return;
        }
        String token = path[2];
        Terminal terminal = terminals.get(token);
        try {
            JSONObject reply = new JSONObject();
            switch (path[3]) {
                case "authSid":
                    boolean granted = terminal != null && terminal.accessToken != null;
                    if ("POST".equals(exchange.getRequestMethod())) {
                        granted = granted && md5(terminal.accessToken + terminal.authSid).equals(form.get("md5Code"));
                    }
                    reply.put("status", "ok").put("info", new JSONObject()
                            .put("AuthStatus", granted ? "auth" : "audit")
                            .put("AuthSid", granted ? terminal.authSid : ""));
                    break;
                case "apply":
                    terminal = terminals.computeIfAbsent(token, key -> new Terminal());
                    terminal.auditSid = "audit-" + ids.incrementAndGet();
                    if (autoApprove) {
                        approve(token);
                    }
                    reply.put("status", "ok").put("info", new JSONObject().put("AuditSid", terminal.auditSid));
                    break;
                case "audit":
                    if (terminal == null || !form.get("auditSid").equals(terminal.auditSid)) {
                        reply.put("status", "refused").put("code", 403).put("message", "没有此终端的授权申请");
                    } else if (terminal.accessToken == null) {
                        reply.put("status", "waiting").put("code", 202).put("message", "授权申请审核中，请等待管理员批准");
                    } else {
                        reply.put("status", "granted").put("accessToken", terminal.accessToken);
                    }
                    break;
                default:
                    answer(exchange, 404, "");
                    return;
            }
            answer(exchange, 200, reply.toString());
        } catch (JSONException e) {
            answer(exchange, 500, "");
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("stub <- " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        return body;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
