// Stand-in for a Minecraft (Bukkit/Spigot/Paper/Folia) server: loads plugins/*.jar by their plugin.yml, enables them,
// runs a main thread (20 ticks/s) and an async pool, logs through log4j2, and reads console lines: a plain line is a
// console command, an @ line is what a player's client would do (see run()).
package stubs.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.floodgate.api.FloodgateApi;
import org.yaml.snakeyaml.Yaml;

/**
 * Console and @ lines run in execute() on the tick thread through the scheduler, and run() then
 * waits until the scheduler's busy count falls to zero (at most ten seconds), so the text it
 * returns covers what the line set off. Commands, permission defaults and children, grants and
 * players are kept in maps here, which dispatch, tabComplete and hasPermission read. Stopping only
 * sets a flag: the tick loop sees it, disables plugins in reverse load order, and releases stop()
 * through a latch.
 */
public class StubServer implements Server {
    private final File runDir;
    private final String version;
    private final String flavour;
    private final boolean onlineMode;
    private final List<String> installed;
    private final String floodgatePrefix;
    private final boolean exitOnStop;

    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /* The JVM's own streams, kept once: a server replaces System.out/err until it stops. */
    private static final PrintStream realOut = System.out;
    private static final PrintStream realErr = System.err;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final StubPluginManager pluginManager = new StubPluginManager(this);
    private final StubScheduler scheduler;
    private final Console console = new Console();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> javaPlugins = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> permissionChildren = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private final List<StubPlayer> online = new CopyOnWriteArrayList<>();
    private final Set<UUID> bedrockIds = ConcurrentHashMap.newKeySet();
    private final Thread mainThread;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean stopRequested;
    private int joins;

    private StubServer(File runDir, boolean exitOnStop) throws IOException {
        this.runDir = runDir.getAbsoluteFile();
        this.exitOnStop = exitOnStop;
        File settingsFile = new File(runDir, "stub.yml");
        Map<Object, Object> settings = null;
        if (settingsFile.exists()) {
            try (InputStream in = new FileInputStream(settingsFile)) {
                settings = new Yaml().load(in);
            }
        }
        if (settings == null) settings = new HashMap<>();
        version = String.valueOf(settings.getOrDefault("version", "1.21.4"));
        flavour = String.valueOf(settings.getOrDefault("flavour", "paper")).toLowerCase();
        onlineMode = !Boolean.FALSE.equals(settings.get("online-mode"));
        installed = new ArrayList<>();
        if (settings.get("plugins") instanceof List) {
            for (Object name : (List<?>) settings.get("plugins")) installed.add(String.valueOf(name));
        }
        floodgatePrefix = String.valueOf(settings.getOrDefault("floodgate-prefix", "."));
        scheduler = new StubScheduler(this, flavour.equals("folia"));
        setUpLogging();
        Bukkit.setServer(this);
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
    }

    /** Starts a server in runDir (stub.yml, plugins/, spigot.yml) and returns once its plugins are enabled. */
    public static StubServer start(File runDir) {
        return start(runDir, false);
    }

