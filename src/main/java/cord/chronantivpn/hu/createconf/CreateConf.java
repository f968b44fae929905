/*
 * Loads the plugin's configuration. It makes sure each YAML file exists under the data folder,
 * seeding a missing one from the bundled classpath resource of the same path, then parses it and
 * copies each setting into static fields of CacheConf. checkValidConf drives the flow: createConf
 * first, then getConf, then the typed getters. Each getter goes through getValue, which repairs a
 * missing or wrongly typed key by writing the default back with saveConf. The main file is read
 * before the locale file because its Locale value decides which locale file is loaded. Failures
 * are reported through the RandomUtils helper and become false or null returns.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ColorUtils;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;

/**
 * Keeps no mutable state of its own. Every result is either returned or written into CacheConf's
 * static fields, so callers read settings from CacheConf once checkValidConf has returned true.
 */
public class CreateConf {

    /**
     * The owning plugin instance. The constructor pulls every other field from it, and
     * checkValidConf hands unexpected exceptions to its errorConsole method.
     */
    private final Main main;
    /**
     * Loads and saves BungeeCord Configuration objects. getConf uses it for reading and saveConf
     * for writing repaired values back.
     */
    private final ConfigurationProvider confProvider;
    /**
     * Root directory. Every relative path given to createConf, getConf and saveConf is resolved
     * under it.
     */
    private final File datafolder;
    /**
     * Anchor for getResourceAsStream when a missing file is seeded from a bundled default. A path
     * with a leading slash, such as "/antivpn.yml", is looked up from the classpath root.
     */
    private final Class<?> clazz;
    /**
     * This field has the same name as its type, so each RandomUtils.sendError call in this class
     * is resolved against the field. Error reporting therefore goes through the instance taken
     * from main.
     */
    private final RandomUtils RandomUtils;

