/*
 * Stand-in for the OOTP open API server, which can't be had here. It keeps messages and files in memory, checks the
 * SDK's request signature and serves only what the client SDK calls. See README.
 */
package org.teltatec.ootp.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class StubServer {
    static final String PREFIX = "x-ootp-";
    static final String OPEN = "/ootpapi/open";
    static final String MESSAGES = OPEN + "/exs/api/messages";
    static final String FILES = OPEN + "/file-api";
    static final String OBJECTS = "/objects/";
    static final Set<String> SIGNER_HEADERS = Set.of(PREFIX + "access-key", PREFIX + "date", PREFIX + "signature");
    static final String SENT = "SENT", ACKED = "ACKED", RETURNED = "RETURNED";

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final ObjectMapper json = new ObjectMapper();
    private final Properties apps;
    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, Message> messages = new TreeMap<>();
    private final Map<String, Content> files = new TreeMap<>();

    /** A request that fails with an HTTP status. */
    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A stored body with the metadata headers it came with (lower-case names). */
    static class Content {
        final byte[] body;
        final Map<String, String> headers;

        Content(byte[] body, Map<String, String> headers) {
            this.body = body;
            this.headers = headers;
        }
    }

    static class Message extends Content {
        final long id;
        final String from;
        final String to;
        final String type;
        boolean delivered;
        String status = SENT;
        Object errInfo;

        Message(long id, String from, byte[] body, Map<String, String> headers) {
            super(body, headers);
            this.id = id;
            this.from = from;
            this.to = headers.get(PREFIX + "exs-to");
            this.type = headers.get(PREFIX + "exs-type");
        }
    }

    public StubServer(int port, Properties apps) throws IOException {
        this.apps = apps;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Properties apps = new Properties();
        try (InputStream in = StubServer.class.getResourceAsStream("/apps.properties")) {
            apps.load(in);
        }
        new StubServer(port, apps).start();
        System.out.println("Stand-in OOTP open API server on http://localhost:" + port + ", apps: " + apps.keySet());
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        // v1 message calls answer errors in their wrapper, but for GET of a message, read as the message itself
        boolean wrapped = path.startsWith(MESSAGES) && path.endsWith("/v1")
                && !("GET".equals(method) && path.equals(MESSAGES + "/v1"));
        try {
            if (path.startsWith(OBJECTS) && "GET".equals(method)) {
                serveObject(ex, path.substring(OBJECTS.length()));
                return;
            }
            if (!path.startsWith(OPEN + "/")) {
                throw new Failure(404, "not found: " + path);
            }
            String caller = authenticate(ex, method, path);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith(MESSAGES + "/")) {
                messages(ex, caller, method, path.substring(MESSAGES.length()), body);
            } else if (path.startsWith(FILES + "/")) {
                files(ex, caller, method, path.substring(FILES.length()), body);
            } else if (path.equals(OPEN + "/echo") && "POST".equals(method)) {
                echo(ex, body);
            } else {
                throw new Failure(404, "not found: " + method + " " + path);
            }
        } catch (Failure f) {
            if (wrapped && f.status != 403) {
                writeJson(ex, 200, wrapper(false, f.status, f.getMessage(), null));
            } else {
                writeJson(ex, f.status, Map.of("error", f.getMessage()));
            }
        } catch (RuntimeException e) {
            writeJson(ex, 400, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    /** Checks the signature scheme of the README and returns the calling app. */
    private String authenticate(HttpExchange ex, String method, String path) {
        Headers headers = ex.getRequestHeaders();
        String accessKey = headers.getFirst(PREFIX + "access-key");
        String date = headers.getFirst(PREFIX + "date");
        String signature = headers.getFirst(PREFIX + "signature");
        String secret = accessKey == null ? null : apps.getProperty(accessKey);
        if (secret == null || date == null || signature == null) {
            throw new Failure(403, "unknown access key or unsigned request");
        }
        String expected = hmacSM3(secret, method + "\n" + path + "\n" + date + "\n" + accessKey);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            throw new Failure(403, "signature does not match");
        }
        return accessKey;
    }

    static String hmacSM3(String secret, String stringToSign) {
        try {
            Mac mac = Mac.getInstance("HmacSM3", BC);
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSM3"));
            return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void messages(HttpExchange ex, String caller, String method, String sub, byte[] body) throws IOException {
        if (!sub.endsWith("/v1") && !sub.endsWith("/v2")) {
            throw new Failure(404, "not found: " + sub);
        }
        boolean v1 = sub.endsWith("/v1");
        String action = sub.substring(0, sub.length() - 3);
        switch (method + " " + action) {
            case "PUT ":
                send(ex, caller, v1, body);
                break;
            case "POST ":
                poll(ex, caller, v1, body);
                break;
            case "GET ": {
                Message m = addressedTo(caller, queryParam(ex, "id"));
                Headers headers = ex.getResponseHeaders();
                m.headers.forEach(headers::set);
                headers.set(PREFIX + "exs-id", String.valueOf(m.id));
                headers.set(PREFIX + "exs-from", m.from);
                write(ex, 200, m.body);
                break;
            }
            case "GET /info":
                info(ex, caller, v1);
                break;
            case "POST /ack":
            case "POST /ret":
                ackOrRet(ex, caller, v1, action.equals("/ret"), body);
                break;
            default:
                throw new Failure(404, "not found: " + method + " " + sub);
        }
    }

    private void send(HttpExchange ex, String caller, boolean v1, byte[] body) throws IOException {
        Message m = new Message(ids.incrementAndGet(), caller, body, metadataHeaders(ex.getRequestHeaders()));
        if (m.to == null || m.type == null) {
            throw new Failure(400, "exs-to and exs-type are required");
        }
        messages.put(m.id, m);
        if (v1) {
            ex.getResponseHeaders().set(PREFIX + "exs-id", String.valueOf(m.id));
            writeJson(ex, 200, wrapper(true, 0, null, null));
        } else {
            writeJson(ex, 200, Map.of("id", String.valueOf(m.id)));
        }
    }

    private void poll(HttpExchange ex, String caller, boolean v1, byte[] body) throws IOException {
        Map<?, ?> request = json.readValue(body, Map.class);
        int limit = request.get("limit") == null ? 100 : ((Number) request.get("limit")).intValue();
        boolean full = Boolean.TRUE.equals(request.get("full"));
        long after = request.get("latestId") == null ? 0 : Long.parseLong(String.valueOf(request.get("latestId")));
        List<Message> matching = messages.values().stream()
                .filter(m -> caller.equals(m.to) && SENT.equals(m.status) && m.id > after && (full || !m.delivered))
                .collect(Collectors.toList());
        List<Message> batch = matching.subList(0, Math.min(limit, matching.size()));
        List<Map<String, Object>> result = new ArrayList<>();
        for (Message m : batch) {
            m.delivered = true;
            if (Boolean.TRUE.equals(request.get("autoAck"))) {
                m.status = ACKED;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            String text = new String(m.body, StandardCharsets.UTF_8);
            if (v1) {
                item.put("id", m.id);
                item.put("bizType", m.type);
                item.put("fromSysId", m.from);
                item.put("contentType", m.headers.get("content-type"));
                item.put("msgBody", text);
            } else {
                item.put("id", String.valueOf(m.id));
                item.put("type", m.type);
                item.put("from", m.from);
                item.put("contentType", m.headers.get("content-type"));
                item.put("body", text);
            }
            result.add(item);
        }
        if (matching.size() > batch.size()) {
            ex.getResponseHeaders().set(PREFIX + "exs-latest-id", String.valueOf(batch.get(batch.size() - 1).id));
        }
        writeJson(ex, 200, v1 ? wrapper(true, 0, null, result) : result);
    }

    private void info(HttpExchange ex, String caller, boolean v1) throws IOException {
        Message m = find(queryParam(ex, "id"));
        if (!caller.equals(m.to) && !caller.equals(m.from)) {
            throw new Failure(404, "no such message: " + m.id);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", String.valueOf(m.id));
        info.put("type", m.type);
        info.put("from", m.from);
        info.put("to", m.to);
        info.put("contentType", m.headers.get("content-type"));
        info.put("contentLength", m.body.length);
        info.put("status", m.status);
        info.put("errInfo", m.errInfo);
        writeJson(ex, 200, v1 ? wrapper(true, 0, null, info) : info);
    }

    private void ackOrRet(HttpExchange ex, String caller, boolean v1, boolean ret, byte[] body) throws IOException {
        Map<?, ?> request = json.readValue(body, Map.class);
        List<?> idList = request.get("id") != null ? List.of(request.get("id")) : (List<?>) request.get("ids");
        if (idList == null || idList.isEmpty()) {
            throw new Failure(400, "id or ids is required");
        }
        List<Message> list = idList.stream().map(id -> addressedTo(caller, String.valueOf(id))).collect(Collectors.toList());
        for (Message m : list) {
            m.status = ret ? RETURNED : ACKED;
            if (ret) {
                m.errInfo = request.get("errInfo");
            }
        }
        writeJson(ex, 200, v1 ? wrapper(true, 0, null, null) : Map.of("count", list.size()));
    }

    private Message find(String id) {
        Message m = id.matches("\\d{1,18}") ? messages.get(Long.parseLong(id)) : null;
        if (m == null) {
            throw new Failure(404, "no such message: " + id);
        }
        return m;
    }

    private Message addressedTo(String caller, String id) {
        Message m = find(id);
        if (!caller.equals(m.to)) {
            throw new Failure(404, "no such message: " + id);
        }
        return m;
    }

    private void files(HttpExchange ex, String caller, String method, String sub, byte[] body) throws IOException {
        if ("PUT".equals(method) && sub.startsWith("/upload")) {
            Map<String, String> headers = metadataHeaders(ex.getRequestHeaders());
            String storage = queryParam(ex, "storage");
            if (!headers.containsKey(PREFIX + "meta-file-name")) {
                throw new Failure(400, "file-name metadata is required");
            }
            if ("default".equals(storage) && !headers.containsKey(PREFIX + "exs-to")) {
                throw new Failure(400, "exs-to is required for default storage");
            }
            if ("fs".equals(storage) && !headers.containsKey(PREFIX + "repo")) {
                throw new Failure(400, "repo is required for fs storage");
            }
            headers.put(PREFIX + "exs-from", caller);
            String fileId = UUID.randomUUID().toString().replace("-", "");
            files.put(fileId, new Content(body, headers));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("fileId", fileId);
            result.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + OBJECTS + fileId);
            result.put("objectKey", storage + sub.substring("/upload".length()) + "/" + fileId);
            result.put("etag", md5Hex(body));
            writeJson(ex, 200, result);
        } else if ("GET".equals(method) && sub.startsWith("/file/")) {
            Content file = file(sub.substring("/file/".length()));
            file.headers.forEach(ex.getResponseHeaders()::set);
            write(ex, 200, file.body);
        } else {
            throw new Failure(404, "not found: " + method + " " + sub);
        }
    }

    /** The unsigned object url: the body, with the stored metadata headers under x-amz-meta-. */
    private void serveObject(HttpExchange ex, String fileId) throws IOException {
        Content file = file(fileId);
        Headers headers = ex.getResponseHeaders();
        file.headers.forEach((name, value) -> headers.set("content-type".equals(name) ? name : "x-amz-meta-" + name, value));
        write(ex, 200, file.body);
    }

    private Content file(String fileId) {
        Content file = files.get(fileId);
        if (file == null) {
            throw new Failure(404, "no such file: " + fileId);
        }
        return file;
    }

    /** Answers with the request's body, content type and metadata headers. */
    private void echo(HttpExchange ex, byte[] body) throws IOException {
        metadataHeaders(ex.getRequestHeaders()).forEach((name, value) -> {
            if ("content-type".equals(name) || name.startsWith(PREFIX + "meta-")) {
                ex.getResponseHeaders().set(name, value);
            }
        });
        write(ex, 200, body);
    }

    /** The content type and every x-ootp- header but the signature's, with lower-case names. */
    static Map<String, String> metadataHeaders(Headers headers) {
        Map<String, String> result = new TreeMap<>();
        headers.forEach((name, values) -> {
            String lower = name.toLowerCase();
            if ((lower.startsWith(PREFIX) && !SIGNER_HEADERS.contains(lower)) || "content-type".equals(lower)) {
                result.put(lower, values.get(0));
            }
        });
        return result;
    }

    static String queryParam(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        throw new Failure(400, name + " is required");
    }

    static String md5Hex(byte[] body) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> wrapper(boolean success, int code, String errMsg, Object resultData) {
        Map<String, Object> wrapper = new LinkedHashMap<>();
        wrapper.put("success", success);
        wrapper.put("code", code);
        wrapper.put("errMsg", errMsg);
        wrapper.put("resultData", resultData);
        return wrapper;
    }

    private void writeJson(HttpExchange ex, int status, Object value) throws IOException {
        ex.getResponseHeaders().set("content-type", "application/json;charset=UTF-8");
        write(ex, status, json.writeValueAsBytes(value));
    }

    private static void write(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
