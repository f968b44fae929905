/*
 * Starts and stops the plugin on a Bukkit-style server. onEnable runs initialize to cache server
 * handles, look up optional plugins, set the Folia flag and fetch libraries on old versions. It
 * then checks the version and descriptor, and enableClasses builds each service in dependency
 * order and registers listeners and commands. Services live in private fields behind getters, and
 * the running instance is published in the static MAIN so other classes can reach them through
 * getInstance. A failed step logs an error and calls ShutdownUtils.shutdown, and onDisable
 * releases the database and tasks before an optional server stop.
 */
package bukkit.chronantivpn.hu;

import bukkit.chronantivpn.hu.authfixer.AuthMeFixer;
import bukkit.chronantivpn.hu.authfixer.NickucAuthFixer;
import bukkit.chronantivpn.hu.commands.AddressLimiterCommands;
import bukkit.chronantivpn.hu.commands.BlacklistCommands;
import bukkit.chronantivpn.hu.commands.BlacklistMenuCommands;
import bukkit.chronantivpn.hu.commands.DefaultCommands;
import bukkit.chronantivpn.hu.commands.IPCheckerCommands;
import bukkit.chronantivpn.hu.commands.IPGuardCommands;
import bukkit.chronantivpn.hu.consolefilter.ConsoleFilter;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.kick.CustomKickMethods;
import bukkit.chronantivpn.hu.kick.HostnameKickMethods;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.listener.AntiCommands;
import bukkit.chronantivpn.hu.listener.AntiVPN;
import bukkit.chronantivpn.hu.listener.BukkitMOTD;
import bukkit.chronantivpn.hu.listener.PaperMOTD;
import bukkit.chronantivpn.hu.menu.LockMenu;
import bukkit.chronantivpn.hu.metrics.Metrics;
import bukkit.chronantivpn.hu.tab.AddressLimiterTab;
import bukkit.chronantivpn.hu.tab.BlacklistTab;
import bukkit.chronantivpn.hu.tab.DefaultTab;
import bukkit.chronantivpn.hu.tab.IPCheckerTab;
import bukkit.chronantivpn.hu.tab.IPGuardTab;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import folia.chronantivpn.hu.FoliaCheck;
import folia.chronantivpn.hu.FoliaPlatformUtils;

import java.io.File;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.UpdateChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.DownloaderUtils;
import mc.chronantivpn.hu.utils.MillisecondsUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.StartUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Plugin entry point: the server creates one instance and calls onEnable and onDisable on it.
 */
public class Main extends JavaPlugin {

    /**
     * Set at the start of initialize, so getInstance returns null until onEnable has begun; every
     * service built in enableClasses receives this same reference.
     */
    public static Main MAIN;

    /* Instance class */
    public File FILE;
    /**
     * Base folder handed to DownloaderUtils as the place under which library jars are stored on
     * 1.6 and 1.7 servers.
     */
    public File DATA_FOLDER;
    /**
     * Runtime class of this plugin, handed to DownloaderUtils.checkDependency together with the
     * class name to look for.
     */
    public Class<?> CLASS;
    public Server SERVER;
    public BukkitScheduler SCHEDULER;
    public PluginManager PLUGIN_MANAGER;
    /**
     * Boxed so it can go through the same null test as the other fields in initialize; later
     * passed to UuidFetcher.
     */
    public Boolean ONLINE_MODE;
    public PluginDescriptionFile DESCRIPTION;
    /**
     * Minecraft version cut out by getServerVersion, such as 1.20.4, and matched by prefix in
     * isValidVersion.
     */
    public String SERVER_VERSION;
    /* Dependencies class */
    public Plugin FLOODGATE;
    /**
     * Each of these dependency fields holds the plugin found by name in initialize, or null when
     * none is loaded. A found plugin may still be disabled, so enableClasses also calls isEnabled
     * before choosing listeners from NLOGIN, AUTH_ME or PLUGMAN.
     */
    public Plugin NLOGIN;
    public Plugin AUTH_ME;
    public Plugin PROTOCOL_LIB;
    public Plugin PLUGMAN;
    public Plugin BUNGEEGUARD;

    /* Folia check */
    public static boolean CHECK_FOLIA;

