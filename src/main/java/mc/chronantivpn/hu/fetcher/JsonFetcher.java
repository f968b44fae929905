package mc.chronantivpn.hu.fetcher;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.CustomMap;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

/**
 * Fetches JSON over HTTP GET, caches parsed objects per identifier and index, and reads values out
 * of nested results. Failures are logged through PlatformUtils and come back as null or
 * CacheConf.UNKNOWN instead of being thrown.
 */
public class JsonFetcher {
    private final PlatformUtils PlatformUtils;
    private final CustomMap<String, JsonObject> cacheJson;
    private Gson Gson;

    public JsonFetcher(final PlatformUtils PlatformUtils) {
        this.PlatformUtils = PlatformUtils;
        // Every other method logs through PlatformUtils, so a null one stops the plugin before the
        // exception is thrown.
        if (PlatformUtils == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("JsonFetcher class failed to load!");
        }
        this.cacheJson = new CustomMap<>();
        this.Gson = new Gson();
    }

    public String getCode() {
        return CacheConf.CODE;
    }

    public String getWebsiteUrl(final String address) {
        final String code = this.getCode();
        // A blank code or "none" leaves out the key parameter. The address goes into the path as
        // given, so it must already be URL-safe.
        if (code.trim().isEmpty() || code.equals("none")) {
            return "https://proxycheck.io/v2/" + address + "?asn=1&cur=0";
        }
        return "https://proxycheck.io/v2/" + address + "?key=" + code + "&asn=1&cur=0";
    }

    /**
     * The return value only says whether the task was scheduled. The JSON reaches the consumer
     * through callback and may be null if the fetch failed. A null identifier or url, or an index
     * of zero or below, schedules nothing.
     */
    public boolean getJson(final String identifier, final int index, final String url, final Consumer<JsonObject> consumer, final boolean checkSynchronously) {
        if (identifier == null || url == null || index <= 0) {
            return false;
        }
        return this.PlatformUtils.runTaskAsynchronously(() -> this.PlatformUtils.callback(consumer, this.getJson(identifier, index, url), checkSynchronously));
    }

    public JsonObject getJson(final String identifier, final int index, final String url) {
        // The cache key is the identifier followed by the index. For example, "player" with 3
        // gives "player3".
        final String identifierIndex = identifier + index;
        final JsonObject saveJson = this.cacheJson.get(identifierIndex);
        if (saveJson != null) {
            return saveJson;
        }
        // Only non-null results are stored, so a failed fetch is tried again on the next call.
        final JsonObject fetch = this.fetchJson(url);
        if (fetch != null) {
            this.PlatformUtils.sendError("&8[&3»&8] &fJSON for value &b'" + identifier + "' &8(&5" + index + "&8) &fretrieved and cached successfully!");
            this.cacheJson.store(identifierIndex, fetch);
        }
        return fetch;
    }

    public boolean fetchJson(final String url, final Consumer<JsonObject> consumer, final boolean checkSynchronously) {
        if (url == null) {
            return false;
        }
        return this.PlatformUtils.runTaskAsynchronously(() -> this.PlatformUtils.callback(consumer, this.fetchJson(url), checkSynchronously));
    }

    public JsonObject fetchJson(final String url) {
        final URL requestUrl = this.getUrl(url);
        if (requestUrl == null) {
            return null;
        }
        final HttpURLConnection connection = this.openConnection(requestUrl);
        if (connection == null) {
            return null;
        }
        // The finally block disconnects on every path once a connection exists, including the
        // early return for a rejected response.
        try {
            if (!this.isValidResponse(connection)) {
                return null;
            }
            return this.readJsonResponse(connection);
        } finally {
            this.closeConnection(connection);
        }
    }

    public URL getUrl(final String url) {
        if (url == null || url.trim().isEmpty()) {
            this.PlatformUtils.sendError("&cError! &cURL cannot be null or empty!");
            return null;
        }
        try {
            return new URL(url);
        } catch (final MalformedURLException ex) {
            this.PlatformUtils.sendError("&cError! &cInvalid URL format!", ex);
            return null;
        }
    }

