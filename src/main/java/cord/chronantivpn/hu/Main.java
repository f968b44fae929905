/*
 * Starts and stops this BungeeCord proxy plugin. On enable it caches proxy handles into public
 * fields and checks the plugin description. It then builds the helper objects in a fixed
 * dependency order, registers listeners and commands, and prints a startup banner. Most startup
 * failures log an error and call ShutdownUtils.shutdown. Other classes reach the instance through
 * the static MAIN field or getInstance, and read helpers through the getters, which return null
 * until enableClasses has created them. On disable it closes the database, cancels tasks and
 * prints a shutdown banner.
 */
package cord.chronantivpn.hu;

import cord.chronantivpn.hu.authfixer.NickucAuthFixer;
import cord.chronantivpn.hu.commands.AddressLimiterCommands;
import cord.chronantivpn.hu.commands.BlacklistCommands;
import cord.chronantivpn.hu.commands.DefaultCommands;
import cord.chronantivpn.hu.commands.IPCheckerCommands;
import cord.chronantivpn.hu.commands.IPGuardCommands;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.kick.CustomKickMethods;
import cord.chronantivpn.hu.kick.HostnameKickMethods;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.listener.AntiVPN;
import cord.chronantivpn.hu.listener.MOTD;
import cord.chronantivpn.hu.metrics.Metrics;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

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
import mc.chronantivpn.hu.utils.MillisecondsUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.StartUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Plugin entry point that also acts as the shared registry of proxy handles and helper objects for
 * the rest of the plugin.
 */
public class Main extends Plugin {
    /**
     * Static handle to the running plugin, assigned as the first step of initialize; it is null
     * before onEnable runs.
     */
    public static Main MAIN;
    public File FILE;
    public File DATA_FOLDER;
    public Class<?> CLASS;
    public ProxyServer SERVER;
    public TaskScheduler SCHEDULER;
    public PluginManager PLUGIN_MANAGER;
    public ProxyConfig CONFIG;
    /**
     * Boxed copy of the proxy's online-mode flag; later steps decide on it whether UUID data is
     * created and how UuidFetcher is built.
     */
    public Boolean ONLINE_MODE;
    public PluginDescription DESCRIPTION;
    public Class<YamlConfiguration> YAML_CONFIGURATION_CLASS;
    public ConfigurationProvider CONF_PROVIDER;
    /**
     * Each of these is null when the proxy has no plugin loaded under that exact name, since
     * PluginManager.getPlugin returns null for unknown names.
     */
    public Plugin FLOODGATE;
    public Plugin NLOGIN;
    /**
     * These private fields share their type's simple name, so inside this class an expression such
     * as TaskUtils.cancelAllTasks() resolves to the field, not the class. Keep that in mind before
     * adding static calls on these types here.
     */
    private TaskUtils TaskUtils;
    private CreateConf CreateConf;
    private CreateUserdata CreateUserdata;
    private RandomUtils RandomUtils;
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

    /**
     * Returns whatever initialize stored, so callers get null if the plugin has not been enabled
     * yet.
     */
    public static Main getInstance() {
        return MAIN;
    }

    /**
     * Fills the public proxy fields one by one and stops at the first null, returning false.
     * Fields after the failing step stay unset, so nothing later may assume they exist when this
     * returns false.
     */
    private boolean initialize() {
        // Assigned before any check so that getInstance works even when a later step fails.
        MAIN = this;
        FILE = getFile();
        if (FILE == null) {
            return false;
        }
        DATA_FOLDER = getDataFolder();
        if (DATA_FOLDER == null) {
            return false;
        }
        CLASS = getClass();
        if (CLASS == null) {
            return false;
        }
        SERVER = getProxy();
        if (SERVER == null) {
            return false;
        }
        // The scheduler, plugin manager and config all come from SERVER, so SERVER must be checked
        // before these calls.
        SCHEDULER = SERVER.getScheduler();
        if (SCHEDULER == null) {
            return false;
        }
        PLUGIN_MANAGER = SERVER.getPluginManager();
        if (PLUGIN_MANAGER == null) {
            return false;
        }
        CONFIG = SERVER.getConfig();
        if (CONFIG == null) {
            return false;
        }
        ONLINE_MODE = CONFIG.isOnlineMode();
        if (ONLINE_MODE == null) {
            return false;
        }
        DESCRIPTION = getDescription();
        if (DESCRIPTION == null) {
            return false;
        }
        YAML_CONFIGURATION_CLASS = YamlConfiguration.class;
        if (YAML_CONFIGURATION_CLASS == null) {
            return false;
        }
        // The YAML provider is looked up through the class stored one step earlier.
        CONF_PROVIDER = ConfigurationProvider.getProvider(YAML_CONFIGURATION_CLASS);
        if (CONF_PROVIDER == null) {
            return false;
        }
        // The lookups for the two optional plugins are not checked: a missing plugin is allowed
        // and only changes which listener enableClasses registers.
        FLOODGATE = PLUGIN_MANAGER.getPlugin("floodgate");
        NLOGIN = PLUGIN_MANAGER.getPlugin("nLogin");
        return true;
    }

