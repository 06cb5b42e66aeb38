// Stand-in for the device's REST server, the analytics endpoint and the AirTable-style content
// table, which cannot be reached from here (see README). A small working replacement on the JDK's
// HTTP server: it keeps everything in memory and answers with the server's envelope
// {code, message, data} (code 100000 = success), HTTP 401 without a valid token.
// Start: java -cp target/classes:<gson> stubs.DeviceCloudServer [port]; the app reaches it through
// the system property anywheredoor.server.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceCloudServer {
    private static final String JSON = "application/json; charset=utf-8";
    public static final int OK = 100000;
    public static final int BAD_REQUEST = 40000;
    public static final int UNAUTHORIZED = 40100;
    public static final int NOT_FOUND = 40400;
    /** Token lifetime in seconds; access_expire is the absolute unix time it ends. */
    public static int tokenTtl = 7200;

    public static class Device {
        public int id;
        public String sign, duid, name;
        public int type;
        public final Map<Integer, Guest> guests = new LinkedHashMap<>();
        public final Map<Integer, CallRecord> callRecords = new LinkedHashMap<>();
    }

    public static class Guest {
        public int id, role, roomId;
        public String name, password, remark;
    }

    public static class CallRecord {
        public int id, startTime, duration, status, roomId, guestId, guestRole;
        public String guestName;
    }

    public static class Upload {
        public String fileId, fileName;
        public int deviceId;
        public byte[] bytes;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private final int port;
    private int nextId = 1;
    public final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>(); // token -> {deviceId, expiry}
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    /** Every analytics event posted to /api/track, as sent. */
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();
    /** Content tables by path (e.g. /v0/base/Table): their records' fields, their API key and page size. */
    private final Map<String, Object[]> tables = new HashMap<>();
    /** Guests (name, role) the server holds for each device that registers. */
    public final List<kotlin.Pair<String, Integer>> seedGuests = new CopyOnWriteArrayList<>();
    public int registerCount;
    public int loginCount;
    // the update the server offers
    public String latestVersion = "0.2.3";
    public int latestVersionCode = 26;
    public boolean forceUpdate = false;
    public String releaseNotes = "";
    public String downloadUrl = null;  // null: this server's /files/update.apk
    public byte[] updateApk = new byte[0];

    public DeviceCloudServer(int port) throws IOException {
        this.port = port;
        up();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Starts answering (again), with the data it holds. */
    public synchronized void up() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops answering: the server is down until up(). */
    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws IOException {
        DeviceCloudServer s = new DeviceCloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("device cloud replacement on " + s.url());
    }

    // ---- data a run or test sets up ----

    public synchronized Guest addGuest(int deviceId, String name, int role) {
        Guest g = new Guest();
        g.id = nextId++;
        g.name = name;
        g.role = role;
        g.roomId = 100000 + random.nextInt(900000);
        devices.get(deviceId).guests.put(g.id, g);
        return g;
    }

    public synchronized CallRecord addCallRecord(int deviceId, Guest guest, int status, int duration, int startTime) {
        CallRecord r = new CallRecord();
        r.id = nextId++;
        r.startTime = startTime;
        r.duration = duration;
        r.status = status;
        r.roomId = guest.roomId;
        r.guestId = guest.id;
        r.guestName = guest.name;
        r.guestRole = guest.role;
        devices.get(deviceId).callRecords.put(r.id, r);
        return r;
    }

    public synchronized void putTable(String path, String apiKey, int pageSize, List<Map<String, Object>> records) {
        tables.put(path, new Object[]{apiKey, pageSize, new ArrayList<>(records)});
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (path.startsWith("/api/device/v1/")) {
                    device(ex, method, path.substring("/api/device/v1/".length()), body);
                } else if (path.equals("/api/track") && method.equals("POST")) {
                    events.add(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                    send(ex, 200, JSON, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/files/update.apk")) {
                    send(ex, 200, "application/vnd.android.package-archive", updateApk);
                } else if (tables.containsKey(path)) {
                    table(ex, path);
                } else {
                    reply(ex, 404, NOT_FOUND, "no such path", null);
                }
            }
        } catch (RuntimeException e) {
            reply(ex, 200, BAD_REQUEST, "bad request: " + e, null);
        }
    }

    private void device(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String[] p = path.split("/");
        if (p[0].equals("register") && method.equals("POST")) {
            JsonObject req = json(body);
            Device d = new Device();
            d.id = nextId++;
            d.duid = req.get("duid").getAsString();
            d.name = req.get("device_name").getAsString();
            d.type = req.get("device_type").getAsInt();
            d.sign = token();
            devices.put(d.id, d);
            registerCount++;
            for (kotlin.Pair<String, Integer> g : seedGuests) addGuest(d.id, g.getFirst(), g.getSecond());
            JsonObject data = issueToken(d.id);
            data.addProperty("device_id", d.id);
            data.addProperty("sign", d.sign);
            reply(ex, 200, OK, "ok", data);
            return;
        }
        if (p[0].equals("login") && method.equals("POST")) {
            JsonObject req = json(body);
            loginCount++;
            Device d = devices.get(req.get("device_id").getAsInt());
            if (d == null || !d.sign.equals(req.get("sign").getAsString()) || !d.duid.equals(req.get("duid").getAsString())) {
                reply(ex, 401, UNAUTHORIZED, "invalid device credentials", null);
                return;
            }
            reply(ex, 200, OK, "ok", issueToken(d.id));
            return;
        }
        if (p[0].equals("update") && method.equals("GET")) {
            JsonObject data = new JsonObject();
            data.addProperty("latest_version", latestVersion);
            data.addProperty("latest_version_code", latestVersionCode);
            data.addProperty("force_update", forceUpdate);
            data.addProperty("download_url", downloadUrl != null ? downloadUrl : url() + "/files/update.apk");
            data.addProperty("release_notes", releaseNotes);
            reply(ex, 200, OK, "ok", data);
            return;
        }
        Device d = authorized(ex);
        if (d == null) {
            reply(ex, 401, UNAUTHORIZED, "unauthorized", null);
            return;
        }
        if (p[0].equals("guest")) {
            guest(ex, d, method, p, body);
        } else if (p[0].equals("call_record")) {
            callRecord(ex, d, method, p);
        } else if (p[0].equals("log_upload") && method.equals("POST")) {
            Upload u = multipartFile(ex, body);
            u.deviceId = d.id;
            u.fileId = "log-" + (nextId++);
            uploads.add(u);
            JsonObject data = new JsonObject();
            data.addProperty("success", true);
            data.addProperty("message", "uploaded " + u.fileName);
            data.addProperty("fileId", u.fileId);
            reply(ex, 200, OK, "ok", data);
        } else {
            reply(ex, 404, NOT_FOUND, "no such path", null);
        }
    }

    private void guest(HttpExchange ex, Device d, String method, String[] p, byte[] body) throws IOException {
        if (p.length == 1 && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (Guest g : d.guests.values()) list.add(guestJson(g));
            JsonObject data = new JsonObject();
            data.add("list", list);
            reply(ex, 200, OK, "ok", data);
            return;
        }
        if (p.length == 1 && method.equals("POST")) {
            JsonObject req = json(body);
            String name = req.has("name") ? req.get("name").getAsString().trim() : "";
            if (name.isEmpty()) {
                reply(ex, 200, BAD_REQUEST, "name is required", null);
                return;
            }
            Guest g = addGuest(d.id, name, req.get("role").getAsInt());
            g.password = req.has("password") ? req.get("password").getAsString() : null;
            g.remark = req.has("remark") ? req.get("remark").getAsString() : null;
            reply(ex, 200, OK, "ok", guestJson(g));
            return;
        }
        Guest g = d.guests.get(Integer.parseInt(p[1]));
        if (g == null) {
            reply(ex, 200, NOT_FOUND, "guest not found", null);
            return;
        }
        if (p.length == 2 && method.equals("PUT")) {
            JsonObject req = json(body);
            g.name = req.get("name").getAsString();
            g.role = req.get("role").getAsInt();
            if (req.has("remark")) g.remark = req.get("remark").getAsString();
            reply(ex, 200, OK, "ok", guestJson(g));
        } else if (p.length == 2 && method.equals("DELETE")) {
            d.guests.remove(g.id);
            reply(ex, 200, OK, "ok", null);
        } else if (p.length == 3 && p[2].equals("password") && method.equals("POST")) {
            g.password = json(body).get("password").getAsString();
            reply(ex, 200, OK, "ok", null);
        } else {
            reply(ex, 404, NOT_FOUND, "no such path", null);
        }
    }

    private void callRecord(HttpExchange ex, Device d, String method, String[] p) throws IOException {
        if (p.length == 2 && method.equals("DELETE")) {
            boolean removed = d.callRecords.remove(Integer.parseInt(p[1])) != null;
            reply(ex, 200, removed ? OK : NOT_FOUND, removed ? "ok" : "call record not found", null);
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        int before = Integer.parseInt(q.getOrDefault("next_id", String.valueOf(Integer.MAX_VALUE)));
        List<CallRecord> newestFirst = new ArrayList<>(d.callRecords.values());
        newestFirst.sort((a, b) -> b.id - a.id);
        JsonArray items = new JsonArray();
        int last = 0;
        boolean more = false;
        for (CallRecord r : newestFirst) {
            if (r.id >= before) continue;
            if (items.size() == limit) {
                more = true;
                break;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("start_time", r.startTime);
            o.addProperty("duration", r.duration);
            o.addProperty("status", r.status);
            o.addProperty("room_id", r.roomId);
            o.addProperty("guest_id", r.guestId);
            o.addProperty("guest_name", r.guestName);
            o.addProperty("guest_role", r.guestRole);
            items.add(o);
            last = r.id;
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("next_id", last);
        data.addProperty("has_more", more);
        reply(ex, 200, OK, "ok", data);
    }

    /** AirTable-style paging: records[].fields, with an offset while more pages follow. */
    private void table(HttpExchange ex, String path) throws IOException {
        // Airtable also honours query parameters such as pageSize, maxRecords, fields and
        // filterByFormula; this stub reads only offset and always pages by the size given to
        // putTable.
        Object[] t = tables.get(path);
        if (!("Bearer " + t[0]).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, JSON, "{\"error\":\"AUTHENTICATION_REQUIRED\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> records = (List<Map<String, Object>>) t[2];
        int pageSize = (Integer) t[1];
        int from = Integer.parseInt(query(ex.getRequestURI().getRawQuery()).getOrDefault("offset", "0"));
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(records.size(), from + pageSize); i++) {
            JsonObject r = new JsonObject();
            r.addProperty("id", "rec" + i);
            r.add("fields", gson.toJsonTree(records.get(i)));
            page.add(r);
        }
        JsonObject out = new JsonObject();
        out.add("records", page);
        if (from + pageSize < records.size()) out.addProperty("offset", String.valueOf(from + pageSize));
        send(ex, 200, JSON, gson.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private JsonObject issueToken(int deviceId) {
        String token = token();
        long expiry = System.currentTimeMillis() / 1000 + tokenTtl;
        tokens.put(token, new Object[]{deviceId, expiry});
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("access_expire", expiry);
        return o;
    }

    private Device authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Object[] t = tokens.get(auth.substring(7));
        if (t == null || (Long) t[1] < System.currentTimeMillis() / 1000) return null;
        return devices.get((Integer) t[0]);
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static JsonObject guestJson(Guest g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        o.addProperty("role", g.role);
        o.addProperty("room_id", g.roomId);
        return o;
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), kv.substring(i + 1));
        }
        return q;
    }

    /** The part named "file" of a multipart/form-data body. */
    private static Upload multipartFile(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.contains("name=\"file\"")) continue;
            String headers = part.substring(0, headerEnd);
            Upload u = new Upload();
            int fn = headers.indexOf("filename=\"");
            u.fileName = fn < 0 ? "file" : headers.substring(fn + 10, headers.indexOf('"', fn + 10));
            String content = part.substring(headerEnd + 4, part.length() - 2); // drop the CRLF before the next boundary
            u.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            return u;
        }
        throw new IllegalArgumentException("no file part");
    }

    private void reply(HttpExchange ex, int status, int code, String message, JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", data);
        send(ex, status, JSON, gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
