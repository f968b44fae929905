// Stand-in for the BungeeCord proxy (net.md_5.bungee.BungeeCord): a ProxyServer whose real bungeecord-api PluginManager
// loads plugins/*.jar by bungee.yml; players, scheduler and console live in memory (see stubs.bungeecord).
package net.md_5.bungee;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventBus;

import org.geysermc.floodgate.api.FloodgateApi;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import stubs.bungeecord.StubPlayer;
import stubs.bungeecord.StubScheduler;

public class BungeeCord extends ProxyServer {
    private final File runDir;
    private final Configuration settings;
    private final StringBuilder output = new StringBuilder();
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager;
    private final StubScheduler scheduler = new StubScheduler();
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private boolean stopping;
    // the one backend server players are "connected" to (only its name is known)
    private final ServerInfo lobby = answering(ServerInfo.class, Map.of("getName", "lobby", "toString", "lobby"));
    private final ProxyConfig config;

    public BungeeCord(File runDir) throws IOException {
        this.runDir = runDir;
        File file = new File(runDir, "stub.yml");
        settings = file.exists() ? ConfigurationProvider.getProvider(YamlConfiguration.class).load(file) : new Configuration();
        config = answering(ProxyConfig.class, Map.of("isOnlineMode", settings.getBoolean("online-mode", true), "isLogCommands", false,
                "getDisabledCommands", List.of(), "getServers", getServers(), "getPlayerLimit", -1));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = "[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += "\n" + trace.toString().trim();
                }
                print(text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // as PluginManager(ProxyServer) does, without the library loader (its Maven resolver is not on this classpath)
        Constructor yamlConstructor = new Constructor(new LoaderOptions());
        yamlConstructor.getPropertyUtils().setSkipMissingProperties(true);
        pluginManager = new PluginManager(this, new Yaml(yamlConstructor), new EventBus(logger), null);
    }

    /** An object of the interface that answers the named methods with the given values and supports nothing else. */
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getName().equals("hashCode")) {
                return System.identityHashCode(self);
            } else if (method.getName().equals("equals")) {
                return self == args[0];
            } else if (!answers.containsKey(method.getName())) {
                throw new UnsupportedOperationException(method.getName() + " is not in the proxy stand-in");
            }
            return answers.get(method.getName());
        }));
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    /** Loads and enables plugins/*.jar and the "installed" plugins of stub.yml. */
    public void start() throws ReflectiveOperationException {
        ProxyServer.setInstance(this);
        logger.info("Enabled " + getName() + " version " + getVersion());
        getPluginsFolder().mkdirs();
        pluginManager.detectPlugins(getPluginsFolder());
        Field field = PluginManager.class.getDeclaredField("plugins");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Plugin> plugins = (Map<String, Plugin>) field.get(pluginManager);
        for (String name : settings.getStringList("plugins")) {
            PluginDescription description = new PluginDescription();
            description.setName(name);
            description.setVersion("stand-in");
            description.setAuthor("stand-in");
            description.setMain(Plugin.class.getName());
            plugins.put(name, new Plugin(this, description) {
                @Override
                public PluginDescription getDescription() {
                    return description;
                }

                @Override
                public ProxyServer getProxy() {
                    return BungeeCord.this;
                }
            });
        }
        if (pluginManager.getPlugin("floodgate") != null) {
            String prefix = settings.getString("floodgate-prefix", ".");
            FloodgateApi.InstanceHolder.set(new FloodgateApi() {
                @Override
                public String getPlayerPrefix() {
                    return prefix;
                }

                @Override
                public boolean isFloodgatePlayer(UUID uuid) {
                    ProxiedPlayer player = getPlayer(uuid);
                    return player != null && player.getName().startsWith(prefix);
                }
            });
        }
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        if (stopped.getCount() > 0) {
            // Only the line is logged here: no socket is opened, whereas the real proxy binds its
            // listeners at start-up. The latch check skips the line when a plugin already stopped
            // the proxy while it was being enabled.
            logger.info("Listening on /127.0.0.1:25577");
        }
    }

    /** Prints a console line (colour codes stripped) and keeps it for {@link #output()}. */
    public void print(String text) {
        text = ChatColor.stripColor(text);
        synchronized (output) {
            output.append(text).append('\n');
        }
        System.out.println(text);
    }

    public String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    public ServerInfo lobby() {
        return lobby;
    }

    public void join(StubPlayer player) {
        players.put(player.name().toLowerCase(Locale.ROOT), player);
        logger.info("[" + player.name() + "|" + player.player().getAddress() + "] <-> InitialHandler has connected");
    }

    public void leave(StubPlayer player) {
        if (player.name() != null && players.remove(player.name().toLowerCase(Locale.ROOT), player)) {
            logger.info("[" + player.name() + "] disconnected");
            pluginManager.callEvent(new PlayerDisconnectEvent(player.player()));
            pluginManager.callEvent(new ServerDisconnectEvent(player.player(), lobby));
        }
    }

    public boolean awaitStop(long timeout, TimeUnit unit) throws InterruptedException {
        return stopped.await(timeout, unit);
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return settings.getString("version", "git:BungeeCord-Bootstrap:1.21-R0.4:stand-in");
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // The real proxy looks every key up in its message bundle and formats args into the text.
        // Here only no_permission gets a message; any other key comes back as the key itself, and
        // args are ignored.
        return name.equals("no_permission") ? ChatColor.RED + "You do not have permission to execute this command!" : name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values().stream().map(StubPlayer::player).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        StubPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player == null ? null : player.player();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.uuid().equals(uuid)).map(StubPlayer::player).findFirst().orElse(null);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Map.of("lobby", lobby);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return getServers().get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        // The real proxy returns its configuration adapter and reconnect handler and accepts new
        // ones. Here all four of these methods throw UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        stop("[Proxy] Proxy restarting.");
    }

    /** As the real proxy: disconnects everyone, disables the plugins, stops the scheduler. Once; no System.exit. */
    @Override
    public void stop(String reason) {
        synchronized (this) {
            if (stopping) {
                return;
            }
            stopping = true;
        }
        logger.info("Closing listeners");
        logger.info("Disconnecting " + players.size() + " connections");
        for (StubPlayer player : new ArrayList<>(players.values())) {
            player.kick(reason);
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                logger.info("Disabling plugin " + plugin.getDescription().getName());
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
            scheduler.cancel(plugin);
        }
        scheduler.shutdown();
        logger.info("Thank you and goodbye");
        stopped.countDown();
    }

    /**
     * The real proxy keeps the names registered here and lists them in getChannels. Here
     * registering and unregistering do nothing, and getChannels is always empty.
     */
    @Override
    public void registerChannel(String channel) {
    }

    @Override
    public void unregisterChannel(String channel) {
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.emptyList();
    }

    @Override
    public String getGameVersion() {
        return "1.8.x-1.21.x";
    }

    @Override
    public int getProtocolVersion() {
        return 772;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole() {
        return ConsoleCommandSender.getInstance();
    }

    @Override
    public File getPluginsFolder() {
        return new File(runDir, "plugins");
    }

    @Override
    public StubScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        // The real proxy sends a broadcast to every player and to the console. All three broadcast
        // methods throw here, so nothing is delivered or recorded in the output.
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // The real proxy lists the disabled commands from its configuration. This one is always
        // empty, as is getDisabledCommands of the ProxyConfig built in the constructor.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
