// Stand-in runtime of the BungeeCord proxy: starts net.md_5.bungee.BungeeCord in a run directory (settings in stub.yml)
// and runs its console. A plain line is a proxy command; an @-line does what a player's client would do.
package stubs.bungeecord;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.PluginManager;

import com.nickuc.login.api.event.bungee.auth.RegisterEvent;

public class StubProxy {
    private static final String USAGE = "<proxy command> | end | @join <name> <address> [virtualhost] | @as <name> <command...> | "
            + "@perm <name> <permission> | @ping <address> | @login <name> | @register <name> | @quit <name> | @tab <name|console> <command line>";
    private static final long IDLE_TIMEOUT = 30000;

    private final BungeeCord proxy;
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final AtomicInteger ports = new AtomicInteger(50000);

    private StubProxy(BungeeCord proxy) {
        this.proxy = proxy;
    }

    /** Starts the proxy in runDir (plugins from runDir/plugins) and waits until its start-up work is idle. Once per JVM. */
    public static StubProxy start(File runDir) throws Exception {
        StubProxy stub = new StubProxy(new BungeeCord(runDir));
        stub.proxy.start();
        stub.proxy.getScheduler().awaitIdle(IDLE_TIMEOUT);
        return stub;
    }

    public static void main(String[] args) throws Exception {
        StubProxy stub = start(new File(args.length > 0 ? args[0] : "run"));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    stub.run(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            stub.stop();
        }, "Console");
        console.setDaemon(true);
        console.start();
        stub.proxy.awaitStop(Long.MAX_VALUE, TimeUnit.DAYS);
        System.exit(0);
    }

    /** Runs one console line, waits until the scheduled work it started is idle, returns what was printed meanwhile. */
    public String run(String line) {
        int start = proxy.output().length();
        try {
            execute(line);
            proxy.getScheduler().awaitIdle(IDLE_TIMEOUT);
        } catch (IndexOutOfBoundsException e) {
            proxy.print("Usage: " + USAGE);
        } catch (Exception e) {
            proxy.print(line + ": " + e);
        }
        return proxy.output().substring(start);
    }

    public String output() {
        return proxy.output();
    }

    public BungeeCord proxy() {
        return proxy;
    }

    /** The latest connection of that name (online, refused, kicked or quit), or null. */
    public StubPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public void stop() {
        proxy.stop();
    }

    private void execute(String typed) throws Exception {
        String line = typed.trim();
        String[] words = line.split(" +");
        if (line.isEmpty()) {
            return;
        } else if (line.equals("end") || line.equals("stop")) {
            proxy.stop();
            return;
        } else if (!line.startsWith("@")) {
            if (!proxy.getPluginManager().dispatchCommand(proxy.getConsole(), line)) {
                proxy.getConsole().sendMessage(ChatColor.RED + "Command not found");
            }
            return;
        }
        switch (words[0]) {
            case "@join":
                join(words[1], words[2], words.length > 3 ? words[3] : "localhost:25577");
                break;
            case "@as":
                String command = line.split(" +", 3)[2];
                command = command.startsWith("/") ? command.substring(1) : command;
                if (!proxy.getPluginManager().dispatchCommand(online(words[1]).player(), command)) {
                    proxy.print("[" + words[1] + " -> server] /" + command);
                }
                break;
            case "@perm":
                permissions(words[1]).add(words[2]);
                break;
            case "@ping":
                ping(words[1]);
                break;
            case "@login":
            case "@register":
                StubPlayer player = online(words[1]);
                if (proxy.getPluginManager().getPlugin("nLogin") == null) {
                    throw new IllegalStateException("nLogin is not installed (plugins: in stub.yml)");
                }
                proxy.getPluginManager().callEvent(words[0].equals("@login")
                        ? new com.nickuc.login.api.event.bungee.auth.LoginEvent(player.player()) : new RegisterEvent(player.player()));
                break;
            case "@quit":
                online(words[1]).quit();
                break;
            case "@tab":
                List<String> suggestions = new ArrayList<>();
                proxy.getPluginManager().dispatchCommand(words[1].equalsIgnoreCase("console") ? proxy.getConsole() : online(words[1]).player(),
                        typed.replaceFirst("^\\s*@tab\\s+\\S+\\s", ""), suggestions);
                proxy.print("[" + words[1] + " tab] " + String.join(", ", suggestions));
                break;
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    /** Pre-login (with the virtual host), login and, unless either was cancelled, post-login, as the real proxy does. */
    private void join(String name, String address, String virtualHost) throws Exception {
        UUID id = proxy.getConfig().isOnlineMode() ? stubs.web.WebServer.premiumUuid(name) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        StubPlayer player = new StubPlayer(proxy, name, id,
                address(address, ports.incrementAndGet()), virtualHost(virtualHost), permissions(name));
        // Unlike the real proxy, which deals with a name that is already connected, nothing is
        // checked here. A second @join replaces the entry in this map and, after login, in the
        // proxy's map. The earlier connection stays connected, and its later quit fires no
        // disconnect events.
        players.put(name.toLowerCase(Locale.ROOT), player);
        PluginManager plugins = proxy.getPluginManager();
        // Between PreLoginEvent and LoginEvent the real proxy does encryption and, in online mode,
        // session authentication. Neither happens here.
        plugins.callEvent(new PreLoginEvent(player.connection(), (preLogin, error) -> {
            if (preLogin.isCancelled()) {
                player.kick(reason(preLogin.getReason()));
            } else if (player.isConnected()) {
                plugins.callEvent(new LoginEvent(player.connection(), (login, loginError) -> {
                    if (login.isCancelled()) {
                        player.kick(reason(login.getReason()));
                    } else if (player.isConnected()) {
                        proxy.join(player);
                        // After post-login the real proxy connects the player to a backend server.
                        // This callback is empty, so the player never joins any server and no
                        // server connect events follow.
                        plugins.callEvent(new PostLoginEvent(player.player(), proxy.lobby(), (postLogin, postLoginError) -> {
                        }));
                    }
                }));
            }
        }));
    }

    private void ping(String address) throws Exception {
        StubPlayer client = new StubPlayer(proxy, null, null, address(address, ports.incrementAndGet()), virtualHost("localhost:25577"), Set.of());
        // The real proxy fills the ping from its listener settings. Here the maximum is always 1,
        // the online count is the number of joined players and the description is fixed.
        ServerPing ping = new ServerPing(new ServerPing.Protocol(proxy.getName() + " " + proxy.getGameVersion(), proxy.getProtocolVersion()),
                new ServerPing.Players(1, proxy.getOnlineCount(), null), new TextComponent("Another Bungee server"), null);
        proxy.getPluginManager().callEvent(new ProxyPingEvent(client.connection(), ping, (event, error) ->
                proxy.print("[MOTD " + address + "] " + event.getResponse().getDescriptionComponent().toPlainText())));
    }

    private StubPlayer online(String name) {
        StubPlayer player = player(name);
        if (player == null || proxy.getPlayer(name) != player.player()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Set<String> permissions(String name) {
        return permissions.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> ConcurrentHashMap.newKeySet());
    }

    private static String reason(BaseComponent reason) {
        return reason == null ? "" : reason.toPlainText();
    }

    /** "127.0.0.5" or "127.0.0.5:port" (an address literal: nothing is looked up). */
    private static InetSocketAddress address(String text, int port) throws IOException {
        int colon = text.lastIndexOf(':');
        if (colon > 0 && text.indexOf(':') == colon) {
            return new InetSocketAddress(InetAddress.getByName(text.substring(0, colon)), Integer.parseInt(text.substring(colon + 1)));
        }
        return new InetSocketAddress(InetAddress.getByName(text), port);
    }

    /** The host name the client connected to, "host[:port]", unresolved as in the handshake (":port" = an empty host). */
    private static InetSocketAddress virtualHost(String text) {
        int colon = text.lastIndexOf(':');
        return colon >= 0 ? InetSocketAddress.createUnresolved(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)))
                : InetSocketAddress.createUnresolved(text, 25577);
    }
}
