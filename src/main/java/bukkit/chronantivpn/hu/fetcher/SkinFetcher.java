/*
 * Produces skin texture values for player names and keeps each result in a static concurrent map
 * keyed by name. fetchSkin first resolves the name to a UUID through BukkitUuidFetcher. It then
 * requests that profile from the Mojang session server and reads "value" from the first
 * "properties" entry, falling back to CacheConf.DEFAULT_SKIN at every failure point. The batch
 * methods loop over names or Blacklist entries and call getSkin for each name. Each public lookup
 * also has a Consumer overload that runs the work on an async task and passes the result through
 * RandomUtils.callback.
 */
package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;

public class SkinFetcher {

    private static final Main main;
    private static final RandomUtils RandomUtils;
    private static final TaskUtils TaskUtils;
    private static final JsonFetcher JsonFetcher;
    /**
     * This map is read and written from async tasks. It also keeps default-skin results, so a name
     * that fell back to the default keeps that value and is not fetched again while the class is
     * loaded.
     */
    private static final ConcurrentHashMap<String, String> skins;

    static {
        if ((main = Main.getInstance()) == null || (RandomUtils = main.getRandomUtils()) == null || (TaskUtils = main.getTaskUtils()) == null || (JsonFetcher = main.getJsonFetcher()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("SkinFetcher class failed to load!");
        }
        skins = new ConcurrentHashMap<>();
    }

    /*--- Get Blacklist Users Skins ---*/
    public static boolean getBlacklistSkins(LinkedHashSet<Blacklist> blacklists, Consumer<LinkedHashMap<String, String>> consumer, boolean checkSynchronously) {
        if (blacklists != null) {
            return TaskUtils.runTaskAsynchronously(() -> RandomUtils.callback(consumer, getBlacklistSkins(blacklists), checkSynchronously));
        }
        return false;
    }
    /**
     * Keys are usernames, so Blacklist entries with the same username collapse into one map entry.
     * The LinkedHashMap keeps the set's iteration order, and an empty set gives an empty map.
     */
    public static LinkedHashMap<String, String> getBlacklistSkins(LinkedHashSet<Blacklist> blacklists) {
        LinkedHashMap<String, String> skins = new LinkedHashMap<>();
        for (Blacklist blacklist : blacklists) {
            String username = blacklist.getUsername();
            skins.put(username, getSkin(username));
        }
        return skins;
    }

    /*--- Get All Skins ---*/
    public static boolean getSkins(LinkedHashSet<String> usernames, Consumer<LinkedHashMap<String, String>> consumer, boolean checkSynchronously) {
        if (usernames != null) {
            return TaskUtils.runTaskAsynchronously(() -> RandomUtils.callback(consumer, getSkins(usernames), checkSynchronously));
        }
        return false;
    }
    /**
     * Names are looked up one after another on the calling thread. For example, three uncached
     * names cost three UUID lookups plus up to three profile requests before the map is returned.
     */
    public static LinkedHashMap<String, String> getSkins(LinkedHashSet<String> usernames) {
        LinkedHashMap<String, String> skins = new LinkedHashMap<>();
        for (String username : usernames) {
            skins.put(username, getSkin(username));
        }
        return skins;
    }

    /*--- Get Single Skin ---*/
    public static boolean getSkin(String username, Consumer<String> consumer, boolean checkSynchronously) {
        if (username != null) {
            return TaskUtils.runTaskAsynchronously(() -> RandomUtils.callback(consumer, getSkin(username), checkSynchronously));
        }
        return false;
    }
    /**
     * A cached value is returned as is. Otherwise the skin is fetched and stored, even when it is
     * the default, so later calls for that name skip the network. ConcurrentHashMap rejects a null
     * key, and the Consumer overload refuses a null name before scheduling.
     */
    public static String getSkin(String username) {
        if (skins.containsKey(username)) {
            return skins.get(username);
        }

        String skin = fetchSkin(username);
        skins.put(username, skin);
        return skin;
    }

    /*--- Fetch UUID and Skin ---*/
    public static String fetchSkin(String username) {
        String uuid = BukkitUuidFetcher.handleGenerateOnlineUuid(username);
        // A failed UUID lookup is detected here, so no profile request is made with the UNKNOWN
        // marker.
        if (uuid.equals(CacheConf.UNKNOWN)) {
            return defaultSkin();
        }

        JsonObject data = JsonFetcher.getJson(username, 1, getWebsiteUrl(uuid));
        // A null result, or a body without a "properties" array, falls through to the default
        // skin.
        if (data != null && data.has("properties") && data.get("properties").isJsonArray()) {
            JsonArray propertiesArray = data.getAsJsonArray("properties");
            if (propertiesArray.size() == 0) {
                return defaultSkin();
            }

            // Only the first property is read. Gson's getAsJsonObject throws if that element is
            // not an object.
            JsonObject properties = propertiesArray.get(0).getAsJsonObject();
            if (!properties.has("value")) {
                return defaultSkin();
            }

            String value = properties.get("value").getAsString();
            // An empty value string is treated like a missing one.
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return defaultSkin();
    }

    public static String defaultSkin() {
        return CacheConf.DEFAULT_SKIN;
    }
    public static String getWebsiteUrl(String uuid) {
        return "https://sessionserver.mojang.com/session/minecraft/profile/" + uuid;
    }
}
