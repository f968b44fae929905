/*
 * Runs configurable kick checks for players joining the proxy, driven by the "/customkick.yml"
 * file loaded once in the constructor. On each join, handleCheckCustomKick first consults a
 * per-address cache of earlier outcomes; only if it cannot decide does it queue an asynchronous
 * pass over every "CustomKick" entry. Each entry names a URL and numbered checks, and each check
 * fetches JSON, tests it with the path and value lists, and disconnects the player on a match. The
 * JSON callbacks record outcomes in the shared ConcurrentHashMap, which later joins from the same
 * address read.
 */
package cord.chronantivpn.hu.kick;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ColorUtils;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.KickUtils;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class CustomKickMethods {

	private final CreateConf CreateConf;
	private final JsonFetcher JsonFetcher;
	private final TaskUtils TaskUtils;
	private final RandomUtils RandomUtils;

	/**
	 * Null when the file could not be loaded; the constructor then leaves the feature disabled.
	 */
	private final Configuration conf;

	/**
	 * Null when "Enabled" or "CustomKick" is missing. Each early return in the constructor assigns
	 * every final field so the class still compiles and loads.
	 */
	private final Configuration customKickSection;
	private final boolean checkEnabled;

	private final Collection<String> customKickSectionKey;

	// Kick results cached by address
	private final ConcurrentHashMap<String, KickUtils> kickCache;

	/**
	 * Resolves its collaborators from main and shuts the plugin down with an exception if any is
	 * null, so the other methods never check them again.
	 */
	public CustomKickMethods(final Main main) {
		if (main == null
				|| (this.CreateConf = main.getCreateConf()) == null
				|| (this.JsonFetcher = main.getJsonFetcher()) == null
				|| (this.TaskUtils = main.getTaskUtils()) == null
				|| (this.RandomUtils = main.getRandomUtils()) == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("CustomKickMethods class failed to load!");
		}

		this.conf = this.CreateConf.getConf("/customkick.yml");
		this.kickCache = new ConcurrentHashMap<>();

		if (this.conf == null) {
			RandomUtils.sendError("&cError! &cCustomKick file is empty! &8(&5Custom kick error!&8)", null, true);
			this.checkEnabled = false;
			this.customKickSection = null;
			this.customKickSectionKey = null;
			return;
		}

		// Both the Enabled=false and missing-key cases end with checkEnabled false, so
		// handleCheckCustomKick returns at once for every player.
		if (!this.conf.contains("Enabled")) {
			RandomUtils.sendError("&cError! &cSection &5'Enabled' &cnot found or not boolean! &8(&5Custom kick error!&8)", null, true);
			this.checkEnabled = false;
			this.customKickSection = null;
			this.customKickSectionKey = null;
			return;
		}
		this.checkEnabled = this.conf.getBoolean("Enabled", false);

		// checkEnabled may already be true here; handleCustomKickChecks then sees a null key set
		// and does nothing.
		if (!this.conf.contains("CustomKick")) {
			RandomUtils.sendError("&cError! &cSection &5'CustomKick' &cnot found! &8(&5Custom kick error!&8)", null, true);
			this.customKickSection = null;
			this.customKickSectionKey = null;
			return;
		}

		this.customKickSection = this.conf.getSection("CustomKick");
		this.customKickSectionKey = this.customKickSection.getKeys();	    
	}

	/**
	 * Called on the join path; network work is pushed to another thread so the caller is not
	 * blocked by fetches.
	 */
	public void handleCheckCustomKick(final ProxiedPlayer user, final String username, final String uuid, final String address, final String isocode) {
		if (!this.checkEnabled) {
			return;
		}

		final KickUtils cachedKick = this.kickCache.get(address);
		// A player with the permission of the cached kick goes through the checks himself
		if (cachedKick != null && !(cachedKick.checkKick() && this.isPermissionGranted(user, cachedKick.getPermission()))) {
			// A cached non-kick entry also lands in this branch and returns without kicking, so
			// one clean result skips all further checks for that address.
			if (cachedKick.checkKick()) {
				this.handleKick(user, username, uuid, address, ColorUtils.getTranslateAlternateColorCodes(this.getPlaceholders(cachedKick.getReason(), username, uuid, address, isocode)));
			}
			return;
		}

		// Reached with no cache entry, or with a cached kick whose permission this player holds.
		this.TaskUtils.runTaskAsynchronously(() -> {
			this.handleCustomKickChecks(user, username, uuid, address, isocode);
		});
	}

	private void handleCustomKickChecks(final ProxiedPlayer user, final String username, final String uuid, final String address, final String isocode) {
		if (this.customKickSectionKey == null) {
			return;
		}

		for (final String check : this.customKickSectionKey) {
			if (!this.customKickSection.contains(check)) {
				continue;
			}

			final Configuration checkSection = this.customKickSection.getSection(check);

			// Entries without a Url or a "checks" section are skipped silently, unlike the logged
			// errors inside handleCheckSection.
			final String url = checkSection.getString("Url");
			if (url == null) {
				continue;
			}
			final String fullUrl = this.getPlaceholders(url, username, uuid, address, isocode);

			if (!checkSection.contains("checks")) {
				continue;
			}

			final Configuration checksSection = checkSection.getSection("checks");
			this.handleCheckSection(user, username, uuid, address, isocode, fullUrl, checksSection);
		}
	}

	private void handleCheckSection(final ProxiedPlayer user, final String username, final String uuid, final String address, final String isocode, final String fullUrl, final Configuration checksSection) {
		// Each check runs in key order. A check with a Permission the player holds is bypassed;
		// one with no Permission applies to everyone, since isPermissionGranted returns false for
		// null.
		for (final String checkNumber : checksSection.getKeys()) {
			if (!checksSection.contains(checkNumber)) {
				continue;
			}

			final Configuration checkSection = checksSection.getSection(checkNumber);
			if (this.isPermissionGranted(user, checkSection.getString("Permission"))) {
				continue;
			}

			final List<String> JsonPathList = checkSection.getStringList("Json-Path");
			final List<String> JsonCheckList = checkSection.getStringList("Json-List");
			// A malformed check ends the loop with return, so later checks under the same URL are
			// not run either.
			if (this.isJsonStructureInvalid(JsonPathList, JsonCheckList)) {
				return;
			}

			final String kickReason = checkSection.getString("Kick");
			if (kickReason == null || kickReason.isEmpty()) {
				RandomUtils.sendError("&cError! &cKick reason not found! &8(&5Custom kick error!&8)", null, true);
				return;
			}
			final String reason = ColorUtils.getTranslateAlternateColorCodes(this.getPlaceholders(kickReason, username, uuid, address, isocode));

			// toArray builds fresh arrays, so getStructure filling placeholders in place does not
			// touch the configuration's lists.
			final String[] JsonPath = getStructure(JsonPathList.toArray(new String[0]), username, uuid, address, isocode);
			final String[] JsonCheck = getStructure(JsonCheckList.toArray(new String[0]), username, uuid, address, isocode);

			final boolean JsonWhitelistMode = checkSection.getBoolean("Json-Whitelist", true);

			// Each passing check starts its own fetch, so several callbacks for one player may
			// kick and write the cache independently. If the fetch cannot be started, the player
			// is kicked with a fixed message.
			if (!this.JsonFetcher.fetchJson(fullUrl, Json -> {
				this.handleJsonTasks(user, username, uuid, address, isocode, reason, Json,
						JsonWhitelistMode, JsonPath, JsonCheck, checkSection
						);
			}, true)) {
				this.handleKick(user, username, uuid, address, "Failed to initiate Json fetch!");
				return;
			}
		}
	}

	private boolean isPermissionGranted(final ProxiedPlayer user, final String checkPermission) {
		if (checkPermission != null && this.RandomUtils.hasPermission(user, checkPermission)) {
			return true;
		}
		return false;
	}

	private boolean isJsonStructureInvalid(List<String> JsonPathList, List<String> JsonCheckList) {
		if (JsonPathList == null || JsonPathList.isEmpty()) {
			RandomUtils.sendError("&cError! &cJSON structure not found! &8(&5Custom kick error!&8)", null, true);
			return true;
		} else if (JsonCheckList == null || JsonCheckList.isEmpty()) {
			RandomUtils.sendError("&cError! &cJSON whitelist not found! &8(&5Custom kick error!&8)", null, true);
			return true;
		}
		return false;
	}

	private String[] getStructure(String[] structure, final String username, final String uuid, final String address, final String isocode) {
		for (int i = 0; i < structure.length; i++) {
			structure[i] = getPlaceholders(structure[i], username, uuid, address, isocode);
		}
		return structure;
	}

	private void handleJsonTasks(final ProxiedPlayer user, final String username, final String uuid, final String address, final String isocode, final String kickReason, final JsonObject Json,
			final boolean JsonWhitelistMode, final String[] JsonPath, final String[] JsonCheck, final Configuration checkSection) {
		final KickUtils cachedKick = this.kickCache.get(address);
		if (this.JsonFetcher.checkJson(Json, JsonPath, JsonCheck, JsonWhitelistMode, false)) {
			this.handleKick(user, username, uuid, address, kickReason);
			// A positive entry overwrites an earlier negative one but never replaces an existing
			// positive one.
			if (cachedKick == null || !cachedKick.checkKick()) {
				this.kickCache.put(address, new KickUtils(true, checkSection.getString("Kick"), checkSection.getString("Permission")));
			}
			return;
		}

		// A non-match is cached only when nothing is stored yet; putIfAbsent keeps a positive
		// entry written by a parallel callback in the meantime.
		if (cachedKick == null) {
			this.kickCache.putIfAbsent(address, new KickUtils(false, kickReason, null));
		}
	}

	private void handleKick(final ProxiedPlayer user, final String username, final String uuid, final String address, final String reason) {
		if (this.RandomUtils.disconnect(user, reason)) {
			final String message = "&8[&5Notification&8] &e"
					+ username 
					+ " &8(&c"
					+ address
					+ "&8) &fkick successful: &b"
					+ reason;
			ConsoleUtils.sendInfo(message);
		}
	}

	private String getPlaceholders(String text, final String username, final String uuid, final String address, final String isocode) {
	    if (text.contains("%")) {
	        text = text.replace("%name%", username)
	                .replace("%uuid%", uuid)
	                .replace("%address%", address)
	                .replace("%isocode%", isocode);
	    }
	    return text;
	}

	/**
	 * Returns the cached outcome for an address, or null if none has been stored.
	 */
	public KickUtils getKickUtils(final String address) {
		return this.kickCache.get(address);
	}
}