    public HttpURLConnection openConnection(final URL url) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection == null) {
                this.PlatformUtils.sendError("&cError! &cURLConnection cannot be null!");
            }
            if (this.setUrlConnection(connection)) {
                return connection;
            }
        } catch (final IOException ex) {
            this.PlatformUtils.sendError("&cError! &cFailed to open connection!", ex);
        }
        return null;
    }

    private boolean isValidResponse(final HttpURLConnection connection) {
        try {
            // HttpURLConnection returns -1 when the reply is not valid HTTP. Redirect and error
            // codes are rejected along with it.
            final int code = connection.getResponseCode();
            if (code <= -1) {
                this.PlatformUtils.sendError("&cError! &cInvalid HTTP response code!");
                return false;
            }
            if (code != 200) {
                this.PlatformUtils.sendError("&cError! &cUnexpected HTTP response code: &5" + code);
                return false;
            }
            final String content = connection.getContentType();
            // This is a substring match, so "application/json; charset=utf-8" passes.
            if (content == null || !content.contains("application/json")) {
                this.PlatformUtils.sendError("&cError! &cThe response is not JSON!");
                return false;
            }
            return true;
        } catch (final IOException ex) {
            this.PlatformUtils.sendError("&cError! &cFailed to retrieve HTTP response!", ex);
            return false;
        }
    }

    private JsonObject readJsonResponse(final HttpURLConnection connection) {
        // No charset is passed to InputStreamReader, so the platform default charset decodes the
        // body.
        try (final InputStream stream = connection.getInputStream();
             final BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            if (this.Gson == null) {
                this.PlatformUtils.sendError("&cError! &cGson cannot be null!");
                this.Gson = new Gson();
            }
            // Gson returns null for an empty body. The null is logged and passed on to the caller.
            final JsonObject Json = this.Gson.fromJson(reader, JsonObject.class);
            if (Json == null) {
                this.PlatformUtils.sendError("&cError! &cJSON cannot be null!");
            }
            return Json;
        } catch (final JsonSyntaxException | JsonIOException | IOException ex) {
            this.PlatformUtils.sendError("&cError! &cFailed to read the JSON response!", ex);
            return null;
        }
    }

    /**
     * All settings must be made before connecting, because HttpURLConnection rejects setUseCaches
     * once connected. If any setting is refused, this returns false and openConnection drops the
     * connection. A negative timeout throws. A timeout of zero means waiting without limit.
     */
    public boolean setUrlConnection(final HttpURLConnection connection) throws IOException {
        try {
            connection.setRequestMethod("GET");
        } catch (final ProtocolException | SecurityException ex) {
            this.PlatformUtils.sendError("&cError! &cGET calls are allowed from the website!", ex);
            return false;
        }
        try {
            connection.setReadTimeout(this.getMilliseconds(CacheConf.SET_READ_TIMEOUT));
            connection.setConnectTimeout(this.getMilliseconds(CacheConf.SET_CONNECT_TIMEOUT));
        } catch (final IllegalArgumentException ex) {
            this.PlatformUtils.sendError("&cError! &cThe timeout value must be positive!", ex);
            return false;
        }
        try {
            connection.setUseCaches(CacheConf.SET_USE_CACHES);
            return true;
        } catch (final IllegalStateException ex) {
            this.PlatformUtils.sendError("&cError! &cThe connection is established already!", ex);
            return false;
        }
    }

    public void closeConnection(final HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        } else {
            this.PlatformUtils.sendError("&cError! &cURLConnection cannot be null!");
        }
    }

    public String getResult(final JsonObject Json, final String... values) {
        if (Json == null || values == null || (values.length == 0)) {
            this.PlatformUtils.sendError("&cError! &cJSON cannot be null, and values cannot be null or empty!");
            return CacheConf.UNKNOWN;
        }
        JsonObject currentJson = Json;
        for (int i = 0; i < values.length - 1; i++) {
            final String value = values[i];
            if (!currentJson.has(value)) {
                this.PlatformUtils.sendError("&cError! &cJSON does not contain the value &5'" + value + "' &cat index! &8(&5" + (i + 1) + "&8)");
                return CacheConf.UNKNOWN;
            }
            final JsonElement element = currentJson.get(value);
            if (element == null || !element.isJsonObject()) {
                this.PlatformUtils.sendError("&cError! &cValue &5'" + value + "' &cis not a JSON value! &8(&5" + (i + 1) + "&8)");
                return CacheConf.UNKNOWN;
            }
            currentJson = element.getAsJsonObject();
        }
        final String finalValue = values[values.length - 1];
        if (!currentJson.has(finalValue)) {
            this.PlatformUtils.sendError("&cError! &cFinal value &5'" + finalValue + "' &cis not found!");
            return CacheConf.UNKNOWN;
        }
        final JsonElement element = currentJson.get(finalValue);
        if (element == null || !element.isJsonPrimitive()) {
            this.PlatformUtils.sendError("&cError! &cFinal value &5'" + finalValue + "' &cis not a text value!");
            return CacheConf.UNKNOWN;
        }
        return element.getAsString();
    }

    /**
     * This is a silent lookup: a missing or non-object entry gives null without logging.
     */
    public JsonObject getJsonResult(final JsonObject Json, final String address) {
        if (Json == null || !Json.has(address)) {
            return null;
        }
        final JsonElement element = Json.get(address);
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        return element.getAsJsonObject();
    }

    /**
     * This is a one-level lookup without logging. A missing or non-primitive value gives UNKNOWN.
     */
    public String getTextResult(final JsonObject Json, final String value) {
        if (Json == null || !Json.has(value)) {
            return CacheConf.UNKNOWN;
        }
        final JsonElement element = Json.get(value);
        if (element == null || !element.isJsonPrimitive()) {
            return CacheConf.UNKNOWN;
        }
        return element.getAsString();
    }

    public boolean checkResult(final String initialValue, final String secondValue, final boolean defaultValue) {
        // When checkUnknown flags the first value, defaultValue is returned without comparing.
        if (this.PlatformUtils.checkUnknown(initialValue, defaultValue)) {
            return defaultValue;
        }
        return this.PlatformUtils.equals(initialValue, secondValue, defaultValue);
    }

    /**
     * In whitelist mode the result is true when the value matches none of the checks. Otherwise it
     * is true when the value matches any check. A missing or unknown value gives defaultValue.
     */
    public boolean checkJson(final JsonObject Json, final String[] JsonPath, final String[] JsonChecks, final boolean JsonWhitelistMode, final boolean defaultValue) {
        if (Json == null) {
            return defaultValue;
        }
        final String JsonValue = this.getResult(Json, JsonPath);
        if (this.PlatformUtils.checkUnknown(JsonValue, true)) {
            return defaultValue;
        }
        if (JsonWhitelistMode) {
            for (final String JsonCheck : JsonChecks) {
                if (this.PlatformUtils.equals(JsonValue, JsonCheck, false)) {
                    return false;
                }
            }
            return true;
        }
        for (final String JsonCheck : JsonChecks) {
            if (this.PlatformUtils.equals(JsonValue, JsonCheck, false)) {
                return true;
            }
        }
        return false;
    }

    public boolean checkStatus(final JsonObject Json) {
        if (Json == null) {
            ConsoleUtils.sendWarn("ChronAntiVPN", "&cJSON cannot be null!");
            return false;
        }
        // The status field must equal "ok". If it is missing, the lookup gives UNKNOWN, which is
        // checked with a default of false.
        if (!this.checkResult(this.getTextResult(Json, "status"), "ok", false)) {
            ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe API status is not correct!");
            return false;
        }
        return true;
    }

    /**
     * For example, 5 gives 5000. The product is an int, so inputs above 2147483 wrap around.
     */
    private int getMilliseconds(final int seconds) {
        return seconds * 1000;
    }
}
