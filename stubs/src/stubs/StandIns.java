package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for the servers the app calls, which can't be had here, on the JDK's HTTP(S) server:
 * - content service (media-portal.example, matches-service.example, api.service.example over HTTPS
 *   on 127.0.0.1:443): /api/get_data.php?token=T&file=F answers the file F of stubs/data when T is
 *   the expected token, else the Invalid signature error;
 * - licence service, /api/check_code.php on the same server: always refuses a code;
 * - Xtream-style panel (plain HTTP on 127.0.0.1:25461): /player_api.php answers from
 *   stubs/data/catalogue.json for its accounts.
 * The hosts reach 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file); the certificate is made by
 * build-res.sh and trusted through -Djavax.net.ssl.trustStore.
 */
public class StandIns {
    public static final int PANEL_PORT = 25461;
    private static StandIns running;

    private final Path data = Paths.get(System.getProperty("stubs.data", "stubs/data"));
    /** The token the content service expects. */
    public volatile String token = "";
    /** The licence service's refusal: invalid, blocked or expired. */
    public volatile String refusal = "invalid";
    /** Bodies that replace a data file of the content service, by file name. */
    public final Map<String, String> files = new ConcurrentHashMap<>();
    public final JsonObject catalogue;

    private StandIns() throws Exception {
        catalogue = JsonParser.parseString(Files.readString(data.resolve("catalogue.json"))).getAsJsonObject();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer content = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        content.setHttpsConfigurator(new HttpsConfigurator(ssl));
        content.createContext("/api/get_data.php", this::getData);
        content.createContext("/api/check_code.php", ex -> send(ex, 200, "{\"status\":\"" + refusal + "\"}"));
        content.setExecutor(Executors.newCachedThreadPool());
        content.start();

        HttpServer panel = HttpServer.create(new InetSocketAddress("127.0.0.1", PANEL_PORT), 0);
        panel.createContext("/player_api.php", this::playerApi);
        panel.setExecutor(Executors.newCachedThreadPool());
        panel.start();
    }

    /** Starts the stand-ins once for this JVM and gives them. */
    public static synchronized StandIns start() throws Exception {
        if (running == null) running = new StandIns();
        return running;
    }

    private void getData(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!token.equals(q.get("token")) || token.isEmpty()) {
            send(ex, 200, "{\"status\":\"error\",\"message\":\"Invalid signature\"}");
            return;
        }
        String file = q.getOrDefault("file", "");
        Path path = data.resolve(Paths.get(file).getFileName().toString());
        if (files.containsKey(file)) send(ex, 200, files.get(file));
        else if (!file.isEmpty() && Files.isRegularFile(path)) send(ex, 200, Files.readString(path));
        else send(ex, 404, "{\"status\":\"error\",\"message\":\"File not found\"}");
    }

    private void playerApi(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        boolean allowed = false;
        for (JsonElement account : catalogue.getAsJsonArray("accounts")) {
            JsonObject a = account.getAsJsonObject();
            allowed |= a.get("username").getAsString().equals(q.get("username"))
                    && a.get("password").getAsString().equals(q.get("password"));
        }
        String action = q.getOrDefault("action", "");
        if (!allowed) {
            send(ex, 200, "{\"user_info\":{\"auth\":0}}");
        } else if (action.equals("get_vod_info")) {
            JsonObject movie = find("vod_streams", "stream_id", q.get("vod_id"));
            send(ex, 200, details(movie, "movie_data"));
        } else if (action.equals("get_series_info")) {
            JsonObject series = find("series", "series_id", q.get("series_id"));
            send(ex, 200, details(series, "episodes"));
        } else {
            JsonArray list = new JsonArray();
            for (JsonElement item : list(action.replaceFirst("^get_", ""))) {
                JsonObject entry = item.getAsJsonObject().deepCopy();
                entry.remove("info");
                entry.remove("episodes");
                list.add(entry);
            }
            send(ex, 200, list.toString());
        }
    }

    /** A list of the catalogue; a key whose value is another key's name shares that list. */
    private JsonArray list(String key) {
        JsonElement value = catalogue.get(key);
        if (value != null && value.isJsonPrimitive()) value = catalogue.get(value.getAsString());
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private JsonObject find(String key, String idField, String id) {
        for (JsonElement item : list(key)) {
            JsonObject o = item.getAsJsonObject();
            if (o.has(idField) && o.get(idField).getAsString().equals(id)) return o;
        }
        return null;
    }

    /** {"info": ..., second: ...} of an item; an unknown item or one without info gets empty arrays, as panels answer. */
    private static String details(JsonObject item, String second) {
        JsonObject out = new JsonObject();
        if (item == null || !item.has("info")) {
            out.add("info", new JsonArray());
            out.add(second, new JsonArray());
            return out.toString();
        }
        out.add("info", item.get("info"));
        if (second.equals("episodes")) {
            out.add("episodes", item.has("episodes") ? item.get("episodes") : new JsonObject());
        } else {
            JsonObject movie = item.deepCopy();
            movie.remove("info");
            out.add(second, movie);
        }
        return out.toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