    public CreateConf(Main main) {
        this.main = main;
        // main is stored first, then each dependency is read and assigned inside the condition.
        // Because || short-circuits, a null at any step skips the remaining reads, requests
        // shutdown and throws. When the whole condition is false, every final field has been
        // assigned, which is what lets these finals be set inside an expression.
        if(main == null || (confProvider = main.CONF_PROVIDER) == null || (datafolder = main.DATA_FOLDER) == null || (clazz = main.CLASS) == null || (RandomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("CreateConf class failed to load!");
        }
    }

    /**
     * Ensures a file exists. Returns true if it already existed or was just created, and false
     * after reporting any failed step. Callers pass either a File or a path relative to the data
     * folder. With checkClone true, the same filePath is also the classpath resource copied into
     * the new file, so that mode needs filePath. An existing file is left untouched, even if it is
     * empty.
     */
    public boolean createConf(File file, String filePath, boolean checkClone) {
        // With neither a target nor a path there is nothing to create.
        if(file == null && filePath == null) {
            RandomUtils.sendError("&cError! &eFailed to create file!", new NullPointerException("The first 'file' and the second 'filePath' fields cannot be null!"), true);
            return false;
        } else if(file != null && filePath == null && checkClone) {
            RandomUtils.sendError("&cError! &eFailed to create file!", new IllegalArgumentException("The 'checkClone' boolean cannot be set to 'true'!"), true);
            return false;
        } else if(file == null && filePath != null) {
            file = new File(datafolder, filePath);
        }
        // When both arguments are given, the supplied File is the target and filePath serves only
        // as the resource name.
        String fileAllPath = file.getPath();
        File fileParent = file.getParentFile();
        // Missing parent directories are created before createNewFile below, which needs them. For
        // "/locale/hu_HU.yml" this creates dataFolder/locale.
        if(!fileParent.exists()) {
            if(!fileParent.mkdirs()) {
                RandomUtils.sendError("&cError! &eFailed to create folder: &5" + fileAllPath, null, true);
                return false;
            }
            ConsoleUtils.sendInfo("&3Info! &fCreated folder: &b" + fileAllPath);
        }
        // An existing file goes straight to the final return true, skipping both creation and
        // cloning, so user edits to it are not overwritten by this method.
        if(!file.exists()) {
            try {
                // createNewFile returns false when the file already exists at this moment, for
                // example if it appeared after the exists check; that case is reported as a
                // failure.
                if(!file.createNewFile()) {
                    RandomUtils.sendError("&cError! &eFailed to create file: &5" + fileAllPath, null, true);
                    return false;
                } else {
                    // Without checkClone the new file stays empty and is reported as created.
                    if(!checkClone) {
                        ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                        return true;
                    }
                    // try-with-resources closes the stream on every path, including the return
                    // false in the else branch.
                    try(InputStream cloned = clazz.getResourceAsStream(filePath)) {
                        if(cloned != null) {
                            // REPLACE_EXISTING is needed because createNewFile has already made an
                            // empty file at this path; without it Files.copy would throw
                            // FileAlreadyExistsException.
                            Files.copy(cloned, file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                            ConsoleUtils.sendInfo("&3Info! &fCreated file: &b" + fileAllPath);
                        } else {
                            // A null stream means no bundled resource exists at filePath.
                            RandomUtils.sendError("&cError! &eDefault file not found or empty: &5" + fileAllPath, null, true);
                            return false;
                        }
                    } catch (IOException ex) {
                        RandomUtils.sendError("&cError! &eFailed to clone default file: &5" + fileAllPath, ex, true);
                        return false;
                    }
                }
            } catch (IOException ex) {
                // This outer handler covers an IOException from createNewFile. Copy failures are
                // caught by the inner handler with their own message.
                RandomUtils.sendError("&cError! &eFailed to create file: &5" + fileAllPath, ex, true);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes conf to filePath under the data folder, replacing the file's contents. Returns false
     * after reporting an IOException. getValue and checkValidConf call it each time they repair a
     * key, so a file with three missing keys is rewritten three times.
     */
    public boolean saveConf(String filePath, Configuration conf) {
        File file = new File(datafolder, filePath);
        try {
            confProvider.save(conf, file);
        } catch (IOException ex) {
            RandomUtils.sendError("&cError! &eThe file cannot be saved: &5" + file.getPath(), ex, true);
            return false;
        }
        return true;
    }

    /**
     * Loads a file that must already exist, which is why checkValidConf runs createConf first.
     * Returns null when the file is missing, when loading throws IOException, or when the provider
     * itself yields null.
     */
    public Configuration getConf(String filePath) {
        File file = new File(datafolder, filePath);
        String fileAllPath = file.getPath();
        if(!file.exists()) {
            RandomUtils.sendError("&cError! &cFile does not exist: &5" + fileAllPath, null, true);
            return null;
        }
        try {
            Configuration conf = confProvider.load(file);
            // A null from the provider is reported and still returned, so every caller must
            // null-check the result.
            if(conf == null) {
                RandomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, null, true);
            }
            return conf;
        } catch (IOException ex) {
            RandomUtils.sendError("&cError! &cFailed to load the file: &5" + fileAllPath, ex, true);
            return null;
        }
    }

    // A missing or mistyped section is replaced by the default value, which is also written back to the file.
    private <Value> Value getValue(String filePath, Configuration conf, String sectionName, Class<Value> clazz, Value defaultValue) {
        // Keys are dotted paths. "Username-check.Java.Enabled" addresses Enabled inside Java
        // inside Username-check. The same defaultValue is both saved and returned, so the caller
        // gets exactly what the file now holds.
        if(!conf.contains(sectionName)) {
            ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe section &5'" + sectionName + "' &cnot found: &5" + filePath);
            conf.set(sectionName, defaultValue);
            saveConf(filePath, conf);
            return defaultValue;
        }
        // The value is fetched as a plain Object so its runtime type can be tested. The parameter
        // clazz used below hides the resource-anchor field of the same name.
        var value = conf.get(sectionName);
        // The check is against the boxed class, with no conversion. A quoted "16" is a String,
        // fails Integer.class, and is replaced by the default. For List.class only the container
        // type is checked; element types are left to FilterList.
        if(!clazz.isInstance(value)) {
            ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe section &5'" + sectionName + "' &cnot instance: &5" + filePath);
            conf.set(sectionName, defaultValue);
            saveConf(filePath, conf);
            return defaultValue;
        }
        // Cannot fail after isInstance has succeeded; it only narrows the Object to Value.
        return clazz.cast(value);
    }

    /**
     * Only the returned copy passes through ColorUtils.getTranslateAlternateColorCodes. A repaired
     * default such as "&4Back" is written to the file in its raw & form.
     */
    public String getText(String filePath, Configuration conf, String sectionName, String defaultValue) {
        String value = getValue(filePath, conf, sectionName, String.class, defaultValue);
        return ColorUtils.getTranslateAlternateColorCodes(value);
    }

    /**
     * getValue only proves the value is some List. The returned list comes from
     * FilterList.filterList, given the path, conf, key and String.class as the wanted element
     * type.
     */
    public List<String> getTextList(String filePath, Configuration conf, String sectionName, List<String> defaultValue) {
        List<?> value = getValue(filePath, conf, sectionName, List.class, defaultValue);
        return FilterList.filterList(filePath, conf, sectionName, value, String.class);
    }

    /**
     * No parsing takes place, so a Minimum-size written as quoted text is replaced by the default,
     * for example 3.
     */
    public Integer getInt(String filePath, Configuration conf, String sectionName, Integer defaultValue) {
        return getValue(filePath, conf, sectionName, Integer.class, defaultValue);
    }

    /**
     * Integer counterpart of getTextList. checkValidConf reads the SOCKETS port list through it.
     */
    public List<Integer> getIntList(String filePath, Configuration conf, String sectionName, List<Integer> defaultValue) {
        List<?> value = getValue(filePath, conf, sectionName, List.class, defaultValue);
        return FilterList.filterList(filePath, conf, sectionName, value, Integer.class);
    }

    /**
     * Only a real YAML boolean passes. Any other type, including a quoted "true", is overwritten
     * with defaultValue.
     */
    public Boolean getBoolean(String filePath, Configuration conf, String sectionName, Boolean defaultValue) {
        return getValue(filePath, conf, sectionName, Boolean.class, defaultValue);
    }

    /**
     * Reads antivpn.yml, then the locale file it selects, then makes sure customkick.yml exists
     * and loads, filling CacheConf along the way. Returns true only when all three files were
     * found or created and then loaded. Any false step stops the method at once, and the fields
     * assigned before that step keep their new values.
     */
    public boolean checkValidConf() {
        try {
            // The leading slash makes the resource lookup start at the classpath root. Under the
            // data folder the same string names antivpn.yml directly inside it.
            String confPath = "/antivpn.yml";

            if(!createConf(null, confPath, true)) {
                return false;
            }

            Configuration conf = getConf(confPath);

            if(conf == null) {
                return false;
            }

            CacheConf.LOCALE = getText(confPath, conf, "Locale", "en_US");

            CacheConf.LOCALHOST = getBoolean(confPath, conf, "Localhost", false);

            CacheConf.JAVA_USERNAME_CHECK = getBoolean(confPath, conf, "Username-check.Java.Enabled", true);
            CacheConf.JAVA_USERNAME_ALLOWED_CHARACTERS = getText(confPath, conf, "Username-check.Java.Allowed-characters", "[a-zA-Z0-9_]+");
            CacheConf.JAVA_USERNAME_ALLOWED_MINIMUM = getInt(confPath, conf, "Username-check.Java.Minimum-size", 3);
            CacheConf.JAVA_USERNAME_ALLOWED_MAXIMUM = getInt(confPath, conf, "Username-check.Java.Maximum-size", 16);
            CacheConf.BEDROCK_USERNAME_CHECK = getBoolean(confPath, conf, "Username-check.Bedrock.Enabled", false);
            CacheConf.BEDROCK_USERNAME_ALLOWED_CHARACTERS = getText(confPath, conf, "Username-check.Bedrock.Allowed-characters", "[a-zA-Z0-9_]+");
            CacheConf.BEDROCK_USERNAME_ALLOWED_MINIMUM = getInt(confPath, conf, "Username-check.Bedrock.Minimum-size", 3);
            CacheConf.BEDROCK_USERNAME_ALLOWED_MAXIMUM = getInt(confPath, conf, "Username-check.Bedrock.Maximum-size", 16);

            CacheConf.ADDRESS_CHECK_BLOCKED = getBoolean(confPath, conf, "Address-check.Blocked", true);
            // These collections are filled with addAll, appending to whatever CacheConf already
            // holds. ISOCODE and SOCKETS, by contrast, are replaced by assignment. The default
            // entries end in a dot, as in "127.".
            CacheConf.LOCAL_IP_ADDRESS.addAll(getTextList(confPath, conf, "Address-check.Local-IP-address", Arrays.asList("192.168.", "127.", "172.16.", "10.")));
            CacheConf.TEST_IP_ADDRESS.addAll(getTextList(confPath, conf, "Address-check.Test-IP-address", Arrays.asList("192.0.2.")));

            CacheConf.CODE = getText(confPath, conf, "AntiVPN.Code", "none");

            CacheConf.ANTIPROXY_ENABLED = getBoolean(confPath, conf, "AntiVPN.AntiPROXY.Enabled", true);
            CacheConf.ANTIPROXY_WHITELIST.addAll(getTextList(confPath, conf, "AntiVPN.AntiPROXY.Whitelist", Arrays.asList("no")));

            CacheConf.ANTIVPN_ENABLED = getBoolean(confPath, conf, "AntiVPN.AntiVPN.Enabled", true);
            CacheConf.ANTIVPN_WHITELIST.addAll(getTextList(confPath, conf, "AntiVPN.AntiVPN.Whitelist", Arrays.asList("wireless", "residential", "business")));

            CacheConf.EXCEPTION.addAll(getTextList(confPath, conf, "Userdata-exception.Addresses", new ArrayList<>()));
            CacheConf.USERNAME_EXCEPTION.addAll(getTextList(confPath, conf, "Userdata-exception.Usernames", new ArrayList<>()));

            CacheConf.PERMISSION_EXCEPTION_ENABLED = getBoolean(confPath, conf, "Permission-exception.Enabled", false);
            // Stored lower-cased after reading, so "ChronAntiVPN.Exception" in the file is cached
            // as "chronantivpn.exception".
            CacheConf.PERMISSION_EXCEPTION = getText(confPath, conf, "Permission-exception.Permission", "chronantivpn.exception").toLowerCase();

            CacheConf.MOTD_ENABLED = getBoolean(confPath, conf, "Blacklist-motd.Enabled", false);
            CacheConf.MOTD_ONE_LINE = getText(confPath, conf, "Blacklist-motd.MOTD.1", "&4&lChronAntiVPN &8\u00bb &cBlacklist");
            CacheConf.MOTD_TWO_LINE = getText(confPath, conf, "Blacklist-motd.MOTD.2", "&f &8\u25aa\ufe0e &fReason: &b%reason%");

            CacheConf.AUTOMATIC = getBoolean(confPath, conf, "Blacklist-mode.Automatic", false);
            CacheConf.SOCKETS = getIntList(confPath, conf, "Blacklist-mode.Sockets", Arrays.asList(80, 8080, 443));

            CacheConf.DEFAULT_SKIN = getText(confPath, conf, "Blacklist-menu.Default-skin", "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTdlNGEzMTYzMjJmZjE0YjhiZGM4YzljYmUwNzUxZjA2ZDE3OThiMjJjMzQ5MjlhOGNkNDAzODExNjY3YjM3YiJ9fX0=");

            CacheConf.HOSTNAME.addAll(getTextList(confPath, conf, "Server-hostname.Hostname", new ArrayList<>()));
            // Both hostname settings are upper-cased after reading, so "none" or "starts_with" in
            // the file are cached as "NONE" and "STARTS_WITH".
            CacheConf.HOSTNAME_MODE = getText(confPath, conf, "Server-hostname.Mode", "NONE").toUpperCase();
            CacheConf.HOSTNAME_CHECK = getText(confPath, conf, "Server-hostname.Check", "STARTS_WITH").toUpperCase();

            // Cached exactly as read, with no case change.
            CacheConf.ISOCODE_CHECK = getText(confPath, conf, "Isocode-check.Mode", "NONE");
            CacheConf.ISOCODE = getTextList(confPath, conf, "Isocode-check.Isocode", Arrays.asList("RS", "HU", "SK", "RO", "UA"));

            CacheConf.SWITCH_ADDRESS = getBoolean(confPath, conf, "Switch-check.Address", false);
            CacheConf.SWITCH_ISOCODE = getBoolean(confPath, conf, "Switch-check.Isocode", true);

            CacheConf.ADDRESS_LIMITER_CHECK = getBoolean(confPath, conf, "Address-limiter.Check", false);
            CacheConf.MAX_COUNT = getInt(confPath, conf, "Address-limiter.Max-count", 3);

            CacheConf.PLUGIN_DISABLED = getBoolean(confPath, conf, "Server-shutdown.Enabled", false);

            CacheConf.HIDE_ADDRESS = getBoolean(confPath, conf, "Console-filter.Hide-address", false);

            CacheConf.UUID_GENERATOR_MODE = getText(confPath, conf, "UUID-fetcher.Mode", "AUTO").toUpperCase();

            CacheConf.SERVER_SHUTDOWN = getBoolean(confPath, conf, "Run-task-error.Server-shutdown", false);

            CacheConf.SET_USE_CACHES = getBoolean(confPath, conf, "Json-fetcher.Set-use-caches", true);
            CacheConf.SET_CONNECT_TIMEOUT = getInt(confPath, conf, "Json-fetcher.Set-connect-timeout", 3);
            CacheConf.SET_READ_TIMEOUT = getInt(confPath, conf, "Json-fetcher.Set-read-timeout", 3);
            CacheConf.SEND_CONSOLE_ERROR = getBoolean(confPath, conf, "Json-fetcher.Send-console-error", false);

            CacheConf.SET_SOCKET_TIMEOUT = getInt(confPath, conf, "Socket-fetcher.Set-socket-timeout", 3);

            CacheConf.URL = getText(confPath, conf, "Discord-webhook.Url", "none");
            CacheConf.HEADER = getText(confPath, conf, "Discord-webhook.Header", "\u26a0 We have detected suspicious activity!");
            CacheConf.FOOTER = getText(confPath, conf, "Discord-webhook.Footer", "(Unsuccessful server connection!)");
            // Array positions follow this order: 0 Reason, 1 User, 2 Address, 3 Iso, 4 Server. The
            // Iso line therefore sits at index 3.
            CacheConf.NOTIFICATIONS = new String[] {
                    getText(confPath, conf, "Discord-webhook.Notifications.Reason", "Reason \u00bb %reason%"),
                    getText(confPath, conf, "Discord-webhook.Notifications.User", "User \u00bb %user%"),
                    getText(confPath, conf, "Discord-webhook.Notifications.Address", "Address \u00bb %address%"),
                    getText(confPath, conf, "Discord-webhook.Notifications.Iso", "Iso \u00bb %isocode%"),
                    getText(confPath, conf, "Discord-webhook.Notifications.Server", "Server \u00bb %server%")
            };

            // All database settings are read as text, so Port must be a string in the file. An
            // unquoted number loads as an Integer, fails the String check, and is replaced by
            // "none" and saved.
            CacheConf.DB_HOSTNAME = getText(confPath, conf, "Database.Hostname", "none");
            CacheConf.DB_PORT = getText(confPath, conf, "Database.Port", "none");
            CacheConf.DB_DATABASE = getText(confPath, conf, "Database.Database", "none");
            CacheConf.DB_USERNAME = getText(confPath, conf, "Database.Username", "none");
            CacheConf.DB_PASSWORD = getText(confPath, conf, "Database.Password", "none");

            CacheConf.UNKNOWN = getText(confPath, conf, "Placeholder.Unknown", "Unknown");
            CacheConf.SERVER = getText(confPath, conf, "Placeholder.Server", "Unknown");
            CacheConf.CONSOLE = getText(confPath, conf, "Placeholder.Console", "Console");

            // Only en_US and hu_HU are accepted. Any other value, for example "de_DE", is logged,
            // replaced by en_US in the local variable and in the file, and saved. The locale file
            // loaded next is then /locale/en_US.yml.
            String locale = CacheConf.LOCALE;
            if(!locale.equals("en_US") && !locale.equals("hu_HU")) {
                ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe section &5'Locale' &cvalue &8(&5" + locale + "&8) &cis incorrect: &5" + confPath);
                conf.set("Locale", locale = "en_US");
                saveConf(confPath, conf);
            }

            // Built from the accepted locale, for example "/locale/hu_HU.yml". This one string is
            // both the bundled resource name and the path under the data folder.
            String localePath = "/locale/" + locale + ".yml";
            // As with the main file, a missing locale file is seeded from the bundled one. Every
            // key read below falls back to its English default when absent, even in hu_HU.yml, and
            // that English text is written into the file.
            if(!createConf(null, localePath, true)) {
                return false;
            }
            Configuration localeConf = getConf(localePath);
            if(localeConf == null) {
                return false;
            }

            CacheConf.FAILED_TO_RETRIEVE_UUID = getText(localePath, localeConf, "Failed-to-retrieve-uuid", "Failed to retrieve uuid!");
            CacheConf.NULL_ADDRESS_DETECTED = getText(localePath, localeConf, "Null-address-detected", "Null address detected!");
            CacheConf.ADDRESS_FORMAT_IS_INCORRECT = getText(localePath, localeConf, "Address-format-is-incorrect", "IP address format is incorrect!");
            CacheConf.IP_ADDRESS_IS_BLACKLISTED = getText(localePath, localeConf, "IP-address-is-blacklisted", "IP address is blacklisted!");
            CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS = getText(localePath, localeConf, "Failed-to-deceive-the-address", "Failed to deceive the address!");
            CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE = getText(localePath, localeConf, "Blocked-on-the-server-isocode", "Blocked on the server isocode!");
            CacheConf.BLOCKED_ON_THE_SERVER_VPN = getText(localePath, localeConf, "Blocked-on-the-server-vpn", "Blocked on the server vpn!");
            CacheConf.BLOCKED_ON_THE_SERVER_PROXY = getText(localePath, localeConf, "Blocked-on-the-server-proxy", "Blocked on the server proxy!");
            CacheConf.IP_ADDRESS_SOCKET_IS_BLOCKED = getText(localePath, localeConf, "IP-address-socket-is-blocked", "IP address socket is blocked!");
            CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS = getText(localePath, localeConf, "Excessive-connections-detected-from-this-address", "Excessive connections detected from this address!");
            CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE = getText(localePath, localeConf, "Failed-to-deceive-the-isocode", "Failed to deceive the isocode!");
            CacheConf.INCORRECT_USERNAME = getText(localePath, localeConf, "Incorrect-username", "Incorrect username!");
            CacheConf.A_DATABASE_ERROR_OCCURRED = getText(localePath, localeConf, "A-database-error-occurred", "A database error occurred!");
            CacheConf.COMMAND_DISABLED_KICK = getText(localePath, localeConf, "Command-disabled-kick", "Command disabled!");
            CacheConf.HOSTNAME_CANNOT_BE_NULL = getText(localePath, localeConf, "Hostname-cannot-be-null", "Hostname cannot be null!");
            CacheConf.HOSTNAME_IS_BLOCKED = getText(localePath, localeConf, "Hostname-is-blocked", "Hostname %hostname% is blocked!");
            CacheConf.THE_CHARACTER_IS_PROTECTED_RECONNECT = getText(localePath, localeConf, "The-character-is-protected-reconnect", "The character is protected, reconnect!");
            CacheConf.THE_USER_IS_UNDER_PROTECTION = getText(localePath, localeConf, "The-user-is-under-protection", "The user is under protection!");

            // From here on the defaults carry their own & color codes, unlike the plain texts just
            // above.
            CacheConf.YOU_DIDN_T_ENTER_AN_IP_ADDRESS = getText(localePath, localeConf, "You-didn-t-enter-an-IP-address", "&8(&4AntiVPN&8) &eYou didn''t enter an IP address!");
            CacheConf.CANNOT_END_WITH_A_DOT = getText(localePath, localeConf, "Cannot-end-with-a-dot", "&8(&4AntiVPN&8) &eCannot end with a dot!");
            CacheConf.A_NULL_IP_ADDRESS_WAS_DETECTED = getText(localePath, localeConf, "A-null-IP-address-was-detected", "&8(&4AntiVPN&8) &eA null IP address was detected!");
            CacheConf.IP_ADDRESS_MUST_INCLUDE_FOUR_SECTIONS = getText(localePath, localeConf, "IP-address-must-include-four-sections", "&8(&4AntiVPN&8) &eIP address must include four sections!");
            CacheConf.IP_ADDRESSES_CAN_HAVE_VALUES_BETWEEN = getText(localePath, localeConf, "IP-addresses-can-have-values-between", "&8(&4AntiVPN&8) &eIP addresses can have values between 0 and 255!");
            CacheConf.IP_ADDRESSES_MUST_CONSIST_OF_NUMERICAL_VALUES = getText(localePath, localeConf, "IP-addresses-must-consist-of-numerical-values", "&8(&4AntiVPN&8) &eIP addresses must consist of numerical values!");
            CacheConf.IP_ADDRESS_FORMAT_IS_INCORRECT = getText(localePath, localeConf, "IP-address-format-is-incorrect", "&8(&4AntiVPN&8) &eIP address format is incorrect!");
            CacheConf.INETADDRESS_NOT_FOUND = getText(localePath, localeConf, "InetAddress-not-found", "&8(&4AntiVPN&8) &eInetAddress not found!");
            CacheConf.THE_IP_ADDRESS_IS_BANNED = getText(localePath, localeConf, "The-IP-address-is-banned", "&8(&4AntiVPN&8) &eThe IP address is banned!");
            CacheConf.THE_LOCAL_IP_ADDRESS_IS_BANNED = getText(localePath, localeConf, "The-local-IP-address-is-banned", "&8(&4AntiVPN&8) &eThe local IP address is banned!");
            CacheConf.THE_TEST_IP_ADDRESS_IS_BANNED = getText(localePath, localeConf, "The-test-IP-address-is-banned", "&8(&4AntiVPN&8) &eThe test IP address is banned!");
            CacheConf.NOT_LOCALHOST_IP_ADDRESS = getText(localePath, localeConf, "Not-localhost-IP-address", "&8(&4AntiVPN&8) &eNot localhost IP address!");

            CacheConf.ADDRESS_LIMITER_NOTIFICATION = getText(localePath, localeConf, "Address-limiter-notification", "&8[&5Notification&8] &fConnected from &b%address% &faddress: &b%list%");
            CacheConf.ANTI_VPN_NOTIFICATION = getText(localePath, localeConf, "AntiVPN-notification", "&8[&5Notification&8] &e%user% &ferror &7(&c%mode%&7) &fconnect here! &7[&c%isocode%&7]");
            CacheConf.ANTI_COMMANDS_NOTIFICATION = getText(localePath, localeConf, "AntiCommands-notification", "&8[&5Notification&8] &e%user% &fused a disabled command: &e%command%");
            CacheConf.HOSTNAME_BLACKLIST_NOTIFICATION = getText(localePath, localeConf, "Hostname-blacklist-notification", "&8[&5Notification&8] &e%user% &ferror &7(&c%mode%&7) &fconnect here! &7[&c%hostname%&7]");
            CacheConf.CONNECTION_UNSUCCESSFUL = getText(localePath, localeConf, "Connection-unsuccessful", "&8[&5Notification&8] &c%name% is on the blacklist, hence his connection is unsuccessful!");

            CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE = getText(localePath, localeConf, "You-cannot-send-commands-from-the-console", "&cError! &cYou cannot send commands from the console!");
            CacheConf.JSON_DATA_RETRIEVAL_STARTED = getText(localePath, localeConf, "Json-data-retrieval-started", "&8[&3\u00bb&8] &bYou need to wait for the Json data to be fetched...");
            CacheConf.SOCKET_DATA_RETRIEVAL_STARTED = getText(localePath, localeConf, "Socket-data-retrieval-started", "&8[&3\u00bb&8] &bYou need to wait for the Socket data to be fetched...");
            CacheConf.CHECKER_HELP = getText(localePath, localeConf, "Checker-help", "&b/checker (address) &8- &fIP address check!");
            CacheConf.PLEASE_CHECK_THE_CONSOLE = getText(localePath, localeConf, "Please-check-the-console", "&cError! &cPlease check the console!");

            CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND = getText(localePath, localeConf, "You-do-not-have-access-to-this-command", "&8[&4AntiVPN&8] &eYou do not have access to this command! &8(&5%permission%&8)");

            CacheConf.UUID_DATA_RETRIEVAL_STARTED = getText(localePath, localeConf, "Uuid-data-retrieval-started", "&8[&3\u00bb&8] &bYou need to wait for the Uuid data to be fetched...");

            CacheConf.ADDED_TO_THE_BLACKLIST = getText(localePath, localeConf, "Added-to-the-blacklist", "&8[&4AntiVPN&8] &e%name% &7&o(%address%) &fhas been added to the blacklist! &8[&b%reason%&8]");
            CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM = getText(localePath, localeConf, "Added-to-the-blacklist-because-of-them", "&8[&4AntiVPN&8] &e%name% &fhas been blacklisted due to &e%sender%&f!");
            CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL = getText(localePath, localeConf, "The-retrieval-of-the-uuid-was-unsuccessful", "&cError! &cThe retrieval of the uuid was unsuccessful!");
            CacheConf.USE_THIS_BEDROCK_USERNAME = getText(localePath, localeConf, "Use-this-Bedrock-username", "&cError! &cUse this Bedrock username: &5%bedrock%");

            CacheConf.REMOVED_TO_THE_BLACKLIST = getText(localePath, localeConf, "Removed-to-the-blacklist", "&8[&4AntiVPN&8] &e%name% &fhas been removed from the blacklist!");
            CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM = getText(localePath, localeConf, "Removed-to-the-blacklist-because-of-them", "&8[&4AntiVPN&8] &e%name% &fhas been removed from the blacklist due to &e%sender%&f!");
            CacheConf.USER_IS_NOT_ON_THE_BLACKLIST = getText(localePath, localeConf, "User-is-not-on-the-blacklist", "&8[&4AntiVPN&8] &e%name% &fis not on the blacklist!");

            CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY = getText(localePath, localeConf, "You-entered-the-command-incorrectly", "&cError! &cYou entered the command incorrectly!");
            CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS = getText(localePath, localeConf, "Username-cannot-contain-special-characters", "&cError! &cUsername &5%username% &ccannot contain special characters! &7&o(%client% user)");
            CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY = getText(localePath, localeConf, "Username-cannot-be-null-or-empty", "&cError! &cUsername cannot be null or empty!");
            CacheConf.YOUR_USERNAME_SIZE_IS_INVALID = getText(localePath, localeConf, "Your-username-size-is-invalid", "&cError! &cUsername &5%username% &cmust be between %minimum% and %maximum% characters! &7&o(%client% user)");

            CacheConf.NO_ONE_IS_ON_THE_BLACKLIST = getText(localePath, localeConf, "No-one-is-on-the-blacklist", "&cNo one is on the blacklist!");
            CacheConf.ON_THE_BLACKLIST = getText(localePath, localeConf, "On-the-blacklist", "&fBlacklisted: &r%blacklisted%");
            CacheConf.NO_REASON = getText(localePath, localeConf, "No-reason", "No reason!");

            CacheConf.USERS_NOT_ON_BLACKLIST = getText(localePath, localeConf, "Users-not-on-blacklist", "&cError! &cUsers are not on the blacklist!");

            CacheConf.THE_WINDOW_NOT_FOUND = getText(localePath, localeConf, "The-window-not-found", "&cError! &cThe window not found!");
            CacheConf.MENU_UNBLACKLIST_SUCCESSFULLY = getText(localePath, localeConf, "Menu-unblacklist-successfully", "&8[&4AntiVPN&8] &e%username% &fremoved from the blacklist successfully!");
            CacheConf.MENU_UNBLACKLIST_UNSUCCESSFULLY = getText(localePath, localeConf, "Menu-unblacklist-unsuccessfully", "&8[&4AntiVPN&8] &e%username% &fcould not be removed from the blacklist!");

            CacheConf.THE_SLOT_CANNOT_BE_NULL = getText(localePath, localeConf, "The-slot-cannot-be-null", "&cError! &cThe slot cannot be null!");

            CacheConf.THE_USERNAME_CANNOT_BE_NULL = getText(localePath, localeConf, "The-username-cannot-be-null", "&cError! &cThe username cannot be null!");

            CacheConf.COMMAND_DISABLED_TEXT = getText(localePath, localeConf, "Command-disabled-text", "&8[&4AntiVPN&8] &eCommand disabled!");

            CacheConf.ADDRESS_DATA_CLEARED = getText(localePath, localeConf, "Address-data-cleared", "&8[&4AntiVPN&8] &fData related to &e%address% &faddress cleared!");
            CacheConf.ADDRESS_NOT_FOUND = getText(localePath, localeConf, "Address-not-found", "&cError! &cAddress %address% not found!");

            CacheConf.ADDRESS_LIMITER_DISABLED = getText(localePath, localeConf, "Address-limiter-disabled", "&8[&4AntiVPN&8] &eAddress limiter disabled!");

            CacheConf.FUNCTION_DISABLED = getText(localePath, localeConf, "Function-disabled", "&cError! &cLocalhost server mode enabled, function disabled!");

            CacheConf.RELOAD_SUCCESSFULLY = getText(localePath, localeConf, "Reload-successfully", "&8[&4AntiVPN&8] &aReload successfully! &7&o(v%version%)");
            CacheConf.RELOAD_HELP = getText(localePath, localeConf, "Reload-help", "&b/chronantivpn reload &8- &fReloads all files!");

            CacheConf.PLAYER_SUCCESSFULLY_PROTECTED = getText(localePath, localeConf, "User-protected-successfully", "&8[&4IPGuard&8] &fUser &e%username% &fprotected successfully! &7&o(%address%)");
            CacheConf.PROTECTION_FAILED = getText(localePath, localeConf, "Protection-failed", "&cError! &cUser &5%username% &cprotection failed!");
            CacheConf.PROTECTION_ADD_HELP = getText(localePath, localeConf, "Protection-add-help", "&b/protection add (username) (address) &8- &fYou can add the user to the protection!");
            CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY = getText(localePath, localeConf, "User-removed-from-protection-successfully", "&8[&4IPGuard&8] &fUser &e%username% &fremoved from protection successfully!");
            CacheConf.PLAYER_NOT_UNDER_PROTECTION = getText(localePath, localeConf, "The-user-is-not-under-protection", "&cError! &cThe user &5%username% &cis not under protection!");
            CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION = getText(localePath, localeConf, "The-IP-address-is-not-under-protection", "&cError! &cThe IP address &5%address% &cis not under protection!");

            CacheConf.PROTECTION_REMOVE_HELP = getText(localePath, localeConf, "Protection-remove-help", "&b/protection remove (username) &8- &fUser removal from the protection!");

            CacheConf.PROTECTION_CHECK_HELP = getText(localePath, localeConf, "Protection-check-help", "&b/protection check (username) &8- &fUser's protection data retrieval!");

            CacheConf.NO_ONE_IS_ON_THE_PROTECTION = getText(localePath, localeConf, "No-one-is-on-the-protection", "&cNo one is on the protection!");
            CacheConf.ON_THE_PROTECTION = getText(localePath, localeConf, "On-the-protection", "&fProtected: &r%protected%");
            CacheConf.PROTECTION_LIST_HELP = getText(localePath, localeConf, "Protection-list-help", "&b/protection list &8- &fUsers who are on the protection!");

            // Multi-line defaults are built as lists and joined with "\n" into one string. The
            // file stores each as a single multi-line text value, and getText returns it as one
            // string. A YAML list under such a key is not a String, so it would be replaced by
            // this default.
            List<String> addressLimiterHelp = new ArrayList<>();
            addressLimiterHelp.add("&8&m-----------------------------------------");
            addressLimiterHelp.add("&7List names associated with the address!");
            addressLimiterHelp.add("&f &8\u00bb &b/addresslimiter list (address)");
            addressLimiterHelp.add("&8&m-----------------------------------------");
            addressLimiterHelp.add("&7Clear names associated with the address!");
            addressLimiterHelp.add("&f &8\u00bb &b/addresslimiter clear (address)");
            addressLimiterHelp.add("&8&m-----------------------------------------");
            CacheConf.ADDRESS_LIMITER_HELP = getText(localePath, localeConf, "Address-limiter-help", String.join("\n", addressLimiterHelp));
            List<String> blacklistDataRetrieval = new ArrayList<>();
            blacklistDataRetrieval.add("&r &r");
            blacklistDataRetrieval.add("&8[&3\u00bb&8] &fData check successful: &8(&b%username%&8)");
            blacklistDataRetrieval.add("&r &r");
            blacklistDataRetrieval.add("&8[&3\u00bb&8] &bUser data retrieved!");
            blacklistDataRetrieval.add("&r &7\u25cf &fUuid &8(&a%uuid%&8)");
            blacklistDataRetrieval.add("&r &7\u25cf &fAddress &8(&a%address%&8)");
            blacklistDataRetrieval.add("&r &7\u25cf &fReason &8(&c%reason%&8)");
            blacklistDataRetrieval.add("&r &r");
            CacheConf.BLACKLIST_DATA_RETRIEVAL = getText(localePath, localeConf, "Blacklist-data-retrieval", String.join("\n", blacklistDataRetrieval));
            List<String> protectionDataRetrieval = new ArrayList<>();
            protectionDataRetrieval.add("&r &r");
            protectionDataRetrieval.add("&8[&3\u00bb&8] &fData check successful: &8(&b%username%&8)");
            protectionDataRetrieval.add("&r &r");
            protectionDataRetrieval.add("&8[&3\u00bb&8] &bUser data retrieved!");
            protectionDataRetrieval.add("&r &7\u25cf &fUuid &8(&a%uuid%&8)");
            protectionDataRetrieval.add("&r &7\u25cf &fAddress &8(&a%address%&8)");
            protectionDataRetrieval.add("&r &r");
            CacheConf.PROTECTION_DATA_RETRIEVAL = getText(localePath, localeConf, "Protection-data-retrieval", String.join("\n", protectionDataRetrieval));
            List<String> blacklistHelp = new ArrayList<>();
            blacklistHelp.add("&8&m-----------------------------------------");
            blacklistHelp.add("&7You can add the user to the blacklist!");
            blacklistHelp.add("&f &8\u00bb &b/blacklist add (user) (address) (reason)");
            blacklistHelp.add("&8&m-----------------------------------------");
            blacklistHelp.add("&7User removal from the blacklist!");
            blacklistHelp.add("&f &8\u00bb &b/blacklist remove (user)");
            blacklistHelp.add("&8&m-----------------------------------------");
            blacklistHelp.add("&7User's blacklist data retrieval!");
            blacklistHelp.add("&f &8\u00bb &b/blacklist check (user)");
            blacklistHelp.add("&8&m-----------------------------------------");
            blacklistHelp.add("&7Users who are on the blacklist!");
            blacklistHelp.add("&f &8\u00bb &b/blacklist list");
            blacklistHelp.add("&8&m-----------------------------------------");
            blacklistHelp.add("&7The blacklist menu is opening!");
            blacklistHelp.add("&f &8\u00bb &b/blacklist menu");
            blacklistHelp.add("&8&m-----------------------------------------");
            CacheConf.BLACKLIST_HELP = getText(localePath, localeConf, "Blacklist-help", String.join("\n", blacklistHelp));
            List<String> protectionHelp = new ArrayList<>();
            protectionHelp.add("&8&m-----------------------------------------");
            protectionHelp.add("&7You can add the user to the protection!");
            protectionHelp.add("&f &8\u00bb &b/protection add (user) (address)");
            protectionHelp.add("&8&m-----------------------------------------");
            protectionHelp.add("&7User removal from the protection!");
            protectionHelp.add("&f &8\u00bb &b/protection remove (user)");
            protectionHelp.add("&8&m-----------------------------------------");
            protectionHelp.add("&7User's protection data retrieval!");
            protectionHelp.add("&f &8\u00bb &b/protection check (user)");
            protectionHelp.add("&8&m-----------------------------------------");
            protectionHelp.add("&7Users who are on the protection!");
            protectionHelp.add("&f &8\u00bb &b/protection list");
            protectionHelp.add("&8&m-----------------------------------------");
            CacheConf.PROTECTION_HELP = getText(localePath, localeConf, "Protection-help", String.join("\n", protectionHelp));
            List<String> userCheckSuccessful = new ArrayList<>();
            userCheckSuccessful.add("&r &r");
            // This template uses numbered placeholders rather than %name% tokens. Going by the
            // labels, {0} is the user, {1} STATUS, {2} BLACKLIST with {3} in brackets after it,
            // and {4} PROXY, {5} VPN, {6} SOCKET.
            userCheckSuccessful.add("&8[&3\u00bb&8] &fUser check successful: &8(&b{0}&8)");
            userCheckSuccessful.add("&r &r");
            userCheckSuccessful.add("&8[&3\u00bb&8] &bAPI status retrieved!");
            userCheckSuccessful.add("&r &7\u25cf &fSTATUS &8(&r{1}&8)");
            userCheckSuccessful.add("&r &r");
            userCheckSuccessful.add("&8[&3\u00bb&8] &bBan data retrieved!");
            userCheckSuccessful.add("&r &7\u25cf &fBLACKLIST &8(&r{2}&8) &8[&a{3}&8]");
            userCheckSuccessful.add("&r &r");
            userCheckSuccessful.add("&8[&3\u00bb&8] &bVPN data retrieved!");
            userCheckSuccessful.add("&r &7\u25cf &fPROXY &8(&r{4}&8)");
            userCheckSuccessful.add("&r &7\u25cf &fVPN &8(&r{5}&8)");
            userCheckSuccessful.add("&r &7\u25cf &fSOCKET &8(&r{6}&8)");
            userCheckSuccessful.add("&r &r");
            CacheConf.USER_CHECK_SUCCESSFUL = getText(localePath, localeConf, "User-check-successful", String.join("\n", userCheckSuccessful));
            List<String> userCheckUnsuccessful = new ArrayList<>();
            userCheckUnsuccessful.add("&r &r");
            userCheckUnsuccessful.add("&8[&3\u00bb&8] &fUser check unsuccessful: &8(&b{0}&8)");
            userCheckUnsuccessful.add("&r &r");
            userCheckUnsuccessful.add("&8[&3\u00bb&8] &bAPI status retrieved!");
            userCheckUnsuccessful.add("&r &7\u25cf &fSTATUS &8(&r{1}&8)");
            userCheckUnsuccessful.add("&r &r");
            userCheckUnsuccessful.add("&8[&3\u00bb&8] &bVPN data retrieved!");
            // In this unsuccessful variant {2} is SOCKET, so the two check templates share only
            // {0} and {1}.
            userCheckUnsuccessful.add("&r &7\u25cf &fSOCKET &8(&r{2}&8)");
            userCheckUnsuccessful.add("&r &r");
            CacheConf.USER_CHECK_UNSUCCESSFUL = getText(localePath, localeConf, "User-check-unsuccessful", String.join("\n", userCheckUnsuccessful));
            List<String> customKick = new ArrayList<>();
            customKick.add("&r &r");
            customKick.add("&8\u3010&c\u273d&8\u3011 &eYou have been kicked from the server! &8\u3010&c\u273d&8\u3011");
            customKick.add("&r &r");
            customKick.add("&b%reason%");
            customKick.add("&r &r");
            customKick.add("&7Join our discord if there's an issue!");
            customKick.add("&7&o(https://community.example/invite/)");
            customKick.add("&r &r");
            // Joined the same way as the help texts; %reason% stays in the text as a token.
            CacheConf.CUSTOM_KICK = getText(localePath, localeConf, "Custom-kick", String.join("\n", customKick));

            CacheConf.BLACKLIST_MENU_NAME = getText(localePath, localeConf, "Blacklist-menu.Name", "Blacklist Menu - Window %window%");
            CacheConf.BLACKLIST_MENU_NEXT = getText(localePath, localeConf, "Blacklist-menu.Next", "&aNext window &8\u00bb");
            CacheConf.BLACKLIST_MENU_PREVIOUS = getText(localePath, localeConf, "Blacklist-menu.Previous", "&aPrevious window &8\u00ab");
            CacheConf.BLACKLIST_MENU_SKULLITEM_NAME = getText(localePath, localeConf, "Blacklist-menu.SkullItem.Name", "&3&l%username%");
            List<String> lore = new ArrayList<>();
            lore.add("&f &7\u25cf &fUuid &8(&a%uuid%&8)");
            lore.add("&f &7\u25cf &fAddress &8(&a%addresses%&8)");
            lore.add("&f &7\u25cf &fReason &8(&c%reason%&8)");
            // The lore stays a list, read through getTextList, unlike the multi-line texts above
            // that are joined into one string.
            CacheConf.BLACKLIST_MENU_SKULLITEM_LORE = getTextList(localePath, localeConf, "Blacklist-menu.SkullItem.Lore", lore);

            CacheConf.UNBLACKLIST_MENU_NAME = getText(localePath, localeConf, "Un-blacklist-menu.Name", "Unbalcklist - %username%");
            CacheConf.UNBLACKLIST_MENU_UNBLACKLIST_ITEM_NAME = getText(localePath, localeConf, "Un-blacklist-menu.Unblacklist", "&2Unblacklist");
            CacheConf.UNBLACKLIST_MENU_BACK_ITEM_NAME = getText(localePath, localeConf, "Un-blacklist-menu.Back", "&4Back");

            // The custom kick file is only created from its bundled default and then loaded. A
            // failure at either step makes the whole check return false.
            String customKickPath = "/customkick.yml";
            if(!createConf(null, customKickPath, true)) {
                return false;
            }
            Configuration customKickConf = getConf(customKickPath);
            if(customKickConf == null) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            main.errorConsole(ex);
            return false;
        }
    }
}