    public TaskUtils getTaskUtils() {
        return TaskUtils;
    }

    public CreateConf getCreateConf() {
        return CreateConf;
    }

    public CreateUserdata getCreateUserdata() {
        return CreateUserdata;
    }

    public RandomUtils getRandomUtils() {
        return RandomUtils;
    }

    public JsonFetcher getJsonFetcher() {
        return JsonFetcher;
    }

    public SocketFetcher getSocketFetcher() {
        return SocketFetcher;
    }

    public UuidFetcher getUuidFetcher() {
        return UuidFetcher;
    }

    public IPChecker getIPChecker() {
        return IPChecker;
    }

    public VPNChecker getVPNChecker() {
        return VPNChecker;
    }

    public AddressLimiterChecker getAddressLimiterChecker() {
        return AddressLimiterChecker;
    }

    public DiscordNotification getDiscordNotification() {
        return DiscordNotification;
    }

    public PlatformUtils getPlatformUtils() {
        return PlatformUtils;
    }

    public KickMethods getKickMethods() {
        return KickMethods;
    }

    public CustomKickMethods getCustomKickMethods() {
        return CustomKickMethods;
    }

    public SQLDatabase getSQLDatabase() {
        return SQLDatabase;
    }

    public UpdateChecker getUpdateChecker() {
        return UpdateChecker;
    }