    private static StubServer start(File runDir, boolean exitOnStop) {
        StubServer server;
        try {
            server = new StubServer(runDir, exitOnStop);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + new File(runDir, "stub.yml"), ex);
        }
        server.mainThread.start();
        server.scheduler.runOnMain(null, task -> server.loadPlugins());
        server.waitIdle();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(new File(args.length > 0 ? args[0] : "."), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopRequested && (line = in.readLine()) != null) server.run(line);
        server.stop();
        System.exit(0);
    }

    // ---- logging: log4j2 root logger -> console + in-memory lines; java.util.logging and System.out/err forward to it

    private void setUpLogging() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        LoggerConfig root = context.getConfiguration().getRootLogger();
        for (String name : new ArrayList<>(root.getAppenders().keySet())) root.removeAppender(name);
        if (root.getFilter() != null) root.removeFilter(root.getFilter());
        AbstractAppender appender = new AbstractAppender("StubConsole", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                String text = event.getMessage().getFormattedMessage();
                if (event.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    event.getThrown().printStackTrace(new PrintWriter(trace));
                    text += "\n" + trace.toString().trim();
                }
                print(event.getLevel().name(), text);
            }
        };
        appender.start();
        context.getConfiguration().addAppender(appender);
        root.addAppender(appender, null, null);
        root.setLevel(Level.INFO);
        context.updateLoggers();

        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) logger.removeHandler(handler);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                Level target = level >= java.util.logging.Level.SEVERE.intValue() ? Level.ERROR
                        : level >= java.util.logging.Level.WARNING.intValue() ? Level.WARN
                        : level >= java.util.logging.Level.INFO.intValue() ? Level.INFO : Level.DEBUG;
                LogManager.getLogger(record.getLoggerName()).log(target, formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        System.setOut(new PrintStream(new LineLogger("STDOUT", Level.INFO), true));
        System.setErr(new PrintStream(new LineLogger("STDERR", Level.WARN), true));
    }

    private static class LineLogger extends OutputStream {
        private final org.apache.logging.log4j.Logger target;
        private final Level level;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        LineLogger(String name, Level level) {
            this.target = LogManager.getLogger(name);
            this.level = level;
        }

        @Override
        public synchronized void write(int b) {
            if (b != '\n') {
                buffer.write(b);
                return;
            }
            String line = buffer.toString(StandardCharsets.UTF_8);
            buffer.reset();
            target.log(level, line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        }
    }

    private void print(String level, String text) {
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        String plain = text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "").replaceAll("\u001b\\[[;\\d]*m", "");
        synchronized (lines) {
            for (String line : plain.split("\n", -1)) {
                lines.add(line);
                realOut.println("[" + time + " " + level + "]: " + line);
            }
        }
    }

    /** What the stand-in tells about players (messages, kicks, MOTDs): printed, but not through the server log. */
    void narrate(String text) {
        print("STUB", text);
    }

    /** Every line printed so far (colour codes stripped). */
    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    // ---- main thread, console and stop

    private void loop() {
        while (!stopRequested) {
            long next = System.nanoTime() + 50_000_000L;
            scheduler.tick();
            long wait = next - System.nanoTime();
            if (wait > 0 && !stopRequested) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
        doStop();
    }

    private void doStop() {
        logger.info("Stopping the server");
        List<JavaPlugin> disabling = new ArrayList<>(javaPlugins);
        Collections.reverse(disabling);
        for (JavaPlugin plugin : disabling) {
            if (!plugin.isEnabled()) continue;
            logger.info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
            disable(plugin);
        }
        scheduler.shutdown();
        logger.info("Closing Server");
        System.setOut(realOut);
        System.setErr(realErr);
        stopped.countDown();
        if (exitOnStop) System.exit(0);
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable ex) {
            logger.log(java.util.logging.Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
    }

    /** Stops the server (plugins disabled) and waits for it. */
    public void stop() {
        shutdown();
        try {
            stopped.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    public boolean isStopped() {
        return stopped.getCount() == 0;
    }

    /** Waits (up to 10 s) until no main-thread task and no async task is left, or the server has stopped. */
    private void waitIdle() {
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (System.currentTimeMillis() < end) {
                if (stopRequested) {
                    stopped.await(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    return;
                }
                if (scheduler.busy.get() == 0) return;
                Thread.sleep(10);
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Runs a console line on the main thread, waits until the server is idle and returns what was printed meanwhile.
     * A plain line is a console command (`stop` stops the server). Lines starting with @ act for players:
     * {@code @join <name> <address> [hostname|""] [bedrock]}, {@code @as <name> <command...>}, {@code @perm <name> <permission>},
     * {@code @ping <address>}, {@code @click <name> <slot>}, {@code @close <name>}, {@code @login <name>},
     * {@code @register <name>}, {@code @quit <name>}, {@code @tab <name|console> <command line>}.
     */
    public String run(String line) {
        int mark = lines.size();
        if (isPrimaryThread()) {
            execute(line);
        } else if (!stopRequested) {
            scheduler.runOnMain(null, task -> execute(line));
            waitIdle();
        }
        synchronized (lines) {
            return String.join("\n", lines.subList(Math.min(mark, lines.size()), lines.size()));
        }
    }

    private void execute(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return;
        String[] words = trimmed.split(" +");
        try {
            if (!trimmed.startsWith("@")) {
                if (!dispatch(console, trimmed)) console.sendMessage("Unknown command. Type \"/help\" for help.");
                return;
            }
            if (words[0].equals("@ping")) {
                ping(InetAddress.getByName(words[1]));
                return;
            }
            if (words[0].equals("@perm")) {
                grants.computeIfAbsent(words[1].toLowerCase(), name -> ConcurrentHashMap.newKeySet()).add(words[2].toLowerCase());
                narrate("[" + words[1] + " +perm] " + words[2]);
                return;
            }
            if (words[0].equals("@join")) {
                boolean bedrock = words[words.length - 1].equalsIgnoreCase("bedrock");
                String hostname = words.length > 3 && !words[3].equalsIgnoreCase("bedrock") ? words[3] : "localhost:25565";
                join(words[1], InetAddress.getByName(words[2]), hostname.equals("\"\"") ? "" : hostname, bedrock);
                return;
            }
            if (words[0].equals("@tab")) {
                String rest = line.replaceFirst("^\\s*@tab\\s+\\S+\\s", "");
                CommandSender sender = words[1].equalsIgnoreCase("console") ? console : onlinePlayer(words[1]);
                if (sender != null) narrate("[" + words[1] + " tab] " + String.join(", ", tabComplete(sender, rest)));
                return;
            }
            StubPlayer player = onlinePlayer(words[1]);
            if (player == null) return;
            switch (words[0]) {
                case "@as":
                    String message = trimmed.substring(trimmed.indexOf(' ', 4) + 1);
                    command(player, message.startsWith("/") ? message : "/" + message);
                    break;
                case "@click":
                    if (player.getOpenInventory() == null) narrate("[" + player.getName() + "] has no open inventory");
                    else {
                        InventoryClickEvent click = new InventoryClickEvent(player.getOpenInventory(), player, Integer.parseInt(words[2]));
                        pluginManager.callEvent(click);
                        /* Not cancelled: on a real server the player takes the item. */
                        if (!click.isCancelled()) narrate("[" + player.getName() + " took] " + click.getCurrentItem());
                    }
                    break;
                case "@close":
                    player.closeInventory();
                    break;
                case "@login":
                case "@register":
                    authenticate(player, words[0].equals("@login"));
                    break;
                case "@quit":
                    player.quit();
                    break;
                default:
                    narrate("Unknown verb: " + words[0]);
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "Could not run console line: " + line, ex);
        }
    }

    private StubPlayer onlinePlayer(String name) {
        StubPlayer player = getPlayerExact(name);
        if (player == null) narrate("[" + name + "] is not online");
        return player;
    }

    private boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (sender == console && parts[0].equalsIgnoreCase("stop")) {
            shutdown();
            return true;
        }
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) return false;
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            logger.log(java.util.logging.Level.SEVERE, "Unhandled exception executing command '" + parts[0] + "' in plugin " + command.getPlugin().getDescription().getFullName(), ex);
        }
        return true;
    }

    private List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            commands.forEach((label, command) -> {
                if (label.startsWith(parts[0].toLowerCase()) && (command.getPermission() == null || sender.hasPermission(command.getPermission()))) labels.add(label);
            });
            Collections.sort(labels);
            return labels;
        }
        Command command = commands.get(parts[0].toLowerCase());
        if (command == null || (command.getPermission() != null && !sender.hasPermission(command.getPermission()))) return Collections.emptyList();
        List<String> completions = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return completions == null ? Collections.emptyList() : completions;
    }

    private void command(StubPlayer player, String message) {
        logger.info(player.getName() + " issued server command: " + message);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        // This dispatches the original message, so a new message that a listener sets on the
        // PlayerCommandPreprocessEvent is ignored. A real server runs the event's message after
        // the event.
        if (!dispatch(player, message.substring(1))) player.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    private void join(String name, InetAddress address, String hostname, boolean bedrock) {
        boolean floodgate = installed.contains("floodgate");
        if (bedrock && floodgate && !name.startsWith(floodgatePrefix)) name = floodgatePrefix + name;
        UUID uuid = bedrock && floodgate ? new UUID(0, 0x0009000000000000L | (name.hashCode() & 0xffffffffL))
                : onlineMode ? stubs.web.WebServer.premiumUuid(name) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (bedrock) bedrockIds.add(uuid);
        StubPlayer previous = getPlayerExact(name);
        if (previous != null) previous.kick("You logged in from another location");
        StubPlayer player = new StubPlayer(this, name, uuid, new InetSocketAddress(address, 40000 + ++joins));
        players.put(name.toLowerCase(), player);
        if (onlineMode) logger.info("UUID of player " + name + " is " + uuid);
        // Only PlayerLoginEvent and PlayerJoinEvent are fired. A real server fires
        // AsyncPlayerPreLoginEvent before them, so listeners for that event never run here.
        PlayerLoginEvent login = new PlayerLoginEvent(player, hostname, address);
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            player.refused(login.getKickMessage());
            return;
        }
        player.online = true;
        online.add(player);
        logger.info(name + "[" + player.getAddress() + "] logged in with entity id " + joins + " at ([world]0.5, 64.0, 0.5)");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        logger.info(name + " joined the game");
    }

    private void ping(InetAddress address) {
        ServerListPingEvent event = flavour.equals("spigot") ? new ServerListPingEvent(address, "A Minecraft Server")
                : new com.destroystokyo.paper.event.server.PaperServerListPingEvent(address, "A Minecraft Server");
        pluginManager.callEvent(event);
        narrate("[MOTD " + address.getHostAddress() + "] " + event.getMotd());
    }

    private void authenticate(StubPlayer player, boolean login) {
        Event event;
        if (pluginManager.getPlugin("nLogin") != null) {
            event = login ? new com.nickuc.login.api.event.bukkit.auth.LoginEvent(player) : new com.nickuc.login.api.event.bukkit.auth.RegisterEvent(player);
        } else if (pluginManager.getPlugin("AuthMe") != null) {
            event = login ? new fr.xephi.authme.events.LoginEvent(player) : new fr.xephi.authme.events.RegisterEvent(player);
        } else {
            narrate("Neither nLogin nor AuthMe is installed");
            return;
        }
        pluginManager.callEvent(event);
    }

    void removePlayer(StubPlayer player) {
        online.remove(player);
    }

    /** `*` grants everything, `op` makes an operator (permissions whose plugin.yml default is op); children of a granted permission are granted. */
    boolean hasPermission(String name, String permission) {
        Set<String> granted = grants.getOrDefault(name.toLowerCase(), Collections.emptySet());
        String perm = permission.toLowerCase();
        if (granted.contains("*") || granted.contains(perm)) return true;
        for (String parent : granted) {
            if (Boolean.TRUE.equals(permissionChildren.getOrDefault(parent, Collections.emptyMap()).get(perm))) return true;
        }
        boolean op = granted.contains("op");
        String def = permissionDefaults.getOrDefault(perm, "op");
        return def.equals("true") || (op && def.equals("op")) || (!op && (def.equals("not op") || def.equals("!op")));
    }

    /** The player who last joined with this name (online or not), or null. */
    public StubPlayer player(String name) {
        return players.get(name.toLowerCase());
    }

    StubScheduler scheduler() {
        return scheduler;
    }

    boolean folia() {
        return flavour.equals("folia");
    }

    // ---- plugins

    /** Hides classes the flavour or the installed plugins would not offer. */
    private ClassLoader visibleClasses() {
        List<String> hidden = new ArrayList<>(List.of("stubs."));
        if (flavour.equals("spigot")) hidden.addAll(List.of("com.destroystokyo.paper.", "io.papermc."));
        if (!flavour.equals("folia")) hidden.add("io.papermc.paper.threadedregions.RegionizedServer");
        if (!installed.contains("floodgate")) hidden.add("org.geysermc.floodgate.");
        if (!installed.contains("AuthMe")) hidden.add("fr.xephi.authme.");
        if (!installed.contains("nLogin")) hidden.add("com.nickuc.login.");
        return new ClassLoader(StubServer.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                for (String prefix : hidden) {
                    if (name.startsWith(prefix)) throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
    }

    /** Like Bukkit's PluginClassLoader: classes parent first, resources from the plugin's own jar only. */
    private static class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL jar, ClassLoader parent) {
            super(new URL[]{jar}, parent);
        }

        @Override
        public URL getResource(String name) {
            return findResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            return findResources(name);
        }
    }

    private void loadPlugins() {
        File pluginsDir = new File(runDir, "plugins");
        pluginsDir.mkdirs();
        File spigot = new File(runDir, "spigot.yml");
        try {
            if (!spigot.exists()) Files.write(spigot.toPath(), "settings:\n  bungeecord: false\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            logger.log(java.util.logging.Level.SEVERE, "Could not write " + spigot, ex);
        }
        logger.info("Starting minecraft server version " + version);
        for (String name : installed) {
            pluginManager.plugins.put(name, new InstalledPlugin(name));
        }
        if (installed.contains("floodgate")) {
            FloodgateApi.InstanceHolder.set(new FloodgateApi() {
                @Override
                public String getPlayerPrefix() {
                    return floodgatePrefix;
                }

                @Override
                public boolean isFloodgatePlayer(UUID uuid) {
                    return bedrockIds.contains(uuid);
                }
            });
        }
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) jars = new File[0];
        // Jars load in file-name order and are enabled in the same order. Unlike Bukkit, which
        // orders plugins by plugin.yml's depend, softdepend, loadbefore and load keys, this code
        // never reads those keys.
        Arrays.sort(jars);
        ClassLoader visible = visibleClasses();
        for (File jar : jars) {
            try {
                loadPlugin(jar, pluginsDir, visible);
            } catch (Throwable ex) {
                logger.log(java.util.logging.Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + pluginsDir.getPath() + "'", ex);
            }
        }
        for (JavaPlugin plugin : javaPlugins) {
            registerCommands(plugin);
            logger.info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable ex) {
                logger.log(java.util.logging.Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
                disable(plugin);
            }
        }
        logger.info("Done! For help, type \"help\"");
    }

    private void loadPlugin(File jar, File pluginsDir, ClassLoader visible) throws Exception {
        Map<?, ?> yml;
        try (JarFile jarFile = new JarFile(jar)) {
            ZipEntry entry = jarFile.getEntry("plugin.yml");
            if (entry == null) throw new IllegalStateException("Jar does not contain plugin.yml");
            try (InputStream in = jarFile.getInputStream(entry)) {
                yml = new Yaml().load(in);
            }
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        if (flavour.equals("folia") && !Boolean.TRUE.equals(yml.get("folia-supported"))) {
            logger.severe("Could not load plugin '" + description.getName() + "' as it is not marked as supporting Folia!");
            return;
        }
        if (yml.get("permissions") instanceof Map) {
            for (Map.Entry<?, ?> permission : ((Map<?, ?>) yml.get("permissions")).entrySet()) {
                if (!(permission.getValue() instanceof Map)) continue;
                String name = String.valueOf(permission.getKey()).toLowerCase();
                Map<?, ?> values = (Map<?, ?>) permission.getValue();
                if (values.get("default") != null) permissionDefaults.put(name, String.valueOf(values.get("default")).toLowerCase());
                if (values.get("children") instanceof Map) {
                    Map<String, Boolean> children = new HashMap<>();
                    ((Map<?, ?>) values.get("children")).forEach((child, value) -> children.put(String.valueOf(child).toLowerCase(), Boolean.TRUE.equals(value)));
                    permissionChildren.put(name, children);
                }
            }
        }
        logger.info("[" + description.getName() + "] Loading server plugin " + description.getFullName());
        ClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), visible);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsDir, description.getName()), jar, loader);
        pluginManager.plugins.put(description.getName(), plugin);
        javaPlugins.add(plugin);
        plugin.onLoad();
    }

    private void registerCommands(JavaPlugin plugin) {
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            String name = entry.getKey().toLowerCase();
            Map<String, Object> values = entry.getValue() == null ? new HashMap<>() : entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            List<String> aliases = new ArrayList<>();
            Object alias = values.get("aliases");
            if (alias instanceof List) {
                for (Object a : (List<?>) alias) aliases.add(String.valueOf(a));
            } else if (alias != null) {
                aliases.add(String.valueOf(alias));
            }
            if (values.get("permission") != null) command.setPermission(String.valueOf(values.get("permission")));
            if (values.get("permission-message") != null) command.setPermissionMessage(String.valueOf(values.get("permission-message")));
            if (values.get("usage") != null) command.setUsage(String.valueOf(values.get("usage")));
            commands.put(name, command);
            commands.put(plugin.getName().toLowerCase() + ":" + name, command);
            for (String a : aliases) {
                commands.putIfAbsent(a.toLowerCase(), command);
                commands.put(plugin.getName().toLowerCase() + ":" + a.toLowerCase(), command);
            }
        }
    }

    /** A plugin named in stub.yml's `plugins:` list: present and enabled, nothing more. */
    private static class InstalledPlugin implements Plugin {
        private final PluginDescriptionFile description;

        InstalledPlugin(String name) {
            this.description = new PluginDescriptionFile(name, "1.0", "stub." + name);
        }

        @Override
        public PluginDescriptionFile getDescription() {
            return description;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    private class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            logger.info(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Every permission is granted, including ones whose plugin.yml default is false. A
            // real console is an operator and would lack those.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }

    // ---- org.bukkit.Server

    @Override
    public String getName() {
        return flavour.equals("spigot") ? "CraftBukkit" : flavour.equals("folia") ? "Folia" : "Paper";
    }

    @Override
    public String getVersion() {
        // A fixed build string for each flavour. A real server reports its own build here.
        return (flavour.equals("spigot") ? "4226-Spigot-146439e-2889b3a" : flavour.equals("folia") ? "git-Folia-100" : "git-Paper-100") + " (MC: " + version + ")";
    }

    @Override
    public String getBukkitVersion() {
        return version + "-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(online));
    }

    @Override
    public StubPlayer getPlayerExact(String name) {
        for (StubPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StubPlayer player : online) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** Asks the server to stop, from any thread; the main thread disables the plugins after its current tick. */
    @Override
    public void shutdown() {
        stopRequested = true;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public File getWorldContainer() {
        return runDir;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner argument is dropped. In Bukkit, the inventory's getHolder() returns the owner
        // given here.
        return new StubInventory(size, title);
    }
}