    /* ChronAntiVPN class */
    private TaskUtils TaskUtils;
    /**
     * Services built by enableClasses stay null until their constructor line runs, so a getter
     * called before startup finishes, or after it stopped early, returns null. Field names equal
     * their type names, so inside this class a bare name such as SQLDatabase in an expression
     * means the field, not the type.
     */
    private CreateConf CreateConf;
    private RandomUtils RandomUtils;
    private CreateUserdata CreateUserdata;
    private JsonFetcher JsonFetcher;
    private SocketFetcher SocketFetcher;
    private UuidFetcher UuidFetcher;
    private IPChecker IPChecker;
    private VPNChecker VPNChecker;
    private AddressLimiterChecker AddressLimiterChecker;
    private DiscordNotification DiscordNotification;
    private PlatformUtils PlatformUtils;
    private KickMethods KickMethods;
    private CustomKickMethods CustomKickMethods;
    private SQLDatabase SQLDatabase;
    private UpdateChecker UpdateChecker;

    /* Command class */
    private AddressLimiterCommands AddressLimiterCommands;
    private BlacklistCommands BlacklistCommands;
    private BlacklistMenuCommands BlacklistMenuCommands;
    private DefaultCommands DefaultCommands;
    private IPCheckerCommands IPCheckerCommands;
    private IPGuardCommands IPGuardCommands;

    /**
     * Returns the flag captured in initialize; before that it is false, the default for a static
     * boolean.
     */
    public static boolean checkFolia() {
        return CHECK_FOLIA;
    }

    /**
     * Null until initialize has run.
     */
    public static Main getInstance() {
        return MAIN;
    }

    /**
     * Fills the shared fields in order, with later steps depending on earlier ones: SCHEDULER and
     * PLUGIN_MANAGER need SERVER, and getServerVersion reads SERVER. Returns false at the first
     * null result, which onEnable turns into an error and a shutdown. On versions beginning with
     * 1.6 or 1.7 it also requires three libraries through DownloaderUtils, and fails if any of
     * them cannot be provided.
     */
    private boolean initialize() {
        MAIN = this;

        // Each assignment sits inside its condition, so the value is stored and tested in one step
        // and the method stops at the first null.
        if ((FILE = this.getFile()) == null) return false;
        if ((DATA_FOLDER = this.getDataFolder()) == null) return false;

        if ((CLASS = this.getClass()) == null) return false;

        if ((SERVER = this.getServer()) == null) return false;
        if ((SCHEDULER = SERVER.getScheduler()) == null) return false;
        if ((PLUGIN_MANAGER = SERVER.getPluginManager()) == null) return false;

        if ((ONLINE_MODE = SERVER.getOnlineMode()) == null) return false;

        if ((DESCRIPTION = this.getDescription()) == null) return false;
        // Must come after the SERVER assignment, since getServerVersion reads that field.
        if ((SERVER_VERSION = this.getServerVersion()) == null) return false;

        // getPlugin gives null when no plugin of that name is loaded; these lookups never fail
        // startup, they only record what is present.
        FLOODGATE = PLUGIN_MANAGER.getPlugin("floodgate");
        NLOGIN = PLUGIN_MANAGER.getPlugin("nLogin");
        AUTH_ME = PLUGIN_MANAGER.getPlugin("AuthMe");
        PROTOCOL_LIB = PLUGIN_MANAGER.getPlugin("ProtocolLib");
        PLUGMAN = PLUGIN_MANAGER.getPlugin("PlugMan");
        BUNGEEGUARD = PLUGIN_MANAGER.getPlugin("BungeeGuard");

        // Stored statically so checkFolia can answer without an instance.
        CHECK_FOLIA = FoliaCheck.checkFolia();

        // Only legacy servers go through the library checks: 1.7.10 matches the 1.7 prefix, while
        // 1.20.4 skips them. Each check names a class to look for, a jar path under the data
        // folder and a remote jar location, and any single failure aborts initialize.
        if (isValidVersion(SERVER_VERSION, "1.6", "1.7")) {
            if (!DownloaderUtils.checkDependency(DATA_FOLDER, CLASS, "com.google.gson.Gson", "libs/gson-2.8.8.jar", "https://repo1.maven.org/maven2/com/google/code/gson/gson/2.8.8/gson-2.8.8.jar")) return false;
            if (!DownloaderUtils.checkDependency(DATA_FOLDER, CLASS, "org.apache.logging.log4j.core.Filter", "libs/log4j-core-2.17.1.jar", "https://repo1.maven.org/maven2/org/apache/logging/log4j/log4j-core/2.17.1/log4j-core-2.17.1.jar")) return false;
            if (!DownloaderUtils.checkDependency(DATA_FOLDER, CLASS, "org.apache.logging.log4j.LogManager", "libs/log4j-api-2.17.1.jar", "https://repo1.maven.org/maven2/org/apache/logging/log4j/log4j-api/2.17.1/log4j-api-2.17.1.jar")) return false;
        }
        return true;
    }

