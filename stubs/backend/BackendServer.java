// A small stand-in for the eGuide back end (the real one can't be had here), for tests and local runs.
// It serves users, eGuides, versions, drafts and media read from a JSON file (see stubs/backend.json);
// image paths in the data are relative to the folder of that file. Not hardened; binds to localhost only.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private final int requestedPort;
    private final File dataDir;
    private final JsonObject data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> username
    private final List<String> requestedPaths = new CopyOnWriteArrayList<>();
    public final List<JsonObject> analyticsEvents = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(int port, File dataJson) throws IOException {
        this.requestedPort = port;
        this.dataDir = dataJson.getAbsoluteFile().getParentFile();
        try (Reader r = new InputStreamReader(Files.newInputStream(dataJson.toPath()), StandardCharsets.UTF_8)) {
            this.data = JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() { return server.getAddress().getPort(); }
    public String getBaseUrl() { return "http://localhost:" + getPort() + "/"; }
    public List<String> getRequestedPaths() { return requestedPaths; }
    public List<JsonObject> getAnalyticsEvents() { return analyticsEvents; }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        requestedPaths.add(query == null ? path : path + "?" + query);
        try {
            route(ex, ex.getRequestMethod(), path, query);
        } catch (Exception e) {
            sendJson(ex, 400, detail(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, String query) throws IOException {
        String[] p = path.replaceAll("^/+|/+$", "").split("/+");
        if (path.startsWith("/media/") && method.equals("GET")) {
            File f = new File(dataDir, URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8));
            if (!f.isFile()) { sendJson(ex, 404, detail("Not found.")); return; }
            String n = f.getName().toLowerCase();
            String type = n.endsWith(".png") ? "image/png" : n.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        } else if (path.equals("/api/login/") && method.equals("POST")) {
            JsonObject body = readBody(ex);
            JsonObject user = findBy(data.getAsJsonArray("users"), "username", str(body, "username"));
            if (user == null || !str(user, "password").equals(str(body, "password"))) {
                sendJson(ex, 401, detail("Invalid username or password."));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, str(user, "username"));
            JsonObject out = new JsonObject();
            out.addProperty("token", token);
            out.add("eguide_slugs", user.get("eguides").deepCopy());
            sendJson(ex, 200, out);
        } else if (path.equals("/api/analytics/") && method.equals("POST")) {
            JsonObject event = readBody(ex);
            analyticsEvents.add(event);
            sendJson(ex, 201, event);
        } else if (path.equals("/api/eguides/") && method.equals("GET")) {
            String slug = queryParam(query, "slug");
            JsonArray objects = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("eguides")) {
                JsonObject g = e.getAsJsonObject().deepCopy();
                if (slug != null && !slug.equals(str(g, "slug"))) continue;
                g.remove("versions");
                g.remove("draft");
                objects.add(g);
            }
            JsonObject out = new JsonObject();
            out.add("objects", objects);
            sendJson(ex, 200, out);
        } else if (p.length >= 4 && p[0].equals("api") && p[1].equals("eguides") && method.equals("GET")) {
            serveEguidePart(ex, p);
        } else {
            sendJson(ex, 404, detail("Not found."));
        }
    }

    // /api/eguides/<slug>/current_version/, /api/eguides/<slug>/versions/<N>/content/, /api/eguides/<slug>/draft/
    private void serveEguidePart(HttpExchange ex, String[] p) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Token ")) {
            sendJson(ex, 401, detail("Authentication credentials were not provided."));
            return;
        }
        String username = tokens.get(auth.substring("Token ".length()).trim());
        if (username == null) { sendJson(ex, 401, detail("Invalid token.")); return; }
        String slug = URLDecoder.decode(p[2], StandardCharsets.UTF_8);
        JsonObject eguide = findBy(data.getAsJsonArray("eguides"), "slug", slug);
        if (eguide == null) { sendJson(ex, 404, detail("Not found.")); return; }
        JsonObject user = findBy(data.getAsJsonArray("users"), "username", username);
        if (!user.getAsJsonArray("eguides").contains(eguide.get("slug"))) {
            sendJson(ex, 401, detail("You do not have access to this eGuide."));
            return;
        }
        JsonArray versions = eguide.getAsJsonArray("versions");
        if (p.length == 4 && p[3].equals("current_version")) {
            JsonObject newest = null;
            for (JsonElement e : versions) {
                JsonObject v = e.getAsJsonObject();
                if (newest == null || v.get("version_number").getAsInt() > newest.get("version_number").getAsInt()) newest = v;
            }
            if (newest == null) { sendJson(ex, 404, detail("Not found.")); return; }
            JsonObject out = new JsonObject();
            out.addProperty("url", getBaseUrl() + "api/eguides/" + p[2] + "/versions/" + newest.get("version_number").getAsInt() + "/content/");
            out.add("version_number", newest.get("version_number"));
            out.add("format_version", newest.get("format_version"));
            out.add("date", newest.get("date"));
            sendJson(ex, 200, out);
        } else if (p.length == 4 && p[3].equals("draft") && eguide.has("draft") && !eguide.get("draft").isJsonNull()) {
            sendJson(ex, 200, eguide.get("draft"));
        } else if (p.length == 6 && p[3].equals("versions") && p[5].equals("content")) {
            JsonObject v = findBy(versions, "version_number", p[4]);
            if (v == null) sendJson(ex, 404, detail("Not found."));
            else sendJson(ex, 200, v.get("content"));
        } else {
            sendJson(ex, 404, detail("Not found."));
        }
    }

    private static JsonObject findBy(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (value != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String queryParam(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name))
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static JsonObject detail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", message);
        return o;
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File json = new File(args.length > 1 ? args[1] : "stubs/backend.json");
        BackendServer server = new BackendServer(port, json);
        server.start();
        System.out.println(server.getBaseUrl());
    }
}
