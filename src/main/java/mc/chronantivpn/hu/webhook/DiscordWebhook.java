/*
 * Posts a message to a Discord webhook. The JSON body is assembled by hand from the username, the
 * avatar and the embeds. Each text value passes through text() for escaping, and object() leaves
 * out null fields, so unset properties never appear as null. Callers set fields and add embeds,
 * then call execute, which rebuilds the body on every call.
 */
package mc.chronantivpn.hu.webhook;

import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DiscordWebhook {

    private final String url;
    private String avatarUrl;
    private String username;
    /**
     * Insertion order is kept and the list is never cleared, so calling execute again resends
     * every embed added so far.
     */
    private final List<Embed> embeds = new ArrayList<>();

    public DiscordWebhook(String url) {
        this.url = url;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void addEmbed(Embed embed) {
        this.embeds.add(embed);
    }

    /**
     * Posts the message to the webhook.
     *
     * @throws IOException if the post failed or was refused
     */
    public void execute() throws IOException {
        List<String> embedsJson = new ArrayList<>();
        for (Embed embed : embeds) {
            embedsJson.add(embed.toJson());
        }
        // "embeds" is always present, even as "[]", so object() never returns null here. With
        // username "Bot" and no avatar or embeds, the body is {"username":"Bot","embeds":[]}.
        byte[] json = object("username", text(username), "avatar_url", text(avatarUrl),
                "embeds", "[" + String.join(",", embedsJson) + "]").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("User-Agent", "ChronAntiVPN");
        connection.setDoOutput(true);
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(json);
        }
        // Reading the response code sends the request and waits for the reply. Any status outside
        // 200–299 becomes an IOException after the connection is closed.
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code < 200 || code > 299) {
            throw new IOException("Discord webhook answered with HTTP " + code);
        }
    }

    // A value as a JSON string, its quotes, backslashes and line breaks escaped
    private static String text(String value) {
        // null stays null so that object() drops the key; any other value becomes a quoted JSON
        // string literal.
        return value == null ? null : new JsonPrimitive(value).toString();
    }

    // Builds a JSON object of the key/value pairs whose value is not null, or null if there is none
    private static String object(String... pairs) {
        // The arguments alternate key then value, so their count must be even. Values must already
        // be JSON, from text() or a nested object(), while keys are written raw inside quotes.
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                json.append(json.length() == 0 ? "" : ",").append('"').append(pairs[i]).append("\":").append(pairs[i + 1]);
            }
        }
        return json.length() == 0 ? null : "{" + json + "}";
    }

    public static class Embed {

        private String description;
        private String author;
        private String thumbnail;
        private String footer;

        public Embed setAuthor(String name, String url, String icon) {
            // If name, url and icon are all null, author stays null and toJson leaves it out.
            this.author = object("name", text(name), "url", text(url), "icon_url", text(icon));
            return this;
        }

        public Embed setDescription(String description) {
            this.description = text(description);
            return this;
        }

        public Embed setThumbnail(String url) {
            this.thumbnail = object("url", text(url));
            return this;
        }

        public Embed setFooter(String text, String icon) {
            this.footer = object("text", text(text), "icon_url", text(icon));
            return this;
        }

        private String toJson() {
            String json = object("description", description, "author", author, "thumbnail", thumbnail, "footer", footer);
            // An embed with nothing set still serialises as {}, so the embeds array stays valid
            // JSON.
            return json == null ? "{}" : json;
        }
    }
}