    /**
     * Getters hand out the services built in enableClasses; they return null for any service that
     * startup did not reach.
     */
    public TaskUtils getTaskUtils() {
        return this.TaskUtils;
    }

    public CreateConf getCreateConf() {
        return this.CreateConf;
    }

    public RandomUtils getRandomUtils() {
        return this.RandomUtils;
    }

    public CreateUserdata getCreateUserdata() {
        return this.CreateUserdata;
    }

    public JsonFetcher getJsonFetcher() {
        return this.JsonFetcher;
    }

    public SocketFetcher getSocketFetcher() {
        return this.SocketFetcher;
    }

    public UuidFetcher getUuidFetcher() {
        return this.UuidFetcher;
    }

    public IPChecker getIPChecker() {
        return this.IPChecker;
    }

    public VPNChecker getVPNChecker() {
        return this.VPNChecker;
    }

    public AddressLimiterChecker getAddressLimiterChecker() {
        return this.AddressLimiterChecker;
    }

    public DiscordNotification getDiscordNotification() {
        return this.DiscordNotification;
    }

    public PlatformUtils getPlatformUtils() {
        return this.PlatformUtils;
    }

    public KickMethods getKickMethods() {
        return this.KickMethods;
    }

    public CustomKickMethods getCustomKickMethods() {
        return this.CustomKickMethods;
    }

    public SQLDatabase getSQLDatabase() {
        return this.SQLDatabase;
    }

    public UpdateChecker getUpdateChecker() {
        return this.UpdateChecker;
    }

    public AddressLimiterCommands getAddressLimiterCommands() {
        return this.AddressLimiterCommands;
    }

    public BlacklistCommands getBlacklistCommands() {
        return this.BlacklistCommands;
    }

    public DefaultCommands getDefaultCommands() {
        return this.DefaultCommands;
    }

    public IPCheckerCommands getIPCheckerCommands() {
        return this.IPCheckerCommands;
    }

    public IPGuardCommands getIPGuardCommands() {
        return this.IPGuardCommands;
    }

    /**
     * Prints the startup banner: elapsed time since startTime, then the fixed escaped-character
     * lines with the name, version, authors and main class from the plugin descriptor beside them,
     * all using & colour codes.
     */
    private void enableConsole(long startTime) {
        // startTime is the timestamp taken at the top of onEnable; String.join turns the author
        // list into one comma-separated string.
        ConsoleUtils.sendInfo(              "&2INFO! &aChronAntiVPN has started successfully! &8(&c"+ MillisecondsUtils.getMilliseconds(startTime) +"&fms&8)\n" +
                                            "&f                &f\n" +
                                            "&2\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                                            "&2\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &a" + DESCRIPTION.getName() +"\n" +
                                            "&2\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &a" + DESCRIPTION.getVersion() +"\n" +
                                            "&2\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &a" + String.join(", ", DESCRIPTION.getAuthors()) +"\n" +
                                            "&2\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &a" + DESCRIPTION.getMain() +"\n" +
                                            "&2\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                                            "&f                &f"
        );
    }

    /**
     * Prints the shutdown banner with the same layout as the startup one but in red codes, then
     * calls serverShutdown.
     */
    private void disableConsole() {
        ConsoleUtils.sendInfo(              "&4INFO! &cChronAntiVPN has shutdown successfully!\n" +
                                            "&f                &f\n" +
                                            "&4\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                                            "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &c" + DESCRIPTION.getName() +"\n" +
                                            "&4\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &c" + DESCRIPTION.getVersion() +"\n" +
                                            "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &c" + String.join(", ", DESCRIPTION.getAuthors()) +"\n" +
                                            "&4\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &c" + DESCRIPTION.getMain() +"\n" +
                                            "&4\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                                            "&f                &f"
        );
        // Runs after the message, so the banner is logged before any server stop is requested.
        serverShutdown();
    }

