/*
 * Stores a player blacklist in data/user.yml and a per-player protection list in
 * data/protection.yml, and answers lookups against both. Blacklist entries are mirrored in memory
 * as four parallel lists (usernames, uuid lists, address lists, reasons) that share one index per
 * entry. The matching create* method must run first to create and load a file; initializeUserdata
 * then fills the lists from the loaded user config. Most list reads and writes are synchronized on
 * the instance, and each operation has a Consumer overload that runs it through
 * TaskUtils.runTaskAsynchronously and returns that call's result. Errors sent through sendError
 * also call ShutdownUtils.shutdown.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.createconf.DataConverter;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;

public class CreateUserdata {
	private final ConfigurationProvider confProvider;
	private final File datafolder;
	private final RandomUtils RandomUtils;
	private final TaskUtils TaskUtils;
	private final SQLDatabase SQLDatabase;
	private final CreateConf CreateConf;
	/**
	 * Entry i of usernames, uuids, addresses and reasons describes one blacklisted player; every
	 * write below changes all four at the same index, and getBlacklists shuts down if their
	 * lengths differ.
	 */
	private final LinkedList<String> usernames, reasons;
	private final LinkedList<List<String>> uuids, addresses;
	/**
	 * The conf and file pairs start null and are set only by the create* methods, so get, reload
	 * and save calls depend on those having run first.
	 */
	private Configuration confUser;
	private File fileUser;
	private Configuration confUuid;
	private File fileUuid;
	private Configuration confProtection;
	private File fileProtection;

	public CreateUserdata(final Main main) {
		// The dependencies are assigned inside the condition, so a null main or any null
		// dependency shuts down and throws before the lists are made.
		if (main == null || (confProvider = main.CONF_PROVIDER) == null || (datafolder = main.DATA_FOLDER) == null
				|| (RandomUtils = main.getRandomUtils()) == null || (TaskUtils = main.getTaskUtils()) == null
				|| (SQLDatabase = main.getSQLDatabase()) == null || (CreateConf = main.getCreateConf()) == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("CreateUserdata class failed to load!");
		}
        
		usernames = new LinkedList<>();
		uuids = new LinkedList<>();
		addresses = new LinkedList<>();
		reasons = new LinkedList<>();
    }

	private boolean createNewFile(final File file) {
		return CreateConf.createConf(file, null, false);
	}

	public synchronized void initializeUserdata() {
		// The lists are cleared only when all four are non-empty; otherwise new entries are
		// appended to what they already hold.
		if (!usernames.isEmpty() && !uuids.isEmpty() && !addresses.isEmpty() && !reasons.isEmpty()) {
			usernames.clear();
			uuids.clear();
			addresses.clear();
			reasons.clear();
		}

        // getUserdata returns the cached user config, or null after reporting an error when
        // user.yml no longer exists on disk.
        final Configuration conf = getUserdata();
        if (conf == null) {
            return;
        }

        // Each top-level key is one player's section; a key whose value is not a section, or whose
        // section lacks any of the four fields, is skipped, so all four lists grow together.
        for (final String userdata : conf.getKeys()) {
            final Configuration section = getSection(conf, userdata);
            if (section == null) {
                continue;
            }
			
			final String username = getText(section, "Username");
			final List<String> uuid = getTextList(section, "Uuid");
			final List<String> address = getTextList(section, "Address");
			final String reason = getText(section, "Reason");
			if (username == null || uuid == null || address == null || reason == null) {
				continue;
			}

			usernames.add(username);
			uuids.add(uuid);
			addresses.add(address);
			reasons.add(reason);
		}
	}

	/**
	 * These getters return the internal lists themselves, not snapshots, and they are not
	 * synchronized.
	 */
	public LinkedList<String> getUsernames() {
		return usernames;
	}

	public LinkedList<List<String>> getUuids() {
		return uuids;
	}

	public LinkedList<List<String>> getAddresses() {
		return addresses;
	}

	public LinkedList<String> getReasons() {
		return reasons;
	}

	/**
	 * Builds one Blacklist per index, joining the uuid and address lists with ", "; for example
	 * uuids ["u1", "u2"] becomes "u1, u2". The LinkedHashSet keeps list order.
	 */
	public synchronized LinkedHashSet<Blacklist> getBlacklists() {
		final LinkedHashSet<Blacklist> blacklisted = new LinkedHashSet<>();

		final int size = usernames.size();
		if (uuids.size() == size && addresses.size() == size && reasons.size() == size) {
			for (int i = 0; i < size; i++) {
				final String username = usernames.get(i);
				final String uuid = String.join(", ", uuids.get(i));
				final String address = String.join(", ", addresses.get(i));
				final String reason = reasons.get(i);

				blacklisted.add(new Blacklist(username, uuid, address, reason));
			}
			return blacklisted;
		}

		// Lists of unequal length mean the parallel-index rule was broken, so the plugin is shut
		// down and an exception is thrown instead of returning partial data.
		ShutdownUtils.shutdown();
		throw new RuntimeException("The sizes of the lists are not the same!");
	}

	public boolean getBlacklists(final Consumer<LinkedHashSet<Blacklist>> consumer, final boolean checkSynchronously) {
		// The boolean parameter is not read; the lookup always goes through
		// TaskUtils.runTaskAsynchronously.
		return TaskUtils.runTaskAsynchronously(() -> consumer.accept(getBlacklists()));
	}

	public boolean createUserdata() {
		// fileUser is assigned inside the call, so it points at data/user.yml even when creation
		// fails; later reload, save and get calls use that path.
		if (!createNewFile(fileUser = new File(datafolder, "data/user.yml"))) {
			return false;
		}

		// Loads the file fresh from disk; confUser is replaced only when loading succeeds.
		final Configuration conf = getConfProvider(fileUser);
		if (conf == null) {
			return false;
		}

		confUser = conf;
		return true;
	}

	public boolean createUuiddata() {
		if (!createNewFile(fileUuid = new File(datafolder, "data/uuid.yml"))) {
			return false;
		}

		final Configuration conf = getConfProvider(fileUuid);
		if (conf == null) {
			return false;
		}

		confUuid = conf;
		return true;
	}

	public boolean createProtection() {
		if (!createNewFile(fileProtection = new File(datafolder, "data/protection.yml"))) {
			return false;
		}

		final Configuration conf = getConfProvider(fileProtection);
		if (conf == null) {
			return false;
		}

		confProtection = conf;
		return true;
	}



	/**
	 * Rereads user.yml into confUser, keeping the old config on failure; fileUser must already
	 * have been set by createUserdata.
	 */
	public boolean reloadUserdata() {
		final Configuration conf = getConfProvider(fileUser);
		if (conf == null) {
			return false;
		}

		confUser = conf;
		return true;
	}

	public boolean reloadUuiddata() {
		final Configuration conf = getConfProvider(fileUuid);
		if (conf == null) {
			return false;
		}
		
		confUuid = conf;
		return true;
	}

	public boolean reloadProtection() {
		final Configuration conf = getConfProvider(fileProtection);
		if (conf == null) {
			return false;
		}
		
		confProtection = conf;
		return true;
	}



	public boolean saveUserdata() {
		return saveFile(confUser, fileUser);
	}

	public boolean saveUuiddata() {
		return saveFile(confUuid, fileUuid);
	}

	public boolean saveProtection() {
		return saveFile(confProtection, fileProtection);
	}
    
	/**
	 * A save IOException is reported through sendError, which also shuts the plugin down, and the
	 * method then returns false.
	 */
	public boolean saveFile(final Configuration conf, final File file) {
		try {
			confProvider.save(conf, file);
			return true;
		} catch (final IOException ex) {
			sendError("&cError! &eThe userdata file cannot be saved: &5" + file.getPath(), ex);
		}
		return false;
    }

	

	public Configuration getUserdata() {
		return getConf(confUser, fileUser);
	}

	public Configuration getUuiddata() {
		return getConf(confUuid, fileUuid);
	}

	public Configuration getProtection() {
		return getConf(confProtection, fileProtection);
	}



	/**
	 * Returns the cached config without rereading it; the only check is that the file still
	 * exists, and a missing file logs an error, shuts down and yields null.
	 */
	public Configuration getConf(final Configuration conf, final File file) {
		if (!file.exists()) {
			sendError("&cError! &eFile does not exist: &5" + file.getPath(), null);
			return null;
		}

		return conf;
	}

	/**
	 * Unlike saveFile, a load failure only prints the stack trace and returns null, with no
	 * shutdown.
	 */
	public Configuration getConfProvider(final File file) {
		try {
			return confProvider.load(file);
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
		
		return null;
	}

	
	
	/**
	 * Three outcomes: a missing key returns null quietly, a value of the wrong type reports the
	 * error (shutting down) and returns null, and otherwise the value is cast to the requested
	 * class.
	 */
	private <Value> Value getValue(final Configuration section, final String text, final String error, final Class<Value> clazz) {
		final Object value = section.get(text);
		if (value == null)  {
			return null;
		}

		if (!clazz.isInstance(value)) {
			sendError(error, null);
			return null;
		}

		return clazz.cast(value);
	}

	public List<String> getTextList(final Configuration section, final String sectionName) {
		final Object value = section.get(sectionName);
		if (value == null) {
			return null;
		}

		// DataConverter turns the raw value into a string list; null means it could not be
		// converted.
		final List<String> list = DataConverter.getConverter(value);
		if (list == null) {
			sendError("&cError! &eTextlist &6'" + sectionName + "' &eis not a textlist!", null);
			return null;
		}
		
		return list;
	}
  
	public Configuration getSection(final Configuration section, final String sectionName) {
		final String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!";
		return getValue(section, sectionName, error, Configuration.class);
	}

	public String getText(final Configuration section, final String sectionName) {
		final String error = "&cError! &eText &6'" + sectionName + "' &eis not a text!";
		return getValue(section, sectionName, error, String.class);
	}



	public synchronized String[] getUserdata(final String name) {
		String username = null;
		List<String> uuid = null;
		List<String> address = null;
		String reason = null;

		if (usernames.contains(name)) {
			// indexOf gives the first matching index, which is the one the contains check found,
			// so the branch always runs when reached.
			final int usernameIndex = usernames.indexOf(name);
			if (usernameIndex >= 0) {
				username = usernames.get(usernameIndex);
				uuid = uuids.get(usernameIndex);
				address = addresses.get(usernameIndex);
				reason = reasons.get(usernameIndex);
			}
		}
		
		if (username != null && uuid != null && address != null && reason != null) {
			return convertToArray("true", username, String.join(", ", uuid), String.join(", ", address), reason);
		}
		return convertToArray("false");
	}

	public boolean getUserdata(final String identifier, final Consumer<String[]> consumer) {
		if (identifier != null) {
			return TaskUtils.runTaskAsynchronously(() -> consumer.accept(getUserdata(identifier)));
		}
		return false;
	}
	
	/**
	 * Matches by exact username first, then by a uuid list containing uuid, then by an address
	 * list containing address, taking the first match in list order. For example, if the username
	 * is unknown but the uuid sits in entry 2, reasons[2] is used. SUCCESS with NO_REASON means no
	 * match; UNSUCCESS carries the matched reason.
	 */
	public synchronized Reason getReason(final String username, final String uuid, final String address) {
		String reason = null;

		if (username != null && reason == null) {
			reason = usernames.stream().filter(filterUsername -> filterUsername.equals(username)).findFirst().map(filterUsername -> reasons.get(usernames.indexOf(filterUsername))).orElse(null);
		}
		
		if (uuid != null && reason == null) {
			reason = uuids.stream().filter(filterUuid -> filterUuid.contains(uuid)).findFirst().map(filterUuid -> reasons.get(uuids.indexOf(filterUuid))).orElse(null);
		}

		if (address != null && reason == null) {
			reason = addresses.stream().filter(filterAddress -> filterAddress.contains(address)).findFirst().map(filterAddress -> reasons.get(addresses.indexOf(filterAddress))).orElse(null);
		}


		if (reason == null) {
			return new Reason(Tristate.SUCCESS, CacheConf.NO_REASON);
		}
		return new Reason(Tristate.UNSUCCESS, reason);
	}

	public boolean getReason(final String username, final String uuid, final String address, final Consumer<Reason> consumer) {
		// The asynchronous form needs all three values, while the synchronous form skips each null
		// one.
		if (username != null && uuid != null && address != null) {
			return TaskUtils.runTaskAsynchronously(() -> consumer.accept(getReason(username, uuid, address)));
		}
		return false;
	}

	public synchronized String getBlacklist() {
		// Joins names with colour codes, so ["A", "B"] becomes "§3A§f, §3B§f.".
		return usernames.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST : "§3" + String.join("§f, §3", usernames) + "§f.";
	}

	public boolean getBlacklist(final Consumer<String> consumer) {
		return TaskUtils.runTaskAsynchronously(() -> consumer.accept(getBlacklist()));
	}



	/**
	 * With the flag true the four fields are written; with it false they are set to null.
	 */
	private void setSectionValues(final Configuration section, final String username, final List<String> uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
		section.set("Username", checkCreateAndClear ? username : null);
		section.set("Uuid", checkCreateAndClear ? uuid : null);
		section.set("Address", checkCreateAndClear ? address : null);
		section.set("Reason", checkCreateAndClear ? reason : null);
	}

	/**
	 * When clearing, the whole username key is removed from conf as well.
	 */
	private void clearSectionValues(final Configuration conf, final String username, final boolean checkCreateAndClear) {
		if (!checkCreateAndClear) {
			conf.set(username, null);
		}
	}

	/**
	 * Keeps the lists in step with the file: an existing user is overwritten in place when
	 * creating, or removed at the same index from all four lists when clearing. An unknown user is
	 * appended only when creating; clearing an unknown user changes nothing.
	 */
	private void userdataCreateAndClearList(final String username, final List<String> uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
		if (usernames.contains(username)) {
			final int usernameIndex = usernames.indexOf(username);
			if (checkCreateAndClear) {
				usernames.set(usernameIndex, username);
				uuids.set(usernameIndex, uuid);
				addresses.set(usernameIndex, address);
				reasons.set(usernameIndex, reason);
			} else {
				// remove(Object) drops the first equal name, which is the same entry as
				// usernameIndex.
				usernames.remove(usernames.get(usernameIndex));
				uuids.remove(usernameIndex);
				addresses.remove(usernameIndex);
				reasons.remove(usernameIndex);
			}
		} else {
			if (checkCreateAndClear) {
				usernames.add(username);
				uuids.add(uuid);
				addresses.add(address);
				reasons.add(reason);
			}
		}
	}

	
	/**
	 * Applies the change to conf and the lists, then saves. saveUserdata always writes confUser to
	 * fileUser, so changes made to conf reach disk only when conf is that object.
	 */
	private boolean userdataCreateAndClear(final Configuration conf, final String username, final List<String> uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
		final Configuration section = conf.getSection(username);
		setSectionValues(section, username, uuid, address, reason, checkCreateAndClear);

		clearSectionValues(conf, username, checkCreateAndClear);
		userdataCreateAndClearList(username, uuid, address, reason, checkCreateAndClear);

		return saveUserdata();
	}

	
	
	public void automaticUserdataCreate(final Configuration conf, final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked) {
		// Runs only when automatic blacklisting is on. It writes to the user file when the
		// database is disabled and to SQLDatabase otherwise. A false return from the outer call
		// gets the generic message; a failed result passed to the callback gets the per-user
		// message.
		if (CacheConf.AUTOMATIC) {
			if (SQLDatabase.isDatabaseDisabled()) {
				if (!userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked, successful -> {
					if (!successful) {
						ConsoleUtils.sendError("&8[&3»&8] &b" + username + " &fdata could not be saved, so we did not kick them!");
					}
				})) {
					ConsoleUtils.sendError("&8[&3»&8] &bData could not be saved, so we did not kick them!");
				}
			} else {
				if (!SQLDatabase.setBlacklist(username, uuid, address, reason, checkAddressBlocked, successful -> {
					if (!successful) {
						ConsoleUtils.sendError("&8[&3»&8] &b" + username + " &fdata could not be saved, so we did not kick them!");
					}
				}, true)) {
					ConsoleUtils.sendError("&8[&3»&8] &bData could not be saved, so we did not kick them!");
				}
			}
		}
	}

	/**
	 * Merges the player's stored uuids and addresses with the new ones, clears the old entry, then
	 * writes a fresh one with the new reason. For example, stored Uuid [u1] and Address [a1], with
	 * uuid u2, address a2 and checkAddressBlocked false, give Uuid [u1, u2] and Address [a1].
	 */
	public synchronized boolean userdataCreate(final Configuration conf, final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked) {
		if (conf == null) {
			return false;
		}

		final Configuration section = getSection(conf, username);
		final List<String> addresses = new ArrayList<>();
		final List<String> uuids = new ArrayList<>();
		
		// The old lists are read before userdataClear runs, because clearing removes them from
		// conf.
		if (section != null) {
			addresses.addAll(getTextList(section, "Address"));
			uuids.addAll(getTextList(section, "Uuid"));
		}

		// Clearing removes the user from the in-memory lists and the final create appends them
		// again, so an updated player moves to the end of the list order. The user file is saved
		// once for each step.
		if (!userdataClear(conf, username)) {
			return false;
		}

		if (!addresses.contains(address) && checkAddressBlocked) {
			addresses.add(address);
		}
		if (!uuids.contains(uuid)) {
			uuids.add(uuid);
		}

		return userdataCreateAndClear(conf, username, uuids, addresses, reason, true);
	}

	public boolean userdataCreate(final Configuration conf, final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked, final Consumer<Boolean> consumer) {
		// All four values must be non-null before the task is scheduled; otherwise nothing runs
		// and false is returned.
		if (username != null && uuid != null && address != null && reason != null) {
			return TaskUtils.runTaskAsynchronously(() -> consumer.accept(userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked)));
		}
		return false;
	}

	public synchronized boolean userdataClear(final Configuration conf, final String username) {
		// Passing nulls with the flag false empties the section, removes the key and drops the
		// user from the lists.
		return userdataCreateAndClear(conf, username, null, null, null, false);
	}

	public boolean userdataClear(final Configuration conf, final String username, final Consumer<Boolean> consumer) {
		if (username != null) {
			return TaskUtils.runTaskAsynchronously(() -> consumer.accept(userdataClear(conf, username)));
		}
		return false;
	}

	
	/**
	 * True only when the username key holds a section; a missing key gives false, and a
	 * non-section value also reports an error and shuts down.
	 */
	public synchronized boolean avaliableUserdata(final Configuration conf, final String username) {
		if (getSection(conf, username) != null) {
			return true;
		}
		return false;
	}

	public boolean avaliableUserdata(final Configuration conf, final String username, final Consumer<Boolean> consumer) {
		if (username != null) {
			return TaskUtils.runTaskAsynchronously(() -> consumer.accept(avaliableUserdata(conf, username)));
		}
		return false;
	}



	/**
	 * Reads the username, uuid and address keys under the player's protection entry and returns
	 * {"true", username, uuid, joined addresses}, or {"false"} if protection is not loaded, the
	 * player is absent or a field is missing.
	 */
	public String[] getIPGuard(final String username) {
		if (confProtection != null && confProtection.contains(username)) {
			final String confUsername = getText(confProtection, username + ".username");
			final String confUuid = getText(confProtection, username + ".uuid");
			final List<String> confAddress = getTextList(confProtection, username + ".address");
			if (confUsername != null && confUuid != null && confAddress != null) {
				return convertToArray("true", confUsername, confUuid, String.join(", ", confAddress));
			}
		}
		return convertToArray("false");
	}

	public boolean getIPGuard(final String username, final Consumer<String[]> consumer) {
		if (username != null) {
			return TaskUtils.runTaskAsynchronously(() -> consumer.accept(getIPGuard(username)));
		}
		return false;
	}

	public LinkedHashSet<String> getNameIPGuards() {
		if (confProtection != null) {
			// Copies the top-level keys, which are the protected usernames; an empty set is
			// returned while protection is not loaded.
			return new LinkedHashSet<>(confProtection.getKeys());
		}
		return new LinkedHashSet<>();
	}

	public boolean getNameIPGuards(final Consumer<LinkedHashSet<String>> consumer) {
		return TaskUtils.runTaskAsynchronously(() -> consumer.accept(getNameIPGuards()));
	}

	public String getFormatIPGuard() {
		final LinkedHashSet<String> whitelisted = getNameIPGuards();
		return whitelisted.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_PROTECTION : "§3" + String.join("§f, §3", whitelisted) + "§f.";
	}

	public boolean getFormatIPGuard(final Consumer<String> consumer) {
		return TaskUtils.runTaskAsynchronously(() -> consumer.accept(getFormatIPGuard()));
	}

	public Tristate checkIPGuard(final String username, final String uuid, final String address) {
		if (confProtection != null) {
			final boolean checkIPGuard = confProtection.getKeys().stream().anyMatch(sectionUsername -> {
				final String confUsername = getText(confProtection, sectionUsername + ".username");
				final String confUuid = getText(confProtection, sectionUsername + ".uuid");
				final List<String> confAddress = getTextList(confProtection, sectionUsername + ".address");

				if (confUsername != null && confUsername.equals(username)) {
					if (confAddress != null && !confAddress.contains(address)) {
						return true;
					} else if (confUuid != null && !confUuid.equals(uuid)) {
						return true;
					}
				}

				if (confUuid != null && confUuid.equals(uuid)) {
					if (confAddress != null && !confAddress.contains(address)) {
						return true;
					} if (confUsername != null && !confUsername.equals(username)) {
						return true;
					}
				}
				return false;
			});
			return checkIPGuard ? Tristate.UNSUCCESS : Tristate.SUCCESS;
		}
		return Tristate.ERROR;
	}

	public boolean checkIPGuard(final String username, final String uuid, final String address, final Consumer<Tristate> consumer) {
		if (username != null && uuid != null && address != null) {
			return TaskUtils.runTaskAsynchronously(() -> consumer.accept(checkIPGuard(username, uuid, address)));
		}
		return false;
	}

	/**
	 * Overwrites the stored username and uuid, adds the address only if it is new (so addresses
	 * build up over calls), and saves protection.yml. It returns false while protection is not
	 * loaded.
	 */
	public boolean setGuard(final String username, final String uuid, final String address) {
		if (confProtection != null) {
			confProtection.set(username + ".username", username);
			confProtection.set(username + ".uuid", uuid);

			List<String> addresses = getTextList(confProtection, username + ".address");
			if (addresses == null) {
				addresses = new ArrayList<>();
			}
			if (!addresses.contains(address)) {
				addresses.add(address);
			}
			// Writing the list back stores the added address under the player's key before saving.
			confProtection.set(username + ".address", addresses);

			return saveProtection();
		}
		return false;
	}
	
	public boolean setGuard(final String username, final String uuid, final String address, final Consumer<Boolean> consumer) {
		if (username != null && uuid != null && address != null) {
			return TaskUtils.runTaskAsynchronously(() -> consumer.accept(setGuard(username, uuid, address)));
		}
		return false;
	}

	/**
	 * Nulls each child key and then the player key; true only if the player was present and the
	 * save succeeded.
	 */
	public boolean removeGuard(final String username) {
		if (confProtection != null && confProtection.contains(username)) {
			confProtection.set(username + ".username", null);
			confProtection.set(username + ".uuid", null);
			confProtection.set(username + ".address", null);
			confProtection.set(username, null);

			return saveProtection();
		}
		return false;
	}
	
	public boolean removeGuard(final String username, final Consumer<Boolean> consumer) {
		if (username != null) {
			return TaskUtils.runTaskAsynchronously(() -> consumer.accept(removeGuard(username)));
		}
		return false;
	}

	/**
	 * With no address, the whole entry is removed. With an address, only that address is dropped,
	 * and removing the last one drops the entry. The sender gets a message in every case.
	 */
	public boolean removeGuard(final CommandSender sender, final String username, final String address) {
		if (address == null) {
			final boolean checkRemoved = removeGuard(username);
			RandomUtils.sendUser(sender, checkRemoved ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username) : CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username));
			return checkRemoved;
		}

		if (confProtection != null && confProtection.contains(username)) {
			List<String> addresses = getTextList(confProtection, username + ".address");
			if (addresses == null) {
				addresses = new ArrayList<>();
			}
			// remove returns false when the address is not listed; the sender is told, and nothing
			// is changed or saved.
			if (!addresses.remove(address)) {
				RandomUtils.sendUser(sender, CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address));
				return false;
			}

			if (addresses.isEmpty()) {
				confProtection.set(username + ".username", null);
				confProtection.set(username + ".uuid", null);
				confProtection.set(username + ".address", null);
				confProtection.set(username, null);

				final boolean checkRemoved = saveProtection();
				RandomUtils.sendUser(sender, checkRemoved ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username) : CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username));
				return checkRemoved;
			}

			confProtection.set(username + ".address", addresses);
			
			final boolean checkRemoved = saveProtection();
			// When this save fails, the sender gets the address-not-protected message rather than
			// a save error.
			RandomUtils.sendUser(sender, checkRemoved ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username) : CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address));
			return checkRemoved;
		}
		RandomUtils.sendUser(sender, CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username));
		return false;
	}
	
	public boolean removeGuard(final CommandSender sender, final String username, final String address, final Consumer<Boolean> consumer) {
		// Only sender and username must be non-null; a null address is passed through, which
		// removes the whole entry.
		if (sender != null && username != null) {
			return TaskUtils.runTaskAsynchronously(() -> consumer.accept(removeGuard(sender, username, address)));
		}
		return false;
	}



	/**
	 * Every error reported here logs to the console, prints any stack trace and then shuts the
	 * plugin down.
	 */
	private void sendError(final String error, final Exception exception) {
		ConsoleUtils.sendError(error);
		if (exception != null) {
			exception.printStackTrace();
		}
		ShutdownUtils.shutdown();
	}

	/**
	 * Returns the varargs array as is, so each call yields a new array.
	 */
	private String[] convertToArray(final String... data) {
		return data; 
	}
}
