// Stand-in for the outside web services ChronAntiVPN calls: proxycheck.io, api.mojang.com, sessionserver.mojang.com,
// api.spigotmc.org, discord.com webhooks and bStats.org, as one HTTPS server on 127.0.0.80:443 answering from data.json.
// The JVM that runs the plugin reaches it with -Djdk.net.hosts.file=stubs/web/hosts and the trust store the build makes.
package stubs.web;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class WebServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final List<String> received = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject data;
    private final HttpsServer server;

    private WebServer() throws Exception {
        try (Reader reader = new InputStreamReader(WebServer.class.getResourceAsStream("/data.json"), UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = WebServer.class.getResourceAsStream("/keystore.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.80", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Binds 127.0.0.80:443 and serves until {@link #stop()}. */
    public static WebServer start() {
        try {
            return new WebServer();
        } catch (Exception e) {
            throw new IllegalStateException("web stand-in failed to start", e);
        }
    }

    /** Every line printed so far, one per request received. */
    public List<String> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    public static void main(String[] args) {
        start();
        System.out.println("[web] ready on https://127.0.0.80:443 (proxycheck.io, api.mojang.com, sessionserver.mojang.com, api.spigotmc.org, discord.com, bStats.org)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        String at = host + path;
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Any query such as wait=true is ignored, so success is always an empty 204, whereas
        // Discord answers 200 with the created message when asked to wait; only JSON validity is
        // checked, not the message's fields.
        if (at.startsWith("discord.com/api/webhooks/")) {
            String text = new String(body, UTF_8);
            JsonElement message = strictJson(text);
            log("[web] discord: " + (message == null ? text : message));
            if (message == null) {
                reply(exchange, 400, "application/json", "{\"code\":50109,\"message\":\"The request body contains invalid JSON.\"}");
            } else {
                reply(exchange, 204, null, "");
            }
            return;
        }
        if (at.startsWith("bstats.org/api/v2/data/")) {
            String text = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), UTF_8);
            JsonElement payload = strictJson(text);
            log("[web] bstats " + path.substring("/api/v2/data/".length()) + ": " + (payload == null ? text : payload));
            reply(exchange, payload == null ? 400 : 200, "application/json", "{}");
            return;
        }
        log("[web] " + host + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (at.startsWith("proxycheck.io/v2/")) {
            // Query flags such as vpn or asn, which change the fields the real service returns,
            // are ignored; the answer depends only on the address.
            String address = path.substring("/v2/".length());
            JsonObject entry = proxycheck(address);
            JsonObject answer = new JsonObject();
            if (entry == null) {
                answer.addProperty("status", "error");
                answer.addProperty("message", "No valid IP Addresses supplied.");
            } else {
                answer.addProperty("status", "ok");
                answer.add(address, entry);
            }
            reply(exchange, 200, "application/json", answer.toString());
        } else if (at.startsWith("api.mojang.com/users/profiles/minecraft/")) {
            String name = path.substring("/users/profiles/minecraft/".length());
            JsonObject account = account("name", name);
            if (account == null) {
                reply(exchange, 404, "application/json", "{\"path\":\"" + path + "\",\"errorMessage\":\"Couldn't find any profile with name " + name + "\"}");
            } else {
                reply(exchange, 200, "application/json", "{\"id\":\"" + text(account, "id") + "\",\"name\":\"" + text(account, "name") + "\"}");
            }
        } else if (at.startsWith("sessionserver.mojang.com/session/minecraft/profile/")) {
            // A malformed id gets the same empty 204 as an unknown one, where the real session
            // server answers 400; the query is ignored, so the textures property never carries a
            // signature even with unsigned=false.
            JsonObject account = account("id", path.substring("/session/minecraft/profile/".length()).replace("-", ""));
            if (account == null) {
                reply(exchange, 204, null, "");
                return;
            }
            String id = text(account, "id");
            String name = text(account, "name");
            String textures = "{\"timestamp\":" + System.currentTimeMillis() + ",\"profileId\":\"" + id + "\",\"profileName\":\"" + name
                    + "\",\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + text(account, "skin") + "\"}}}";
            reply(exchange, 200, "application/json", "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
                    + Base64.getEncoder().encodeToString(textures.getBytes(UTF_8)) + "\"}]}");
        } else if (at.equals("api.spigotmc.org/legacy/update.php")) {
            String query = exchange.getRequestURI().getQuery();
            String resource = query == null ? "" : Arrays.stream(query.split("&")).filter(p -> p.startsWith("resource=")).map(p -> p.substring(9)).findFirst().orElse("");
            JsonElement version = data.getAsJsonObject("spigot").get(resource);
            reply(exchange, version == null ? 404 : 200, "text/plain", version == null ? "Invalid resource" : version.getAsString());
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    /** proxycheck.io's per-address object: the first range holding an IPv4 address, else the default; null if not an address. */
    private JsonObject proxycheck(String address) {
        JsonObject table = data.getAsJsonObject("proxycheck");
        if (address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            if (Arrays.stream(address.split("\\.")).anyMatch(octet -> Integer.parseInt(octet) > 255)) {
                return null;
            }
            // Results come only from the ranges in data.json, so every valid IPv4 address outside
            // them gets the one default entry instead of being scored on its own.
            for (Map.Entry<String, JsonElement> range : table.getAsJsonObject("ranges").entrySet()) {
                String[] cidr = range.getKey().split("/");
                int mask = -1 << (32 - Integer.parseInt(cidr[1]));
                if ((ipv4(cidr[0]) & mask) == (ipv4(address) & mask)) {
                    return range.getValue().getAsJsonObject();
                }
            }
            return table.getAsJsonObject("default");
        }
        // IPv6 literal: starts with a hex digit or ':' so InetAddress parses it and never looks it up.
        if (address.contains(":") && address.matches("[0-9a-fA-F:][0-9a-fA-F:.]*")) {
            try {
                InetAddress.getByName(address);
                return table.getAsJsonObject("default");
            } catch (UnknownHostException e) {
                return null;
            }
        }
        return null;
    }

    private static int ipv4(String address) {
        int value = 0;
        for (String octet : address.split("\\.")) {
            value = value << 8 | Integer.parseInt(octet);
        }
        return value;
    }

    private JsonObject account(String key, String value) {
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            if (text(account.getAsJsonObject(), key).equalsIgnoreCase(value)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        return object.get(key).getAsString();
    }

    /** Parsed as the real services do (strict JSON), or null when it is not JSON. */
    private static JsonElement strictJson(String text) {
        try {
            return new Gson().getAdapter(JsonElement.class).fromJson(text);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void log(String line) {
        received.add(line);
        System.out.println(line);
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** An online-mode player's id: the account's id from Mojang's profile API (this stand-in), as a real server or proxy learns it at login; else a made-up one. */
    public static UUID premiumUuid(String name) {
        try {
            if (InetAddress.getByName("api.mojang.com").isLoopbackAddress()) {
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("https://api.mojang.com/users/profiles/minecraft/" + name).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                if (connection.getResponseCode() == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        String id = JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject().get("id").getAsString();
                        return UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return UUID.nameUUIDFromBytes(("OnlinePlayer:" + name).getBytes(UTF_8));
    }
}