    /**
     * Public so other classes can report a fatal start failure. It prints the failure banner, then
     * the stack trace when e is non-null, then requests a shutdown. It reads DESCRIPTION, so it
     * relies on initialize having set that field.
     */
    public void errorConsole(Exception e) {
        ConsoleUtils.sendError(             "&4INFO! &cChronAntiVPN has started unsuccessfully!\n" +
                                            "&f                &f\n" +
                                            "&4\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                                            "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551 &fName: &c" + DESCRIPTION.getName() +"\n" +
                                            "&4\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551 &fVersion: &c" + DESCRIPTION.getVersion() +"\n" +
                                            "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551 &fAuthor: &c" + String.join(", ", DESCRIPTION.getAuthors()) +"\n" +
                                            "&4\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551 &fMain: &c" + DESCRIPTION.getMain() +"\n" +
                                            "&4\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                                            "&f                &f"
        );
        if (e != null) {
            e.printStackTrace();
        }
        ShutdownUtils.shutdown();
    }

    /**
     * Builds services in dependency order. The configuration comes first because CacheConf feeds
     * the database, then PlatformUtils, which the database, fetchers and checkers take, then user
     * data, fetchers, checkers, kick helpers, listeners and commands, and last the update check
     * and metrics. Returns true only if every step passes. A failed check logs through error, and
     * any exception goes to errorConsole; both request a shutdown.
     */
    private boolean enableClasses() {
        try {
            this.TaskUtils = new TaskUtils(MAIN);
            this.RandomUtils = new RandomUtils(MAIN);

            this.CreateConf = new CreateConf(MAIN);
            // Must pass before anything reads CacheConf, since the database settings below come
            // from it; on failure this method returns false without logging a message itself.
            if (!this.CreateConf.checkValidConf()) {
                return false;
            }

            this.PlatformUtils = new PlatformUtils(MAIN);

            // Connection settings are read from CacheConf after the configuration check above.
            this.SQLDatabase = new SQLDatabase(this.PlatformUtils, CacheConf.DB_HOSTNAME, CacheConf.DB_PORT, CacheConf.DB_DATABASE, CacheConf.DB_USERNAME, CacheConf.DB_PASSWORD);
            // Tables are created only when the database is enabled and the connection check
            // reports no disconnection; otherwise startup continues without creating them.
            if (!SQLDatabase.isDatabaseDisabled() && !SQLDatabase.checkDisconnection()) {
                this.SQLDatabase.initializeDatabaseTables();
            }

            // The three data files are created in turn, and the first failure names its file,
            // requests shutdown through error and returns false. initializeUserdata runs only
            // after all three succeed.
            this.CreateUserdata = new CreateUserdata(MAIN);
            if (!this.CreateUserdata.createUserdata()) {
                error("&cError! &cUser data file creation failed!");
                return false;
            }
            if (!this.CreateUserdata.createUuiddata()) {
                error("&cError! &cUuid data file creation failed!");
                return false;
            }
            if (!this.CreateUserdata.createProtection()) {
                error("&cError! &cProtection data file creation failed!");
                return false;
            }
            this.CreateUserdata.initializeUserdata();

            // The fetchers all take PlatformUtils; JsonFetcher must exist before VPNChecker and
            // UpdateChecker, which are built from it.
            this.SocketFetcher = new SocketFetcher(this.PlatformUtils);
            this.JsonFetcher = new JsonFetcher(this.PlatformUtils);
            // Passes the server's authentication mode, read in initialize, to the UUID fetcher.
            this.UuidFetcher = new UuidFetcher(this.PlatformUtils, ONLINE_MODE);

            this.VPNChecker = new VPNChecker(this.JsonFetcher);
            this.IPChecker = new IPChecker(this.PlatformUtils);
            this.AddressLimiterChecker = new AddressLimiterChecker();
            this.DiscordNotification = new DiscordNotification(this.PlatformUtils);

            this.CustomKickMethods = new CustomKickMethods(MAIN);
            this.KickMethods = new KickMethods(MAIN);

            // Constructed only for what its constructor does; the instance is not kept.
            new ConsoleFilter();
            PLUGIN_MANAGER.registerEvents(new HostnameKickMethods(MAIN), MAIN);

            // Exactly one MOTD listener is registered: PaperMOTD when StartUtils finds the Paper
            // ping event class, otherwise BukkitMOTD.
            if (StartUtils.checkPlatform("com.destroystokyo.paper.event.server.PaperServerListPingEvent")) {
                PLUGIN_MANAGER.registerEvents(new PaperMOTD(), MAIN);
            } else {
                PLUGIN_MANAGER.registerEvents(new BukkitMOTD(), MAIN);
            }

            this.UpdateChecker = new UpdateChecker(this.PlatformUtils, this.JsonFetcher);

            // Exactly one of these three listeners is registered, by priority: NickucAuthFixer
            // when NLOGIN is present and enabled, else AuthMeFixer when AUTH_ME is, else AntiVPN.
            // With both login plugins enabled, only the first branch applies.
            if (NLOGIN != null && NLOGIN.isEnabled()) {
                PLUGIN_MANAGER.registerEvents(new NickucAuthFixer(MAIN), MAIN);
            } else if (AUTH_ME != null && AUTH_ME.isEnabled()) {
                PLUGIN_MANAGER.registerEvents(new AuthMeFixer(MAIN), MAIN);
            } else {
                PLUGIN_MANAGER.registerEvents(new AntiVPN(MAIN), MAIN);
            }

            // AntiCommands is registered only when PLUGMAN is present and enabled.
            if (PLUGMAN != null && PLUGMAN.isEnabled()) {
                PLUGIN_MANAGER.registerEvents(new AntiCommands(MAIN), MAIN);
            }

            // LockMenu is skipped on 1.6 and 1.7 and on Folia; onEnable uses the same condition
            // when it closes open inventories.
            if (!isValidVersion(SERVER_VERSION, "1.6", "1.7") && !CHECK_FOLIA) {
                PLUGIN_MANAGER.registerEvents(new LockMenu(), MAIN);
            }

            // Each command must be declared in the plugin descriptor, otherwise getCommand returns
            // null, and the first missing one aborts startup. Executors are kept in fields so
            // getters can return them; tab completers are not kept.
            PluginCommand chronantivpn = getCommand("chronantivpn");
            if (chronantivpn == null) {
                error("&cError! &c/chronantivpn command not found!");
                return false;
            }
            this.DefaultCommands = new DefaultCommands(MAIN);
            chronantivpn.setExecutor(this.DefaultCommands);
            chronantivpn.setTabCompleter(new DefaultTab(MAIN));

            PluginCommand addresslimiter = getCommand("addresslimiter");
            if (addresslimiter == null) {
                error("&cError! &c/addresslimiter command not found!");
                return false;
            }
            this.AddressLimiterCommands = new AddressLimiterCommands(MAIN);
            addresslimiter.setExecutor(this.AddressLimiterCommands);
            addresslimiter.setTabCompleter(new AddressLimiterTab(MAIN));

            PluginCommand checker = getCommand("checker");
            if (checker == null) {
                error("&cError! &c/checker command not found!");
                return false;
            }
            this.IPCheckerCommands = new IPCheckerCommands(MAIN);
            checker.setExecutor(this.IPCheckerCommands);
            checker.setTabCompleter(new IPCheckerTab(MAIN));

            PluginCommand blacklist = getCommand("blacklist");
            if (blacklist == null) {
                error("&cError! &c/blacklist command not found!");
                return false;
            }
            this.BlacklistCommands = new BlacklistCommands(MAIN);
            blacklist.setExecutor(this.BlacklistCommands);
            blacklist.setTabCompleter(new BlacklistTab(MAIN));

            PluginCommand blacklistMenu = getCommand("blacklistmenu");
            if (blacklistMenu == null) {
                error("&cError! &c/blacklistmenu command not found!");
                return false;
            }
            // blacklistmenu gets an executor but no tab completer.
            this.BlacklistMenuCommands = new BlacklistMenuCommands(MAIN);
            blacklistMenu.setExecutor(this.BlacklistMenuCommands);

            PluginCommand protection = getCommand("protection");
            if (protection == null) {
                error("&cError! &c/protection command not found!");
                return false;
            }
            this.IPGuardCommands = new IPGuardCommands(MAIN);
            protection.setExecutor(this.IPGuardCommands);
            protection.setTabCompleter(new IPGuardTab(MAIN));

            // Runs once every listener and command is registered, passing a null first argument,
            // the platform name from FoliaPlatformUtils and a fixed number straight to
            // UpdateChecker.
            this.UpdateChecker.getVersionChecker(null, FoliaPlatformUtils.getName(), 113659);

            // Built from the configuration object and not kept.
            new Metrics(this.CreateConf);

            return true;
        } catch (Exception e) {
            errorConsole(e);
        }

        return false;
    }

