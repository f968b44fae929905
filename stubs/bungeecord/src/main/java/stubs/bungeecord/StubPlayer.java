// Stand-in for a player's connection to the BungeeCord proxy: one object answering as its PendingConnection and, once
// logged in, as its ProxiedPlayer; records what the player is sent and why it was disconnected.
package stubs.bungeecord;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class StubPlayer implements InvocationHandler {
    private final BungeeCord proxy;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final InetSocketAddress virtualHost;
    private final Set<String> permissions;
    private final List<String> messages = new ArrayList<>();
    private final ProxiedPlayer player;
    private final PendingConnection connection;
    private boolean connected = true;
    private String kickReason;

    public StubPlayer(BungeeCord proxy, String name, UUID uuid, InetSocketAddress address, InetSocketAddress virtualHost, Set<String> permissions) {
        this.proxy = proxy;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.virtualHost = virtualHost;
        this.permissions = permissions;
        ClassLoader loader = getClass().getClassLoader();
        player = (ProxiedPlayer) Proxy.newProxyInstance(loader, new Class<?>[] {ProxiedPlayer.class}, this);
        connection = (PendingConnection) Proxy.newProxyInstance(loader, new Class<?>[] {PendingConnection.class}, this);
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "getName":
            case "getDisplayName":
            case "toString":
                return name;
            case "getUniqueId":
                return uuid;
            case "getUUID":
                return uuid.toString().replace("-", "");
            case "getAddress":
            case "getSocketAddress":
                return address;
            case "getVirtualHost":
                return virtualHost;
            case "isOnlineMode":
                return proxy.getConfig().isOnlineMode();
            case "getVersion":
                return proxy.getProtocolVersion();
            case "isConnected":
                return isConnected();
            case "getPendingConnection":
                return connection;
            case "hasPermission":
                return permissions.contains("*") || permissions.contains(args[0]);
            case "getPermissions":
                return permissions;
            case "sendMessage":
            case "sendMessages":
                // Unlike a real connection, nothing reaches a client. The last argument (a String,
                // a String[] or components) is kept in messages and echoed to the console.
                receive(args[args.length - 1]);
                return null;
            case "disconnect":
                kick(text(args[0]));
                return null;
            case "hashCode":
                return System.identityHashCode(self);
            case "equals":
                return self == args[0];
            default:
                // Any other method, such as getServer or connect, throws here, where a real
                // ProxiedPlayer would answer it.
                throw new UnsupportedOperationException(method.getName() + " is not in the proxy stand-in");
        }
    }

    private void receive(Object message) {
        if (message instanceof String[]) {
            for (String line : (String[]) message) {
                receive(line);
            }
            return;
        }
        String text = text(message);
        synchronized (messages) {
            messages.add(text);
        }
        proxy.print("[" + name + " <- ] " + text);
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent[]) {
            message = BaseComponent.toPlainText((BaseComponent[]) message);
        } else if (message instanceof BaseComponent) {
            message = ((BaseComponent) message).toPlainText();
        }
        return ChatColor.stripColor(String.valueOf(message));
    }

    /** Closes the connection with a reason, as a kick or a refused login; printed as "[name kicked] reason". */
    public void kick(String reason) {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
            kickReason = reason;
        }
        proxy.print("[" + name + " kicked] " + reason);
        proxy.leave(this);
    }

    /** The player closes the connection. */
    public void quit() {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        proxy.leave(this);
    }

    public String name() {
        return name;
    }

    public UUID uuid() {
        return uuid;
    }

    public ProxiedPlayer player() {
        return player;
    }

    public PendingConnection connection() {
        return connection;
    }

    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public synchronized String kickReason() {
        return kickReason;
    }

    public synchronized boolean isKicked() {
        return kickReason != null;
    }

    public synchronized boolean isConnected() {
        return connected;
    }
}
