package cord.chronantivpn.hu.fetcher;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

/**
 * Resolves player names to UUID strings, keeping resolved names in the userdata file so each name
 * is looked up online once.
 */
public class CordUuidFetcher {

	private static final Main main;

	private static final RandomUtils RandomUtils;
	private static final CreateUserdata CreateUserdata;
	private static final JsonFetcher JsonFetcher;
	private static final TaskUtils TaskUtils;

	private static final UuidFetcher UuidFetcher;

	static {
		main = Main.getInstance();
		// Each getter runs only if the previous one returned non-null; any null shuts the plugin
		// down and fails class initialization.
		if (main == null
				|| (RandomUtils = main.getRandomUtils()) == null
				|| (CreateUserdata = main.getCreateUserdata()) == null
				|| (JsonFetcher = main.getJsonFetcher()) == null
				|| (TaskUtils = main.getTaskUtils()) == null
				|| (UuidFetcher = main.getUuidFetcher()) == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("BukkitUuidFetcher class failed to load!");
		}
	}

	/**
	 * Check if username has UUID or not..
	 * @param conf Conf
	 * @param username Username
	 * @return UUID is conf or not
	 */
	private static boolean isUuidConf(final Configuration conf, final String username) {
		// A null conf counts as "not stored", so callers need no separate null check.
		if (conf == null || !conf.contains(username)) {
			return false;
		}
		return true;
	}

	/**
	 * Get Username UUID from conf
	 * @param conf Conf
	 * @param username Username
	 * @return Uuid
	 */
	private static String getConfUuid(final Configuration conf, final String username) {
		return CreateUserdata.getText(conf, username);
	}

	/**
	 * Save username UUID in conf...
	 * @param conf Conf
	 * @param username Username
	 * @param uuid The UUID of the user
	 */
	private static void confOfflineUuid(final Configuration conf, final String username, final String uuid) {
		if (username == null || uuid == null) {
			RandomUtils.sendConsoleError("&cError! &cUUID or username cannot be null!", null, false);
			return;
		} else if (isUuidConf(conf, username)) {
			RandomUtils.sendConsoleError("&cError! &5"
					+ username
					+ " &cUUID has been saved already!\n"
					+ "&f &8» &fSaved UUID: &b"
					+ getConfUuid(conf, username)
					+ "\n&f &8» &fUnsaved UUID: &b"
					+ uuid, null, false);
			return;
		}
		RandomUtils.sendConsoleError("&8[&3»&8] &fUUID &b'"
				+ uuid
				+ "' &ffor value &b'"
				+ username
				+ "' &fretrieved and conf successfully!", null, false);
		saveConf(conf, username, uuid);
	}

	/**
	 * Save the UUID in the userdata file...
	 * @param conf Conf
	 * @param username Username
	 * @param uuid The UUID of the user
	 */
	private static void saveConf(final Configuration conf, final String username, final String uuid) {
		conf.set(username, uuid);
		CreateUserdata.saveUuiddata();
	}

	/**
	 * Getting the UUID from conf if it already exists,
	 * otherwise fetching the UUID from the website
	 * @param username Username
	 * @return username UUID
	 */
	public static String handleGenerateOnlineUuid(final String username) {
		final Configuration conf = CreateUserdata.getUuiddata();

		// A stored entry wins, so a name is never fetched again once saved.
		if (isUuidConf(conf, username)) {
			return getConfUuid(conf, username);
		}

		final String url = UuidFetcher.getWebsiteUrl(username);

		final JsonObject Json = JsonFetcher.fetchJson(url);
		if (Json == null) {
			RandomUtils.sendConsoleError("&cError! &cJSON cannot be null!", null, false);
			// Failures return CacheConf.UNKNOWN and nothing is saved, so the next call for this
			// name retries the fetch.
			return CacheConf.UNKNOWN;
		}

		final String uuid = JsonFetcher.getResult(Json, "id");
		if (UuidFetcher.isUnresolved(uuid)) {
			RandomUtils.sendConsoleError("&cError! &cUUID cannot be null!", null, false);
			return CacheConf.UNKNOWN;
		}

		confOfflineUuid(conf, username, uuid);
		return uuid;
	}

	/**
	 * Getting userdata UUID string for online mode asynchronously
	 * @param userdata UUID or User
	 * @param consumer Consumer<String>
	 * @return good task
	 */
	public static boolean getOnlineUuid(final Object userdata, Consumer<String> consumer) {
		if (userdata == null) {
			return false;
		}
		return TaskUtils.runTaskAsynchronously(() -> {
			// Runs on the async thread; an unsupported userdata type throws here and the consumer
			// is not called.
			consumer.accept(CordUuidFetcher.getOnlineUuid(userdata));
		});
	}

	/**
	 * Getting userdata UUID string for online mode
	 * @param userdata UUID or User
	 * @throws NullPointerException
	 * @throws ClassCastException
	 * @return Online UUID
	 */
	public static String getOnlineUuid(final Object userdata) throws NullPointerException, ClassCastException {
		Objects.requireNonNull(userdata, "Userdata cannot be null!");

		if (userdata instanceof ProxiedPlayer) {
			return convertUUIDString((ProxiedPlayer)userdata);
		} else if (userdata instanceof UUID) {
			return convertUUIDString((UUID)userdata);
		} else {
			throw new ClassCastException("Invalid information available to convert the UUID to a string!");
		}
	}

	/**
	 * Convert UUID to String
	 * @param uuid the UUID of the user
	 * @return UUID String
	 */
	public static String convertUUIDString(final UUID uuid) {
		return uuid.toString();
	}

	/**
	 * Convert Proxied Player to String
	 * @param user Proxied Player
	 * @return UUID String
	 */
	public static String convertUUIDString(final ProxiedPlayer user) {
		return user.getUniqueId().toString();
	}
}
