/*
 * Applies configurable kick rules from customkick.yml. Each entry under CustomKick gives a URL
 * template and numbered checks, and for a joining player the URL is fetched and its JSON compared
 * against the check's path and value lists. A match disconnects the player with that check's Kick
 * message. The constructor reads the file once and leaves checkEnabled false, or the key set null,
 * when the file, a boolean Enabled flag or the CustomKick section is missing, so
 * handleCheckCustomKick returns at once. Outcomes are cached per address in kickCache, so later
 * joins from that address usually skip the fetch.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ColorUtils;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.KickUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class CustomKickMethods {

    private final CreateConf CreateConf;
    private final JsonFetcher JsonFetcher;
    private final TaskUtils TaskUtils;
    private final RandomUtils RandomUtils;
    private final FileConfiguration conf;
    private final ConfigurationSection customKickSection;
    private final boolean checkEnabled;
    private final Set<String> customKickSectionKey;
    /**
     * Keyed by address. The only writes in this class are in handleJsonTasks, which adds entries
     * and upgrades a non-kick entry to a kick, so a decided outcome lasts for the life of this
     * object.
     */
    private final ConcurrentHashMap<String, KickUtils> kickCache;

    public CustomKickMethods(Main main) {
        if (main == null || (CreateConf = main.getCreateConf()) == null || (JsonFetcher = main.getJsonFetcher()) == null || (TaskUtils = main.getTaskUtils()) == null || (RandomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("CustomKickMethods class failed to load!");
        }

        conf = CreateConf.getConf("/customkick.yml");
        kickCache = new ConcurrentHashMap<>();

        if (conf == null) {
            RandomUtils.sendError("&cError! &cCustomKick file is empty! &8(&5Custom kick error!&8)", null, true);
            checkEnabled = false;
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }

        // Enabled must be present and a real boolean. A quoted string such as 'true' fails this
        // check and disables the feature.
        if (!(conf.isSet("Enabled") && conf.isBoolean("Enabled"))) {
            RandomUtils.sendError("&cError! &cSection &5'Enabled' &cnot found or not boolean! &8(&5Custom kick error!&8)", null, true);
            checkEnabled = false;
            customKickSection = null;
            customKickSectionKey = null;
            return;
        }

        checkEnabled = conf.getBoolean("Enabled", false);
        customKickSection = conf.getConfigurationSection("CustomKick");

        // checkEnabled may already be true here while the key set stays null, which is why
        // handleCheckCustomKick tests both.
        if (customKickSection == null) {
            RandomUtils.sendError("&cError! &cSection &5'CustomKick' &cnot found! &8(&5Custom kick error!&8)", null, true);
            customKickSectionKey = null;
            return;
        }

        // Only top-level keys are taken. Each one is a separate rule with its own Url and checks.
        customKickSectionKey = customKickSection.getKeys(false);
    }

    public void handleCheckCustomKick(Player user, String username, String uuid, String address, String isocode) {
        if (!checkEnabled || customKickSectionKey == null) {
            return;
        }

        KickUtils cachedKick = kickCache.get(address);
        // A player with the permission of the cached kick goes through the checks himself
        if (cachedKick != null && !(cachedKick.checkKick() && isPermissionGranted(user, cachedKick.getPermission()))) {
            // A cached non-kick entry ends here with no kick and no new fetch. A cached kick
            // stores the raw Kick text, so its placeholders are refilled with this player's name,
            // UUID, address and ISO code before colour translation.
            if (cachedKick.checkKick()) {
                handleKick(user, username, uuid, address, ColorUtils.getTranslateAlternateColorCodes(getPlaceholders(cachedKick.getReason(), username, uuid, address, isocode)));
            }
            return;
        }
        // Only uncached addresses, or players holding the cached kick's permission, reach the
        // network checks. The scheduling result is ignored.
        TaskUtils.runTaskAsynchronously(() -> handleCustomKickChecks(user, username, uuid, address, isocode));
    }

    private void handleCustomKickChecks(Player user, String username, String uuid, String address, String isocode) {
        // Every rule is evaluated in turn. Rules missing a section, a Url or a checks section are
        // skipped silently.
        for (String check : customKickSectionKey) {
            ConfigurationSection checkSection = customKickSection.getConfigurationSection(check);
            if (checkSection == null) {
                continue;
            }

            String url = checkSection.getString("Url");
            if (url == null) {
                continue;
            }

            url = getPlaceholders(url, username, uuid, address, isocode);

            ConfigurationSection checksSection = checkSection.getConfigurationSection("checks");
            if (checksSection == null) {
                continue;
            }

            handleCheckSection(user, username, uuid, address, isocode, url, checksSection);
        }
    }

    private void handleCheckSection(Player user, String username, String uuid, String address, String isocode, String url, ConfigurationSection checksSection) {
        // Holding a check's Permission skips just that check. An invalid path or list, or a
        // missing Kick message, uses return instead of continue, so the remaining checks of this
        // rule are not tried.
        for (String checkNumber : checksSection.getKeys(false)) {
            ConfigurationSection checkSection = checksSection.getConfigurationSection(checkNumber);
            if (checkSection == null) {
                continue;
            }

            if (isPermissionGranted(user, checkSection.getString("Permission"))) {
                continue;
            }

            List<String> JsonPathList = checkSection.getStringList("Json-Path");
            List<String> JsonCheckList = checkSection.getStringList("Json-List");

            if (isJsonStructureInvalid(JsonPathList, JsonCheckList)) {
                return;
            }

            String kickReason = checkSection.getString("Kick");
            if (kickReason == null || kickReason.isEmpty()) {
                RandomUtils.sendError("&cError! &cKick reason not found! &8(&5Custom kick error!&8)", null, true);
                return;
            }

            String reason = ColorUtils.getTranslateAlternateColorCodes(getPlaceholders(kickReason, username, uuid, address, isocode));

            // toArray yields new arrays, so the in-place substitution in getStructure leaves the
            // configuration's lists unchanged.
            String[] JsonPath = getStructure(JsonPathList.toArray(new String[0]), username, uuid, address, isocode);
            String[] JsonCheck = getStructure(JsonCheckList.toArray(new String[0]), username, uuid, address, isocode);

            boolean JsonWhitelistMode = checkSection.getBoolean("Json-Whitelist", true);

            // If the fetch cannot be started, the player is kicked through runTaskSynchronously
            // with a fixed message, and the remaining checks of this rule are dropped.
            if (!JsonFetcher.fetchJson(url, Json -> handleJsonTasks(user, username, uuid, address, isocode, reason, Json, JsonWhitelistMode, JsonPath, JsonCheck, checkSection), true)) {
                handleKickSynchronously(user, username, uuid, address, "Failed to initiate Json fetch!");
                return;
            }
        }
    }

    private boolean isPermissionGranted(Player user, String checkPermission) {
        if (checkPermission != null && RandomUtils.hasPermission(user, checkPermission)) {
            return true;
        }
        return false;
    }

    private boolean isJsonStructureInvalid(List<String> JsonPathList, List<String> JsonCheckList) {
        if (JsonPathList == null || JsonPathList.isEmpty()) {
            RandomUtils.sendError("&cError! &cJSON structure not found! &8(&5Custom kick error!&8)", null, true);
            return true;
        }
        if (JsonCheckList == null || JsonCheckList.isEmpty()) {
            RandomUtils.sendError("&cError! &cJSON list not found! &8(&5Custom kick error!&8)", null, true);
            return true;
        }
        return false;
    }

    /**
     * The array is changed in place, and the same array is returned.
     */
    private String[] getStructure(String[] structure, String username, String uuid, String address, String isocode) {
        for (int i = 0; i < structure.length; i++) {
            structure[i] = getPlaceholders(structure[i], username, uuid, address, isocode);
        }
        return structure;
    }

    /**
     * On a match the player is kicked, and a kicking entry holding the raw Kick text and this
     * check's Permission is stored, unless a kick is already cached. On no match, a non-kicking
     * entry is added only when the address has none. For example, if check 1 fails, the address is
     * cached as a non-kick; if check 2 then matches, that entry is replaced by a kick.
     */
    private void handleJsonTasks(Player user, String username, String uuid, String address, String isocode, String kickReason, JsonObject Json, boolean JsonWhitelistMode, String[] JsonPath, String[] JsonCheck, ConfigurationSection checkSection) {
        KickUtils cachedKick = kickCache.get(address);

        if (JsonFetcher.checkJson(Json, JsonPath, JsonCheck, JsonWhitelistMode, false)) {
            handleKick(user, username, uuid, address, kickReason);

            if (cachedKick == null || !cachedKick.checkKick()) {
                kickCache.put(address, new KickUtils(true, checkSection.getString("Kick"), checkSection.getString("Permission")));
            }
            return;
        }
        if (cachedKick == null) {
            // putIfAbsent keeps any entry stored since the get above, so a kick recorded by
            // another check is not replaced with a non-kick.
            kickCache.putIfAbsent(address, new KickUtils(false, kickReason, null));
        }
    }

    private boolean handleKickSynchronously(Player user, String username, String uuid, String address, String reason) {
        return TaskUtils.runTaskSynchronously(() -> handleKick(user, username, uuid, address, reason));
    }

    private void handleKick(Player user, String username, String uuid, String address, String reason) {
        // A notice is logged only when disconnect reports success.
        if (RandomUtils.disconnect(user, reason)) {
            ConsoleUtils.sendInfo("&8[&5Notification&8] &e" + username + " &8(&c" + address + "&8) &fkick successful: &b" + reason);
        }
    }

    private String getPlaceholders(String text, String username, String uuid, String address, String isocode) {
        // Text without '%' is returned untouched. Otherwise String.replace throws
        // NullPointerException if any of the four values is null.
        if (text.contains("%")) {
            return text.replace("%name%", username)
                       .replace("%uuid%", uuid)
                       .replace("%address%", address)
                       .replace("%isocode%", isocode);
        }
        return text;
    }

    /**
     * Returns null for an address that has no decided outcome yet.
     */
    public KickUtils getKickUtils(String address) {
        return kickCache.get(address);
    }
}