    /**
     * Prints the startup banner. The time parameter is the timestamp taken at the top of onEnable
     * and is passed to MillisecondsUtils to report the elapsed startup time. The banner lines are
     * suffixed with name, version, author and main class from DESCRIPTION.
     */
    private void enableConsole(long time) {
        ConsoleUtils.sendInfo("&2INFO! &aChronAntiVPN has started successfully! &8(&c" + MillisecondsUtils.getMilliseconds(time) + "&fms&8)\n" +
                "&f                &f\n" +
                "&2\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                "&2\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551" + " &fName: &a" + DESCRIPTION.getName() + "\n" +
                "&2\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551" + " &fVersion: &a" + DESCRIPTION.getVersion() + "\n" +
                "&2\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551" + " &fAuthor: &a" + DESCRIPTION.getAuthor() + "\n" +
                "&2\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551" + " &fMain: &a" + DESCRIPTION.getMain() + "\n" +
                "&2\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                "&f                &f");
    }

    /**
     * Prints the shutdown banner with DESCRIPTION details and then runs the conditional shutdown
     * below. It is called on every onDisable.
     */
    private void disableConsole() {
        ConsoleUtils.sendInfo("&4INFO! &cChronAntiVPN has shutdown successfully!\n" +
                "&f                &f\n" +
                "&4\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551" + " &fName: &c" + DESCRIPTION.getName() + "\n" +
                "&4\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551" + " &fVersion: &c" + DESCRIPTION.getVersion() + "\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551" + " &fAuthor: &c" + DESCRIPTION.getAuthor() + "\n" +
                "&4\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551" + " &fMain: &c" + DESCRIPTION.getMain() + "\n" +
                "&4\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                "&f                &f");
        // Shuts the proxy down only when the cached config marks the plugin as disabled.
        serverShutdown();
    }

    /**
     * Public so that other classes can report a fatal startup error. It prints the failure banner,
     * then the stack trace when one is given, then calls ShutdownUtils.shutdown.
     */
    public void errorConsole(final Exception exception) {
        ConsoleUtils.sendError("&4INFO! &cChronAntiVPN has started unsuccessfully!\n" +
                "&f                &f\n" +
                "&4\u2591\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2588\u2588\u2557\u2588\u2588\u2557\u2591\u2591\u2591\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2588\u2557\u2591\u2591\u2588\u2588\u2557\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551\u255a\u2550\u2550\u2588\u2588\u2554\u2550\u2550\u255d\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2557\u2588\u2588\u2588\u2588\u2557\u2591\u2588\u2588\u2551" + " &fName: &c" + DESCRIPTION.getName() + "\n" +
                "&4\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2551\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2557\u2591\u2588\u2588\u2554\u255d\u2588\u2588\u2588\u2588\u2588\u2588\u2554\u255d\u2588\u2588\u2554\u2588\u2588\u2557\u2588\u2588\u2551" + " &fVersion: &c" + DESCRIPTION.getVersion() + "\n" +
                "&4\u2588\u2588\u2554\u2550\u2550\u2588\u2588\u2551\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2588\u2554\u255d\u2591\u2588\u2588\u2554\u2550\u2550\u2550\u255d\u2591\u2588\u2588\u2551\u255a\u2588\u2588\u2588\u2588\u2551" + " &fAuthor: &c" + DESCRIPTION.getAuthor() + "\n" +
                "&4\u2588\u2588\u2551\u2591\u2591\u2588\u2588\u2551\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u255a\u2588\u2588\u2554\u255d\u2591\u2591\u2588\u2588\u2551\u2591\u2591\u2591\u2591\u2591\u2588\u2588\u2551\u2591\u255a\u2588\u2588\u2588\u2551" + " &fMain: &c" + DESCRIPTION.getMain() + "\n" +
                "&4\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u255d\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u2591\u2591\u2591\u255a\u2550\u255d\u2591\u2591\u255a\u2550\u2550\u255d\n" +
                "&f                &f");
        // Null is accepted so that callers can report a failure that has no exception.
        if (exception != null) {
            exception.printStackTrace();
        }
        ShutdownUtils.shutdown();
    }

    /**
     * Creates the helpers in dependency order. PlatformUtils must exist before SQLDatabase and the
     * fetchers. JsonFetcher must exist before VPNChecker and UpdateChecker. The userdata files
     * must exist before the listeners and commands that use them. It returns false on the first
     * failed step. Any exception thrown here is routed to errorConsole, which also triggers
     * ShutdownUtils.shutdown.
     */
    private boolean enableClasses() {
        try {
            TaskUtils = new TaskUtils(MAIN);
            RandomUtils = new RandomUtils();
            CreateConf = new CreateConf(MAIN);
            // A failed config check returns false without logging from this method, so onEnable
            // just stops before the banner.
            if (CreateConf.checkValidConf() == false) {
                return false;
            }
            PlatformUtils = new PlatformUtils(MAIN);
            // Connection settings are read from the static CacheConf fields after CreateConf has
            // been built and checked.
            SQLDatabase = new SQLDatabase(PlatformUtils, CacheConf.DB_HOSTNAME, CacheConf.DB_PORT, CacheConf.DB_DATABASE, CacheConf.DB_USERNAME, CacheConf.DB_PASSWORD);
            // Tables are created only when the database is enabled and checkDisconnection reports
            // false. Otherwise startup continues without them.
            if (SQLDatabase.isDatabaseDisabled() == false && SQLDatabase.checkDisconnection() == false) {
                SQLDatabase.initializeDatabaseTables();
            }
            CreateUserdata = new CreateUserdata(MAIN);
            if (CreateUserdata.createUserdata() == false) {
                error("&cError! &cUser data file creation failed!");
                return false;
            }
            // UUID data is required only in online mode; in offline mode this step is skipped
            // entirely.
            if (ONLINE_MODE == true && CreateUserdata.createUuiddata() == false) {
                error("&cError! &cUuid data file creation failed!");
                return false;
            }
            if (CreateUserdata.createProtection() == false) {
                error("&cError! &cProtection data file creation failed!");
                return false;
            }
            // Runs only after all required data files were created successfully.
            CreateUserdata.initializeUserdata();
            SocketFetcher = new SocketFetcher(PlatformUtils);
            JsonFetcher = new JsonFetcher(PlatformUtils);
            UuidFetcher = new UuidFetcher(PlatformUtils, ONLINE_MODE);
            VPNChecker = new VPNChecker(JsonFetcher);
            IPChecker = new IPChecker(PlatformUtils);
            AddressLimiterChecker = new AddressLimiterChecker();
            DiscordNotification = new DiscordNotification(PlatformUtils);
            CustomKickMethods = new CustomKickMethods(MAIN);
            KickMethods = new KickMethods(MAIN);
            // These two listeners are registered unconditionally, before the login listener chosen
            // below.
            PLUGIN_MANAGER.registerListener(this, new HostnameKickMethods());
            PLUGIN_MANAGER.registerListener(this, new MOTD());
            UpdateChecker = new UpdateChecker(PlatformUtils, JsonFetcher);
            // Exactly one login listener is registered: NickucAuthFixer when a plugin named nLogin
            // is loaded, otherwise AntiVPN.
            if (NLOGIN != null) {
                PLUGIN_MANAGER.registerListener(MAIN, new NickucAuthFixer(MAIN));
            }
            else {
                PLUGIN_MANAGER.registerListener(MAIN, new AntiVPN(MAIN));
            }
            // Each command object receives the plugin followed by its command strings. The checker
            // command is the only one given a single string.
            PLUGIN_MANAGER.registerCommand(MAIN, new DefaultCommands(MAIN, "chronantivpn", "chronantivpn", "cantivpn", "antivpn"));
            PLUGIN_MANAGER.registerCommand(MAIN, new AddressLimiterCommands(MAIN, "addresslimiter", "addresslimiter", "alimiter", "limiter"));
            PLUGIN_MANAGER.registerCommand(MAIN, new IPCheckerCommands(MAIN, "checker"));
            PLUGIN_MANAGER.registerCommand(MAIN, new BlacklistCommands(MAIN, "blacklist", "blacklist", "blist", "bl"));
            PLUGIN_MANAGER.registerCommand(MAIN, new IPGuardCommands(MAIN, "protection", "protection", "protect", "prot"));
            // Runs after all listeners and commands are registered, passing null, the plugin name
            // and a fixed number.
            UpdateChecker.getVersionChecker(null, DESCRIPTION.getName(), 113659);
            new Metrics(CreateConf);
            return true;
        }
        catch (Exception ex) {
            errorConsole(ex);
            return false;
        }
    }

    @Override
    public void onEnable() {
        // Captured before any other work so the reported startup time covers initialize, the
        // checks and enableClasses.
        final long time = System.currentTimeMillis();
        if (initialize() == false) {
            error("&cError! &cChronAntiVPN initialize not successful!");
            return;
        }
        // Description validation depends on DESCRIPTION, so it can only run after initialize has
        // succeeded.
        if (StartUtils.isValidDescription(DESCRIPTION) == false) {
            error("&cError! &cInvalid description!");
            return;
        }
        // The size reading is only used for a console warning. When isValidFileSize returns true,
        // the warning is logged and startup still continues.
        final long fileSize = StartUtils.getFileSize();
        if (StartUtils.isValidFileSize(fileSize) == true) {
            ConsoleUtils.sendError("ChronAntiVPN", "&cThe server could be infected with a virus, the file size has increased! &8(&5" + fileSize + "&8)");
        }
        // enableClasses reports its own errors, so a false result only skips the success banner.
        if (enableClasses() == false) {
            return;
        }
        enableConsole(time);
    }

    @Override
    public void onDisable() {
        // Each helper may be null if startup failed before it was created, so each is checked
        // before use.
        if (SQLDatabase != null) {
            SQLDatabase.closeConnection();
        }
        if (TaskUtils != null) {
            TaskUtils.cancelAllTasks();
        }
        // The banner and conditional shutdown run even when the helpers above were never created.
        disableConsole();
    }

    /**
     * Reads the cached disabled flag as a Boolean. The null check prevents an unboxing exception
     * when the value was never loaded.
     */
    private void serverShutdown() {
        final Boolean disabled = CacheConf.PLUGIN_DISABLED;
        if (disabled != null && disabled) {
            ShutdownUtils.shutdown();
        }
    }

    /**
     * Logs the message and then calls ShutdownUtils.shutdown. Callers return right after it, so no
     * further startup step runs.
     */
    private void error(final String error) {
        ConsoleUtils.sendError(error);
        ShutdownUtils.shutdown();
    }
}
