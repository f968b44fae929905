package bukkit.chronantivpn.hu.createconf;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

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

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CreateUserdata {

    // -----
    // Fields for load.
    // -----
    private final File datafolder;
    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;
    private final SQLDatabase sqlDatabase;
    private final CreateConf createConf;

    // -----
    // Fields for List.
    // -----
    private final LinkedList<String> usernames;
    private final LinkedList<List<String>> uuids;
    private final LinkedList<List<String>> addresses;
    private final LinkedList<String> reasons;

    // -----
    // Fields for Conf.
    // -----
    private FileConfiguration confUser;
    private File fileUser;
    private FileConfiguration confUuid;
    private File fileUuid;
    private FileConfiguration confProtection;
    private File fileProtection;

    public CreateUserdata(final Main main) {

        // -----
        // Data loading.
        // -----
        if (main != null
                && (this.datafolder = main.DATA_FOLDER) != null
                && (this.taskUtils = main.getTaskUtils()) != null
                && (this.sqlDatabase = main.getSQLDatabase()) != null
                && (this.randomUtils = main.getRandomUtils()) != null
                && (this.createConf = main.getCreateConf()) != null) {
            this.usernames = new LinkedList<String>();
            this.uuids = new LinkedList<List<String>>();
            this.addresses = new LinkedList<List<String>>();
            this.reasons = new LinkedList<String>();
            return;
        }
        ShutdownUtils.shutdown();
        throw new NullPointerException("CreateUserdata class failed to load!");
    }

    /***
     * 
     * Create a new file.
     * 
     * @param file - File, which will be created.
     ***/
    private boolean createNewFile(final File file) {
        return this.createConf.createConf(file, null, false);
    }

    /***
     * 
     * Initialize the blacklisted clients.
     ***/
    public synchronized void initializeUserdata() {

        // The cache is rebuilt from user.yml.
        if (!this.usernames.isEmpty()
                && !this.uuids.isEmpty()
                && !this.addresses.isEmpty()
                && !this.reasons.isEmpty()) {
            this.usernames.clear();
            this.uuids.clear();
            this.addresses.clear();
            this.reasons.clear();
        }

        final ConfigurationSection conf = getUserdata();
        if (conf == null) {
            return;
        }

        // Only top-level keys are read. An entry missing any of Username, Uuid, Address or Reason
        // is skipped, so the four lists always grow together.
        for (final String userdata : conf.getKeys(false)) {
            final ConfigurationSection section = getSection(conf, userdata);
            if (section == null) {
                continue;
            }

            final String username = getText(section, "Username");
            final List<String> uuid = getTextList(section, "Uuid");
            final List<String> address = getTextList(section, "Address");
            final String reason = getText(section, "Reason");

            // All four values must be present, otherwise the parallel lists would fall out of
            // step.
            if (username != null
                    && uuid != null
                    && address != null
                    && reason != null) {
                this.usernames.add(username);
                this.uuids.add(uuid);
                this.addresses.add(address);
                this.reasons.add(reason);
            }
        }
    }

    /***
     * 
     * Get the registered username list from the config.
     ***/
    public LinkedList<String> getUsernames() {
        // This returns the same list that the synchronized methods modify, not a copy.
        return this.usernames;
    }

    /***
     * 
     * Get the registered uuid list from the config.
     ***/
    public LinkedList<List<String>> getUuids() {
        return this.uuids;
    }

    /***
     * 
     * Get the registered ip address list from the config.
     ***/
    public LinkedList<List<String>> getAddresses() {
        return this.addresses;
    }

    /***
     * 
     * Get the registered ban reason list from the config.
     ***/
    public LinkedList<String> getReasons() {
        return this.reasons;
    }

    /***
     * 
     * Get the registered blacklists from the config.
     ***/
    public synchronized LinkedHashSet<Blacklist> getBlacklists() {

        // LinkedHashSet keeps the order of the cached lists.
        final LinkedHashSet<Blacklist> blacklisted = new LinkedHashSet<Blacklist>();

        final int size = this.usernames.size();

        // The lists must be the same length for index i to describe one user. A mismatch shuts the
        // plugin down rather than pairing data from different users.
        if (this.uuids.size() != size
                || this.addresses.size() != size
                || this.reasons.size() != size) {
            ShutdownUtils.shutdown();
            throw new RuntimeException("The sizes of the lists are not the same!");
        }

        for (int i = 0; i < size; i++) {

            final String username = this.usernames.get(i);
            // The uuid and address lists are flattened to one comma-separated string for each
            // Blacklist, for example [a, b] becomes "a, b".
            final String uuid = String.join(", ", this.uuids.get(i));
            final String address = String.join(", ", this.addresses.get(i));
            final String reason = this.reasons.get(i);

            blacklisted.add(new Blacklist(username, uuid, address, reason));
        }
        return blacklisted;
    }

    /***
     * 
     * Get the registered blacklists from the config.
     * 
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/

    public boolean getBlacklists(final Consumer<LinkedHashSet<Blacklist>> consumer, final boolean checkSynchronously) {
        // The synchronized lookup runs on an async task, and the result goes to the consumer
        // through randomUtils.callback with the given checkSynchronously flag. The return value
        // reports whether the task was started, not the lookup result.
        return this.taskUtils.runTaskAsynchronously(() -> {
            this.randomUtils.callback(consumer, getBlacklists(), checkSynchronously);
        });
    }

    // ---------------------------
    // | Section of creating the userdata file
    // ---------------------------

    /***
     * 
     * Create the user data file.
     ***/
    public boolean createUserdata() {
        // The file field is assigned before the create call, so reload and save use this path even
        // when creation fails. The reload and save methods depend on this method having run first.
        if (!createNewFile(this.fileUser = new File(this.datafolder, "data/user.yml"))) {
            return false;
        }

        final YamlConfiguration configuration = YamlConfiguration.loadConfiguration(this.fileUser);
        if (configuration == null) {
            return false;
        }
        this.confUser = configuration;
        return true;
    }

    /***
     * 
     * Create the UUID data file.
     ***/
    public boolean createUuiddata() {
        // Same pattern as createUserdata, for data/uuid.yml.
        if (!createNewFile(this.fileUuid = new File(this.datafolder, "data/uuid.yml"))) {
            return false;
        }

        final YamlConfiguration configuration = YamlConfiguration.loadConfiguration(this.fileUuid);
        if (configuration == null) {
            return false;
        }
        this.confUuid = configuration;
        return true;
    }

    /***
     * 
     * Create the protection file.
     ***/
    public boolean createProtection() {
        // Same pattern as createUserdata, for data/protection.yml. checkIPGuard, setGuard and the
        // removeGuard methods treat an unloaded protection configuration as absent.
        if (!createNewFile(this.fileProtection = new File(this.datafolder, "data/protection.yml"))) {
            return false;
        }

        final YamlConfiguration configuration = YamlConfiguration.loadConfiguration(this.fileProtection);
        if (configuration == null) {
            return false;
        }
        this.confProtection = configuration;
        return true;
    }

    /***
     * 
     * Reload the user data file.
     ***/
    public boolean reloadUserdata() {
        // This replaces the in-memory configuration only. The cached lists change only after
        // initializeUserdata runs again.
        final YamlConfiguration configuration = YamlConfiguration.loadConfiguration(this.fileUser);
        if (configuration == null) {
            return false;
        }
        this.confUser = configuration;
        return true;
    }

    /***
     * 
     * Reload the UUID data file.
     ***/
    public boolean reloadUuiddata() {
        final YamlConfiguration configuration = YamlConfiguration.loadConfiguration(this.fileUuid);
        if (configuration == null) {
            return false;
        }
        this.confUuid = configuration;
        return true;
    }

    /***
     * 
     * Reload the protection file.
     ***/
    public boolean reloadProtection() {
        final YamlConfiguration configuration = YamlConfiguration.loadConfiguration(this.fileProtection);
        if (configuration == null) {
            return false;
        }
        this.confProtection = configuration;
        return true;
    }

    /***
     * 
     * Save the user data file.
     ***/
    public boolean saveUserdata() {
        return saveFile(this.confUser, this.fileUser);
    }

    /***
     * 
     * Save the UUID data file.
     ***/
    public boolean saveUuiddata() {
        return saveFile(this.confUuid, this.fileUuid);
    }

    /***
     * 
     * Save the protection file.
     ***/
    public boolean saveProtection() {
        return saveFile(this.confProtection, this.fileProtection);
    }

    /***
     * 
     * Save the configuration into the given file.
     * 
     * @param conf - The configuration to save.
     * @param file - The target file.
     ***/
    private boolean saveFile(final FileConfiguration conf, final File file) {
        try {
            // A failing save is reported with its stack trace and shuts the plugin down.
            conf.save(file);
            return true;
        } catch (final IOException ex) {
            sendError(
                    "&cError! &eThe userdata file cannot be saved: &5" + file.getPath(),
                    ex);
            return false;
        }
    }

    // ---------------------------
    // | Section to get the correct userdata file
    // ---------------------------
    /***
     * 
     * Get the user data file.
     ***/
    public FileConfiguration getUserdata() {
        return getConf(this.confUser, this.fileUser);
    }

    /***
     * 
     * Get the uuid data file.
     ***/
    public FileConfiguration getUuiddata() {
        return getConf(this.confUuid, this.fileUuid);
    }

    /***
     * 
     * Get the protection file.
     ***/
    public FileConfiguration getProtection() {
        return getConf(this.confProtection, this.fileProtection);
    }

    /***
     * Get the FileConfiguration if its file still exists.
     * 
     * @param conf - The loaded configuration.
     * @param file - The file the configuration belongs to.
     ***/
    private FileConfiguration getConf(final FileConfiguration conf, final File file) {
        // When the file has been deleted since loading, this reports the error, shuts down and
        // returns null instead of the stale in-memory configuration.
        if (!file.exists()) {
            sendError(
                    "&cError! &eFile does not exist: &5" + file.getPath(),
                    null);
            return null;
        }
        return conf;
    }

    /***
     * 
     * Get the specified value.
     * 
     * @param section     - Section where you want to retrieve the value from.
     * @param text        - Path to the value we want to get.
     * @param error       - The error sent to the console.
     * @param clazz       - The expected type of the value.
     ***/
    private <Value> Value getValue(final ConfigurationSection section, final String text, final String error,
            final Class<Value> clazz) {
        // A missing value is returned as null without any error. Only a value present with the
        // wrong type is reported, and that triggers a shutdown.
        final Object value = section.get(text);
        if (value == null) {
            return null;
        }
        if (!clazz.isInstance(value)) {
            sendError(error, null);
            return null;
        }
        return clazz.cast(value);
    }

    /***
     * 
     * Get the specified textlist.
     * 
     * @param section     - Section where you want to retrieve the value from.
     * @param sectionName - Path to the value we want to get.
     ***/
    public List<String> getTextList(final ConfigurationSection section, final String sectionName) {
        final Object value = section.get(sectionName);
        if (value == null) {
            return null;
        }

        // As with getValue, a missing key gives null silently. A value DataConverter cannot turn
        // into a list is reported and shuts the plugin down.
        final List<String> list = DataConverter.getConverter(value);
        if (list == null) {
            sendError(
                    "&cError! &eTextlist &6'" + sectionName + "' &eis not a textlist!",
                    null);
            return null;
        }
        return list;
    }

    /***
     * 
     * Get the specified section.
     * 
     * @param section     - Section where you want to retrieve the value from.
     * @param sectionName - Path to the value we want to get.
     ***/
    public ConfigurationSection getSection(final ConfigurationSection section, final String sectionName) {
        final String error = "&cError! &eSection &6'" + sectionName + "' &eis not a section!";
        return getValue(section, sectionName, error, ConfigurationSection.class);
    }

    /***
     * 
     * Get the specified value.
     * 
     * @param section     - Section where you want to retrieve the value from.
     * @param sectionName - Path to the value we want to get.
     ***/
    public String getText(final ConfigurationSection section, final String sectionName) {
        final String error = "&cError! &eText &6'" + sectionName + "' &eis not a text!";
        return getValue(section, sectionName, error, String.class);
    }

    /***
     * 
     * Does the player have a userdata?
     * 
     * @param name - The player, who we check.
     ***/
    public synchronized String[] getUserdata(final String name) {

        String username = null;
        List<String> uuid = null;
        List<String> address = null;
        String reason = null;

        // The answer is ["true", username, uuids joined, addresses joined, reason] or just
        // ["false"]. Example: Steve with uuids [a, b] gives ["true", "Steve", "a, b", <addresses>,
        // <reason>].
        if (this.usernames.contains(name)) {
            final int usernameIndex = this.usernames.indexOf(name);
            if (usernameIndex >= 0) {
                username = this.usernames.get(usernameIndex);
                uuid = this.uuids.get(usernameIndex);
                address = this.addresses.get(usernameIndex);
                reason = this.reasons.get(usernameIndex);
            }
        }

        if (username != null
                && uuid != null
                && address != null
                && reason != null) {
            return convertToArray(
                    "true",
                    username,
                    String.join(", ", uuid),
                    String.join(", ", address),
                    reason);
        }
        return convertToArray("false");
    }

    /***
     * 
     * Does the player have a userdata?
     * 
     * @param identifier        - The player, who we check.
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is synchronous/asynchronous.
     ***/
    public boolean getUserdata(final String identifier, final Consumer<String[]> consumer, final boolean checkSynchronously) {
        if (identifier != null) {
            // A null identifier starts no task, and the consumer is never called.
            return this.taskUtils.runTaskAsynchronously(() -> {
                this.randomUtils.callback(consumer, getUserdata(identifier), checkSynchronously);
            });
        }
        return false;
    }

    /***
     * 
     * Get the player's ban reason.
     * 
     * @param username - Username.
     * @param uuid     - UUID.
     * @param address  - Address.
     ***/
    public synchronized Reason getReason(final String username, final String uuid, final String address) {

        // Lookup order is username, then uuid, then address, and the first list entry that matches
        // wins. A username is compared for equality, while uuid and address match when they are
        // contained in that user's list.
        String reason = null;

        if (username != null
                && reason == null) {
            reason = this.usernames
                    .stream()
                    .filter(filterUsername -> filterUsername.equals(username))
                    .findFirst()
                    .map(filterUsername -> this.reasons.get(this.usernames.indexOf(filterUsername)))
                    .orElse(null);
        }

        if (uuid != null
                && reason == null) {
            reason = this.uuids
                    .stream()
                    .filter(filterUuid -> filterUuid.contains(uuid))
                    .findFirst()
                    .map(filterUuid -> this.reasons.get(this.uuids.indexOf(filterUuid)))
                    .orElse(null);
        }

        if (address != null
                && reason == null) {
            reason = this.addresses
                    .stream()
                    .filter(filterAddress -> filterAddress.contains(address))
                    .findFirst()
                    .map(filterAddress -> this.reasons.get(this.addresses.indexOf(filterAddress)))
                    .orElse(null);
        }

        // SUCCESS with CacheConf.NO_REASON means no blacklist entry matched. UNSUCCESS carries the
        // stored reason.
        if (reason == null) {
            return new Reason(Tristate.SUCCESS, CacheConf.NO_REASON);
        }
        return new Reason(Tristate.UNSUCCESS, reason);
    }

    /***
     * 
     * Get the player's ban reason.
     * 
     * @param username          - Username.
     * @param uuid              - UUID.
     * @param address           - Address.
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean getReason(final String username, final String uuid, final String address, final Consumer<Reason> consumer,
            final boolean checkSynchronously) {
        // Unlike the synchronous getReason, which accepts any of the three as null, all three are
        // required here.
        if (username != null && uuid != null && address != null) {
            return this.taskUtils.runTaskAsynchronously(() -> {
                this.randomUtils.callback(consumer, getReason(username, uuid, address), checkSynchronously);
            });
        }
        return false;
    }

    /***
     * 
     * Get the blocked users.
     ***/
    public synchronized String getBlacklist() {
        // The names are joined with colour codes, so [Steve, Alex] becomes "§3Steve§f, §3Alex§f.".
        // An empty blacklist returns the configured message instead.
        return this.usernames.isEmpty()
                ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST
                : "§3" + String.join("§f, §3", this.usernames) + "§f.";
    }

    /***
     * 
     * Get the blocked users.
     * 
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean getBlacklist(final Consumer<String> consumer, final boolean checkSynchronously) {
        return this.taskUtils.runTaskAsynchronously(() -> {
            this.randomUtils.callback(consumer, getBlacklist(), checkSynchronously);
        });
    }

    // ---------------------------
    // | Creating section for the desired data.
    // ---------------------------

    /***
     * 
     * Set the values for the data that the user wants.
     * 
     * @param section           - Section where the values are set.
     * @param username          - Username.
     * @param uuid              - UUID.
     * @param address           - Address.
     * @param reason            - Reason for why you were kicked.
     * @param checkCreateAndClear - Checks whether it is being created or deleted.
     ***/
    private void setSectionValues(final ConfigurationSection section, final String username, final List<String> uuid,
            final List<String> address, final String reason, final boolean checkCreateAndClear) {
        // When deleting, each key is nulled. clearSectionValues then removes the section itself.
        section.set("Username", checkCreateAndClear ? username : null);
        section.set("Uuid", checkCreateAndClear ? uuid : null);
        section.set("Address", checkCreateAndClear ? address : null);
        section.set("Reason", checkCreateAndClear ? reason : null);
    }

    /***
     * 
     * Remove the user's section when it is being deleted.
     * 
     * @param conf              - Configuration section.
     * @param username          - Username.
     * @param checkCreateAndClear - Checks whether it is being created or deleted.
     ***/
    private void clearSectionValues(final ConfigurationSection conf, final String username, final boolean checkCreateAndClear) {
        // The username key is removed only on delete. On create, the freshly filled section stays.
        if (!checkCreateAndClear) {
            conf.set(username, null);
        }
    }

    /***
     * 
     * Update the cached lists with the user's data.
     * 
     * @param username          - The Blacklisted player's username.
     * @param uuid              - The Blacklisted player's uuid.
     * @param address           - The Blacklisted player's address.
     * @param reason            - The ban reason.
     * @param checkCreateAndClear - Checks whether it is being created or deleted.
     ***/
    private void userdataCreateAndClearList(final String username, final List<String> uuid, final List<String> address,
            final String reason, final boolean checkCreateAndClear) {
        // The four cached lists are parallel: index i in usernames, uuids, addresses and reasons
        // describes one user. An existing user is updated in place at that index, a new one is
        // appended to all four, and deleting an unknown user changes nothing.
        if (this.usernames.contains(username)) {
            final int usernameIndex = this.usernames.indexOf(username);
            if (checkCreateAndClear) {
                this.usernames.set(usernameIndex, username);
                this.uuids.set(usernameIndex, uuid);
                this.addresses.set(usernameIndex, address);
                this.reasons.set(usernameIndex, reason);
            } else {
                // The usernames entry is removed by value, which drops its first occurrence, the
                // same position indexOf returned. The other three lists are removed by that int
                // position, not by an equal element, so all four stay aligned.
                this.usernames.remove(this.usernames.get(usernameIndex));
                this.uuids.remove(usernameIndex);
                this.addresses.remove(usernameIndex);
                this.reasons.remove(usernameIndex);
            }
        } else if (checkCreateAndClear) {
            this.usernames.add(username);
            this.uuids.add(uuid);
            this.addresses.add(address);
            this.reasons.add(reason);
        }
    }

    /***
     * 
     * Create or delete the user's data in the file and the cached lists, then save.
     * 
     * @param conf              - The Configuration file.
     * @param username          - The Blacklisted player's username.
     * @param uuid              - The Blacklisted player's uuid.
     * @param address           - The Blacklisted player's address.
     * @param reason            - The ban reason.
     * @param checkCreateAndClear - Checks whether it is being created or deleted.
     ***/
    private boolean userdataCreateAndClear(final FileConfiguration conf, final String username,
            final List<String> uuid, final List<String> address,
            final String reason, final boolean checkCreateAndClear) {

        // createSection replaces whatever section already sits under this username, so both paths
        // start from an empty section. When deleting, the following call then removes that fresh
        // section entirely. Either way the cached lists are brought in line before the file is
        // saved.
        final ConfigurationSection section = conf.createSection(username);
        setSectionValues(section, username, uuid, address, reason, checkCreateAndClear);
        clearSectionValues(conf, username, checkCreateAndClear);
        userdataCreateAndClearList(username, uuid, address, reason, checkCreateAndClear);

        return saveUserdata();
    }

    /***
     * 
     * Store the user's data in the userdata file or, if enabled, in the database.
     * 
     * @param conf                - The Configuration file.
     * @param username            - The Blacklisted player's username.
     * @param uuid                - The Blacklisted player's uuid.
     * @param address             - The Blacklisted player's address.
     * @param reason              - The ban reason.
     * @param checkAddressBlocked - Whether the address is stored too.
     ***/
    public void automaticUserdataCreate(final FileConfiguration conf, final String username, final String uuid,
            final String address,
            final String reason, final boolean checkAddressBlocked) {

        // Nothing is stored unless automatic blacklisting is enabled. The data goes to the user
        // file when the database is disabled and to SQL otherwise.
        if (CacheConf.AUTOMATIC) {
            if (this.sqlDatabase.isDatabaseDisabled()) {
                if (!userdataCreate(
                        conf,
                        username,
                        uuid,
                        address,
                        reason,
                        checkAddressBlocked,
                        (successfulCallback) -> {
                            if (!successfulCallback.booleanValue()) {
                                ConsoleUtils.sendError("&8[&3»&8] &b" + username + " &fdata could not be saved, so we did not kick them!");
                            }
                        },
                        true)) {
                    // This message appears when the task could not be started. The callback
                    // message above covers a save that ran and failed.
                    ConsoleUtils.sendError("&8[&3»&8] &bData could not be saved, so we did not kick them!");
                }
                return;
            }

            if (!this.sqlDatabase.setBlacklist(
                    username,
                    uuid,
                    address,
                    reason,
                    checkAddressBlocked,
                    (successfulCallback) -> {

                        if (!successfulCallback.booleanValue()) {
                            ConsoleUtils.sendError("&8[&3»&8] &b" + username + " &fdata could not be saved, so we did not kick them!");
                        }
                    },
                    true)) {
                // Same split as the file branch: this message is for a task that could not be
                // started, the callback one for a failed store.
                ConsoleUtils.sendError("&8[&3»&8] &bData could not be saved, so we did not kick them!");
            }
        }
    }

    /***
     * 
     * Create the user data the user wants.
     * 
     * @param conf   - The Configuration file.
     * @param username - The Blacklisted player's username.
     * @param uuid     - The Blacklisted player's uuid.
     * @param address  - The Blacklisted player's address.
     * @param reason   - The ban reason.
     ***/
    public synchronized boolean userdataCreate(final FileConfiguration conf, final String username, final String uuid,
            final String address,
            final String reason, final boolean checkAddressBlocked) {
        if (conf == null) {
            return false;
        }

        final ConfigurationSection section = getSection(conf, username);
        final List<String> addresses = new ArrayList<String>();
        final List<String> uuids = new ArrayList<String>();

        if (section != null) {
            addresses.addAll(getTextList(section, "Address"));
            uuids.addAll(getTextList(section, "Uuid"));
        }
        // Clearing saves the file once, and userdataCreateAndClear saves it again with the merged
        // data. A failed first save stops here and leaves the user absent from both the file and
        // the cache.
        if (!userdataClear(conf, username)) {
            return false;
        }

        // The address is kept only when checkAddressBlocked is set. The uuid is always added. Both
        // skip values already present, so repeated blacklisting never duplicates entries.
        if (!addresses.contains(address)
                && checkAddressBlocked) {
            addresses.add(address);
        }
        if (!uuids.contains(uuid)) {
            uuids.add(uuid);
        }

        return userdataCreateAndClear(conf, username, uuids, addresses, reason, true);
    }

    /***
     * 
     * Create the user data the user wants.
     * 
     * @param conf              - The Configuration file.
     * @param username          - The Blacklisted player's username.
     * @param uuid              - The Blacklisted player's uuid.
     * @param address           - The Blacklisted player's address.
     * @param reason            - The ban reason.
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean userdataCreate(final FileConfiguration conf, final String username, final String uuid,
            final String address, final String reason,
            final boolean checkAddressBlocked, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        // All four values must be non-null. Otherwise no task is started, the consumer is never
        // called and false is returned.
        if (username != null && uuid != null && address != null && reason != null) {
            return this.taskUtils.runTaskAsynchronously(() -> {
                this.randomUtils.callback(consumer,
                        userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked), checkSynchronously);
            });
        }
        return false;
    }

    /***
     * 
     * Delete the user data the user wants.
     * 
     * @param conf     - The Configuration file.
     * @param username - The Blacklisted player's username.
     ***/
    public synchronized boolean userdataClear(final FileConfiguration conf, final String username) {
        return userdataCreateAndClear(conf, username, null, null, null, false);
    }

    /***
     * 
     * Delete the user data the user wants.
     * 
     * @param conf              - The Configuration file.
     * @param username          - The Blacklisted player's username.
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean userdataClear(final FileConfiguration conf, final String username, final Consumer<Boolean> consumer,
            final boolean checkSynchronously) {
        if (username != null) {
            return this.taskUtils.runTaskAsynchronously(() -> {
                this.randomUtils.callback(consumer, userdataClear(conf, username), checkSynchronously);
            });
        }
        return false;
    }

    /***
     * 
     * Is there a user in the user data file?
     * 
     * @param conf     - The Configuration file.
     * @param username - The player.
     ***/
    public synchronized boolean avaliableUserdata(final FileConfiguration conf, final String username) {
        // True only when the username key holds a section. A missing key gives false silently.
        return getSection(conf, username) != null;
    }

    /***
     * 
     * Is there a user in the user data file?
     * 
     * @param conf              - The Configuration file.
     * @param username          - The Blacklisted player's username.
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean avaliableUserdata(final FileConfiguration conf, final String username, final Consumer<Boolean> consumer,
            final boolean checkSynchronously) {
        if (username != null) {
            return this.taskUtils.runTaskAsynchronously(() -> {
                this.randomUtils.callback(consumer, avaliableUserdata(conf, username), checkSynchronously);
            });
        }
        return false;
    }

    // ---------------------------
    // | Functions for UUID/IP Guard
    // ---------------------------

    /***
     * 
     * Get the player's Guard data.
     * 
     * @param username - Name of the player.
     ***/
    public String[] getIPGuard(final String username) {

        // The answer is ["true", username, uuid, addresses joined] when all three are stored, and
        // ["false"] otherwise.
        if (this.confProtection != null) {
            final String confUsername = getText(this.confProtection,
                    username + ".username");
            final String confUuid = getText(this.confProtection,
                    username + ".uuid");
            final List<String> confAddress = getTextList(this.confProtection,
                    username + ".address");

            if (confUsername != null
                    && confUuid != null
                    && confAddress != null) {
                return convertToArray(
                        "true",
                        confUsername,
                        confUuid,
                        String.join(", ", confAddress));
            }
        }
        return convertToArray("false");
    }

    /***
     * 
     * Get the player's Guard data.
     * 
     * @param username          - Name of the player.
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean getIPGuard(final String username, final Consumer<String[]> consumer, final boolean checkSynchronously) {
        if (username != null) {
            return this.taskUtils.runTaskAsynchronously(() -> {
                this.randomUtils.callback(consumer, getIPGuard(username), checkSynchronously);
            });
        }
        return false;
    }

    /***
     * 
     * Get the list of protected persons.
     ***/
    public LinkedHashSet<String> getNameIPGuards() {
        if (this.confProtection != null) {
            // This returns a new set of the top-level keys, so changes to it do not touch the
            // configuration.
            return new LinkedHashSet<String>(this.confProtection.getKeys(false));
        }
        return new LinkedHashSet<String>();
    }

    /***
     * 
     * Get the list of protected persons.
     * 
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean getNameIPGuards(final Consumer<LinkedHashSet<String>> consumer, final boolean checkSynchronously) {
        return this.taskUtils.runTaskAsynchronously(() -> {
            this.randomUtils.callback(consumer, getNameIPGuards(), checkSynchronously);
        });
    }

    /***
     * 
     * Get the list of protected persons.
     ***/
    public String getFormatIPGuard() {
        final LinkedHashSet<String> whitelisted = getNameIPGuards();
        // Same formatting as getBlacklist, applied to the protection keys.
        return whitelisted.isEmpty()
                ? CacheConf.NO_ONE_IS_ON_THE_PROTECTION
                : "§3" + String.join("§f, §3", whitelisted) + "§f.";
    }

    /***
     * 
     * Get the list of protected persons.
     * 
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean getFormatIPGuard(final Consumer<String> consumer, final boolean checkSynchronously) {
        return this.taskUtils.runTaskAsynchronously(() -> {
            this.randomUtils.callback(consumer, getFormatIPGuard(), checkSynchronously);
        });
    }

    /***
     * 
     * Check if the player has a registered data.
     * 
     * @param username - The name of the player.
     * @param uuid     - The UUID of the player.
     * @param address  - The address of the player.
     ***/
    public Tristate checkIPGuard(final String username, final String uuid, final String address) {
        if (this.confProtection != null) {

            final boolean checkIPGuard = this.confProtection
                    .getKeys(false)
                    .stream()
                    .anyMatch(sectionUsername -> {

                        // -----
                        // Variables for verification.
                        // -----
                        final String confUsername = getText(this.confProtection,
                                sectionUsername + ".username");
                        final String confUuid = getText(this.confProtection,
                                sectionUsername + ".uuid");
                        final List<String> confAddress = getTextList(this.confProtection,
                                sectionUsername + ".address");

                        // -----
                        // Username comparison.
                        // -----
                        if (confUsername != null
                                && confUsername.equals(username)) {

                            if (confAddress != null
                                    && !confAddress.contains(address)) {
                                return true;
                            } else if (confUuid != null
                                    && !confUuid.equals(uuid)) {
                                return true;
                            }
                        }

                        // -----
                        // Uuid comparison.
                        // -----
                        if (confUuid != null
                                && confUuid.equals(uuid)) {

                            if (confAddress != null
                                    && !confAddress.contains(address)) {
                                return true;
                            } else if (confUsername != null
                                    && !confUsername.equals(username)) {
                                return true;
                            }
                        }

                        return false;
                    });

            // Any flagged entry gives UNSUCCESS and none gives SUCCESS. ERROR is returned only
            // when the protection file was never loaded.
            return checkIPGuard
                    ? Tristate.UNSUCCESS
                    : Tristate.SUCCESS;
        }
        return Tristate.ERROR;
    }

    /***
     * 
     * Check if the player has a registered data.
     * 
     * @param username          - The name of the player.
     * @param uuid              - The UUID of the player.
     * @param address           - The address of the player.
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean checkIPGuard(final String username, final String uuid, final String address, final Consumer<Tristate> consumer,
            final boolean checkSynchronously) {
        if (username != null && uuid != null && address != null) {
            return this.taskUtils.runTaskAsynchronously(() -> {
                this.randomUtils.callback(consumer, checkIPGuard(username, uuid, address), checkSynchronously);
            });
        }
        return false;
    }

    /***
     * 
     * Save protection for player.
     * 
     * @param username - The name of the player.
     * @param uuid     - The UUID of the player.
     * @param address  - The address of the player.
     ***/
    public boolean setGuard(final String username, final String uuid, final String address) {
        if (this.confProtection != null) {
            this.confProtection
                    .set(username + ".username", username);
            this.confProtection
                    .set(username + ".uuid", uuid);

            // Username and uuid are overwritten. The address is appended unless already listed, so
            // one protected player can hold several addresses.
            List<String> addresses = getTextList(
                    this.confProtection,
                    username + ".address");
            if (addresses == null) {
                addresses = new ArrayList<String>();
            }
            if (!addresses.contains(address)) {
                addresses.add(address);
            }

            this.confProtection
                    .set(username + ".address", addresses);
            return saveProtection();
        }
        return false;
    }

    /***
     * 
     * Save protection for player.
     * 
     * @param username          - The name of the player.
     * @param uuid              - The UUID of the player.
     * @param address           - The address of the player.
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean setGuard(final String username, final String uuid, final String address, final Consumer<Boolean> consumer,
            final boolean checkSynchronously) {
        if (username != null && uuid != null && address != null) {
            return this.taskUtils.runTaskAsynchronously(() -> {
                this.randomUtils.callback(consumer, setGuard(username, uuid, address), checkSynchronously);
            });
        }
        return false;
    }

    /***
     * 
     * Remove protection for user.
     * 
     * @param username - The name of the player.
     ***/
    public boolean removeGuard(final String username) {
        // Nothing is changed or saved when the username has no protection entry, and the result is
        // false.
        if (this.confProtection != null && this.confProtection.isSet(username)) {

            this.confProtection.set(username + ".username", null);
            this.confProtection.set(username + ".uuid", null);
            this.confProtection.set(username + ".address", null);
            // Clearing the child keys first and then the username key removes the whole entry from
            // protection.yml.
            this.confProtection.set(username, null);

            return saveProtection();
        }
        return false;
    }

    /***
     * 
     * Remove protection for user.
     * 
     * @param username          - The name of the player.
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean removeGuard(final String username, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        if (username != null) {
            return this.taskUtils.runTaskAsynchronously(() -> {
                this.randomUtils.callback(consumer, removeGuard(username), checkSynchronously);
            });
        }
        return false;
    }

    /***
     * 
     * Remove protection for user.
     * 
     * @param sender   - The command sender.
     * @param username - The name of the player.
     * @param address  - The address to remove, or null to remove the whole protection.
     ***/
    public boolean removeGuard(final CommandSender sender, final String username, final String address) {
        // A null address removes the whole protection. Otherwise only that address is removed.
        if (address == null) {

            final boolean checkRemoved = removeGuard(username);
            this.randomUtils.sendUser(sender, checkRemoved
                    ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username)
                    : CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username), false);
            return checkRemoved;

        } else if (this.confProtection != null && this.confProtection.isSet(username)) {

            List<String> addresses = getTextList(this.confProtection,
                    username + ".address");
            if (addresses == null) {
                addresses = new ArrayList<String>();
            }

            // An address not in the list is reported and nothing is saved.
            if (!addresses.remove(address)) {
                this.randomUtils.sendUser(sender, CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address), false);
                return false;
            }

            // Removing the last address removes the entire entry, so no entry is left without
            // addresses.
            if (addresses.isEmpty()) {
                this.confProtection.set(username + ".username", null);
                this.confProtection.set(username + ".uuid", null);
                this.confProtection.set(username + ".address", null);
                this.confProtection.set(username, null);

                final boolean checkRemoved = saveProtection();
                this.randomUtils.sendUser(sender, checkRemoved
                        ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username)
                        : CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username), false);
                return checkRemoved;
            }

            // Only the shortened address list is written back. Username and uuid stay unchanged.
            this.confProtection.set(username + ".address", addresses);

            final boolean checkRemoved = saveProtection();
            this.randomUtils.sendUser(sender, checkRemoved
                    ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username)
                    : CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address), false);
            return checkRemoved;
        }
        this.randomUtils.sendUser(sender, CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username), false);
        return false;
    }

    /***
     * 
     * Remove protection for user.
     * 
     * @param sender            - The command sender.
     * @param username          - The name of the player.
     * @param address           - The address to remove, or null to remove the whole protection.
     * @param consumer          - The consumer callback.
     * @param checkSynchronously - Checks whether the boolean is sync/async.
     ***/
    public boolean removeGuard(final CommandSender sender, final String username, final String address,
            final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        if (sender != null && username != null) {
            return this.taskUtils.runTaskAsynchronously(() -> {
                this.randomUtils.callback(consumer, removeGuard(sender, username, address), checkSynchronously);
            });
        }
        return false;
    }

    /***
     * 
     * Let me know what went wrong and then shut down the program.
     * 
     * @param error     - The error sent to the console.
     * @param exception - The exception sent to the console.
     ***/
    private void sendError(final String error, final Exception exception) {
        // Every error routed here also shuts the plugin down. That covers a failed save, a missing
        // data file and a value of the wrong type.
        ConsoleUtils.sendError(error);
        if (exception != null) {
            exception.printStackTrace();
        }
        ShutdownUtils.shutdown();
    }

    /***
     * 
     * Collect the given strings into an array.
     * 
     * @param data - Data sent in String[].
     ***/
    private String[] convertToArray(final String... data) {
        // The varargs array is returned as is.
        return data;
    }
}
