/*
 * Resolves player names to UUID strings, first from the YAML store that CreateUserdata returns and
 * otherwise by fetching JSON from the URL UuidFetcher builds and reading its "id" field, which is
 * then written back to the store. Every collaborator comes from the Main instance in one static
 * block when the class loads. Separately, getOnlineUuid turns a Player or a UUID into its string
 * form, and its Consumer overload does this on an async task and hands the result over through
 * RandomUtils.callback.
 */
package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class BukkitUuidFetcher {

    private static final Main main;
    private static final RandomUtils RandomUtils;
    private static final CreateUserdata CreateUserdata;
    private static final JsonFetcher JsonFetcher;
    private static final TaskUtils TaskUtils;
    private static final UuidFetcher UuidFetcher;

    static {
        // Each getter runs only if the previous value was non-null. The first null calls shutdown
        // and then throws, which surfaces as a class initialization failure, so every later use of
        // this class fails as well.
        if ((main = Main.getInstance()) == null || (RandomUtils = main.getRandomUtils()) == null || (CreateUserdata = main.getCreateUserdata()) == null || (JsonFetcher = main.getJsonFetcher()) == null || (TaskUtils = main.getTaskUtils()) == null || (UuidFetcher = main.getUuidFetcher()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BukkitUuidFetcher class failed to load!");
        }
    }

    /**
     * A null configuration counts as "not stored", so callers fall through to a network lookup
     * instead of failing.
     */
    private static boolean isUuidConf(FileConfiguration conf, String username) {
        if (conf != null && conf.isSet(username)) {
            return true;
        }
        return false;
    }

    private static String getConfUuid(FileConfiguration conf, String username) {
        return CreateUserdata.getText(conf, username);
    }

    /**
     * An existing entry for the username is never overwritten: the clash is logged with both
     * values and nothing is written. A null username or UUID is only logged and not saved.
     */
    private static void confOfflineUuid(FileConfiguration conf, String username, String uuid) {
        if (username != null && uuid != null) {
            if (isUuidConf(conf, username)) {
                RandomUtils.sendConsoleError("&cError! &5" + username + " &cUUID has been saved already!" + "\n&f &8» &fSaved UUID: &b" + getConfUuid(conf, username) + "\n&f &8» &fUnsaved UUID: &b" + uuid, null, false);
                return;
            }
            RandomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'" + uuid + "' &ffor value &b'" + username + "' &fretrieved and conf successfully!", null, false);
            saveConf(conf, username, uuid);
            return;
        }
        RandomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", null, false);
    }

    /**
     * The key is set in memory first, and then saveUuiddata persists the whole store.
     */
    private static void saveConf(FileConfiguration conf, String username, String uuid) {
        conf.set(username, uuid);
        CreateUserdata.saveUuiddata();
    }

    /**
     * Returns a stored UUID without network access. Otherwise it fetches, and on null JSON or an
     * unresolved "id" it logs and returns CacheConf.UNKNOWN, which callers compare against. A
     * successful result is saved, so a second call for the same name is answered from the store.
     */
    public static String handleGenerateOnlineUuid(String username) {
        FileConfiguration conf = CreateUserdata.getUuiddata();
        if (isUuidConf(conf, username)) {
            return getConfUuid(conf, username);
        }
        JsonObject Json = JsonFetcher.fetchJson(UuidFetcher.getWebsiteUrl(username));
        if (Json == null) {
            RandomUtils.sendConsoleError("&cError! &cJSON cannot be null!", null, false);
            return CacheConf.UNKNOWN;
        }
        String uuid = JsonFetcher.getResult(Json, "id");
        if (UuidFetcher.isUnresolved(uuid)) {
            RandomUtils.sendConsoleError("&cError! &cUUID cannot be null!", null, false);
            return CacheConf.UNKNOWN;
        }
        confOfflineUuid(conf, username, uuid);
        return uuid;
    }

    /**
     * Returns false without scheduling when userdata is null. Otherwise it returns what
     * runTaskAsynchronously reports, and the consumer receives the string only later.
     */
    public static boolean getOnlineUuid(Object userdata, Consumer<String> consumer, boolean checkSynchronously) {
        if (userdata != null) {
            return TaskUtils.runTaskAsynchronously(() -> RandomUtils.callback(consumer, getOnlineUuid(userdata), checkSynchronously));
        }
        return false;
    }

    /**
     * Only Player and UUID are accepted. Null throws NullPointerException and any other type
     * throws ClassCastException; when called from the async overload, these are thrown on that
     * task rather than to the original caller.
     */
    public static String getOnlineUuid(Object userdata) throws NullPointerException, ClassCastException {
        Objects.requireNonNull(userdata, "Userdata cannot be null!");
        if (userdata instanceof Player) {
            return convertUUIDString((Player) userdata);
        }
        if (userdata instanceof UUID) {
            return convertUUIDString((UUID) userdata);
        }
        throw new ClassCastException("Invalid information available to convert the UUID to a string!");
    }

    public static String convertUUIDString(UUID uuid) {
        return uuid.toString();
    }

    public static String convertUUIDString(Player user) {
        return user.getUniqueId().toString();
    }
}