    /**
     * Takes the text between "(MC: " and the next ")". For example, "git-abc (MC: 1.20.4)" splits
     * into "git-abc " and "1.20.4)", and cutting at ")" leaves 1.20.4. Without the marker, the
     * split has one element, index 1 throws, and the whole string is returned. It reads SERVER, so
     * it must run after initialize sets that field.
     */
    public String getServerVersion() {
        String version = SERVER.getVersion();

        try {
            return version.split("\\(MC: ")[1].split("\\)")[0];
        } catch (Exception ignored) {
            return version;
        }
    }

    /**
     * Plain prefix test over the given candidates: true at the first match, false when none
     * matches or when no candidates are given. For example, 1.20.4 matches 1.20. A null
     * currentVersion would throw, which initialize rules out by rejecting a null version.
     */
    public boolean isValidVersion(String currentVersion, String... versions) {
        for (String version : versions) {
            if (currentVersion.startsWith(version)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Supported-version gate used by onEnable: 1.8.8 passes through the 1.8 prefix and 1.21.1
     * through 1.21, while 1.5.2 matches nothing and stops startup.
     */
    private boolean isValidVersion(String currentVersion) {
        return isValidVersion(currentVersion,
                "1.6",
                "1.7",
                "1.8",
                "1.9",
                "1.10",
                "1.11",
                "1.12",
                "1.13",
                "1.14",
                "1.15",
                "1.16",
                "1.17",
                "1.18",
                "1.19",
                "1.20",
                "1.21",
                "1.22"
        );
    }

    @Override
    public void onEnable() {
        // Taken before initialize, so the banner's elapsed time covers the whole startup.
        long startTime = System.currentTimeMillis();
        // The gates run in order because initialize sets SERVER_VERSION and DESCRIPTION, which the
        // next checks and the banners read. Each failure logs, requests shutdown through error and
        // returns without building any service.
        if (!initialize()) {
            error("&cError! &cChronAntiVPN initialize not successful!");
            return;
        }

        if (!isValidVersion(SERVER_VERSION)) {
            error("&cError! &cInvalid server version! &8(&5" + SERVER_VERSION + "&8)");
            return;
        }

        if (!StartUtils.isValidDescription()) {
            error("&cError! &cInvalid description!");
            return;
        }

        // The size, in kilobytes, is only reported: when isValidFileSize returns true, a message
        // with it is logged, and startup continues either way.
        long fileSizeInKB = StartUtils.getFileSize();
        if (StartUtils.isValidFileSize(fileSizeInKB)) {
            ConsoleUtils.sendError("ChronAntiVPN", "&cThe server could be infected with a virus, the file size has increased! &8(&5" + fileSizeInKB + "&8)");
        }

        // enableClasses has already reported its own failure, so this only stops.
        if (!enableClasses()) return;

        // With services up, every online player with an open inventory has it closed, except on
        // 1.6, 1.7 and Folia, the same cases where LockMenu is not registered.
        if (!isValidVersion(SERVER_VERSION, "1.6", "1.7") && !CHECK_FOLIA) {
            for (Player online : this.RandomUtils.getOnlineUsers()) {
                if (online.getOpenInventory() != null) {
                    online.closeInventory();
                }
            }
        }

        enableConsole(startTime);
    }

    @Override
    public void onDisable() {
        // The null checks cover a startup that stopped before these services were built.
        if (this.SQLDatabase != null) {
            this.SQLDatabase.closeConnection();
        }
        if (this.TaskUtils != null) {
            this.TaskUtils.cancelAllTasks();
        }
        // Runs after the database connection is closed and tasks are cancelled, and may end in a
        // server stop through serverShutdown.
        disableConsole();
    }

    /**
     * Stops the server only when CacheConf.PLUGIN_DISABLED is a non-null true; a null value counts
     * as false.
     */
    private void serverShutdown() {
        Boolean disabled = CacheConf.PLUGIN_DISABLED;
        if (disabled != null && disabled) {
            ShutdownUtils.shutdown();
        }
    }

    /**
     * Shared failure path for startup checks: it logs the message and then requests shutdown, and
     * every caller returns right after.
     */
    private void error(String error) {
        ConsoleUtils.sendError(error);
        ShutdownUtils.shutdown();
    }
}
