/*
 * Stand-in for the GeLo content server, which can't be had here. It is not the real server: it
 * serves one JSON content file and one media folder on 127.0.0.1, with just the routes that the
 * SDK calls (an OAuth2 password grant, the api2 site and tour routes, and media files). Tests and
 * the example start it in-process and point the SDK at it with the system property gelo.server.
 */
package contentserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

    private static final Pattern SITE = Pattern.compile("/api2/sites/(\\d+)\\.json");
    private static final Pattern SITE_TOURS = Pattern.compile("/api2/sites/(\\d+)/tours\\.json");
    private static final Pattern SITE_TOUR = Pattern.compile("/api2/sites/(\\d+)/tours/(\\d+)\\.json");
    private static final Pattern TOUR = Pattern.compile("/api2/tours/(\\d+)\\.json");

    private final JsonObject content;
    private final File mediaDir;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /** Serves stubs/content.json and stubs/media. */
    public ContentServer() throws IOException {
        this(new File("stubs/content.json"), new File("stubs/media"));
    }

    public ContentServer(File contentFile, File mediaDir) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(contentFile.toPath()), StandardCharsets.UTF_8)) {
            content = JsonParser.parseReader(reader).getAsJsonObject();
        }
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/token", this::token);
        server.createContext("/api2/", this::api);
        server.createContext("/media/", this::media);
        server.start();
    }

    /** The base URL to put in gelo.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The content file's first account: client id, client secret, username and password. */
    public String[] account() {
        JsonObject account = content.getAsJsonArray("accounts").get(0).getAsJsonObject();
        return new String[]{account.get("client_id").getAsString(), account.get("client_secret").getAsString(),
                account.get("username").getAsString(), account.get("password").getAsString()};
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        boolean known = false;
        for (JsonElement element : content.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            known |= account.get("client_id").getAsString().equals(form.get("client_id"))
                    && account.get("client_secret").getAsString().equals(form.get("client_secret"))
                    && account.get("username").getAsString().equals(form.get("username"))
                    && account.get("password").getAsString().equals(form.get("password"));
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !"password".equals(form.get("grant_type")) || !known) {
            send(exchange, 401, "{\"error\": \"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "bearer");
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void api(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            send(exchange, 401, "{\"error\": \"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        JsonObject answer = new JsonObject();
        Matcher matcher;
        if (path.equals("/api2/sites.json")) {
            answer.add("sites", without(content.getAsJsonArray("sites"), "sections", -1));
        } else if (path.equals("/api2/tours.json")) {
            answer.add("tours", without(content.getAsJsonArray("tours"), "beacons", -1));
        } else if ((matcher = SITE.matcher(path)).matches()) {
            answer.add("site", find("sites", matcher.group(1), -1));
        } else if ((matcher = SITE_TOURS.matcher(path)).matches()) {
            answer.add("tours", without(content.getAsJsonArray("tours"), "beacons", Integer.parseInt(matcher.group(1))));
        } else if ((matcher = SITE_TOUR.matcher(path)).matches()) {
            answer.add("tour", find("tours", matcher.group(2), Integer.parseInt(matcher.group(1))));
        } else if ((matcher = TOUR.matcher(path)).matches()) {
            answer.add("tour", find("tours", matcher.group(1), -1));
        }
        if (answer.size() == 0 || answer.entrySet().iterator().next().getValue().isJsonNull()) {
            send(exchange, 404, "{\"error\": \"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        send(exchange, 200, absoluteMedia(answer, base).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = new File(mediaDir, exchange.getRequestURI().getPath().substring("/media/".length()));
        if (!file.isFile() || !file.getParentFile().equals(mediaDir)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /** Copies of the items (of one site only, when siteId is not -1) without the named field. */
    private JsonArray without(JsonArray items, String field, int siteId) {
        JsonArray result = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (siteId == -1 || item.get("site_id").getAsInt() == siteId) {
                item.remove(field);
                result.add(item);
            }
        }
        return result;
    }

    /** The item with the id (and of the site, when siteId is not -1), or null. */
    private JsonObject find(String list, String id, int siteId) {
        for (JsonElement element : content.getAsJsonArray(list)) {
            JsonObject item = element.getAsJsonObject();
            if (item.get("id").getAsString().equals(id) && (siteId == -1 || item.get("site_id").getAsInt() == siteId)) {
                return item;
            }
        }
        return null;
    }

    /** A copy in which every string that starts with /media/ is an absolute URL on this server. */
    private JsonElement absoluteMedia(JsonElement element, String base) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), absoluteMedia(entry.getValue(), base));
            }
            return copy;
        } else if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) copy.add(absoluteMedia(item, base));
            return copy;
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && element.getAsString().startsWith("/media/")) {
            return new JsonPrimitive(base + element.getAsString());
        }
        return element;
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
