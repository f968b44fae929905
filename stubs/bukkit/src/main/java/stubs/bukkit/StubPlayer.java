// Stand-in for a Minecraft server: a connected player that records what it is sent, whether and why it was kicked,
// and which inventory it has open.
package stubs.bukkit;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StubPlayer implements Player {
    final StubServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    volatile boolean online;
    private volatile String kickReason;
    private volatile StubInventory view;
    /* On Folia a player is touched only on its own region thread: here, inside a task of its entity scheduler. */
    private static final ThreadLocal<StubPlayer> REGION = new ThreadLocal<>();

    StubPlayer(StubServer server, String name, UUID uuid, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    /** Every message sent to this player, as sent (colour codes kept). */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public boolean isKicked() {
        return kickReason != null;
    }

    /** The kick message, or null when not kicked. */
    public String kickReason() {
        return kickReason;
    }

    /** The open inventory (its view: title and top inventory), or null. */
    public InventoryView openInventory() {
        return view;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.narrate("[" + name + " <- ] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public boolean isOp() {
        return server.hasPermission(name, "op");
    }

    @Override
    public void kickPlayer(String message) {
        if (server.folia() ? REGION.get() != this : !server.isPrimaryThread()) throw new IllegalStateException(server.folia() ? "Cannot kick player off its region thread!" : "Asynchronous player kick!");
        kick(message);
    }

    /* The server's own kick (another login with this name), on the main thread. */
    void kick(String message) {
        if (!online) return;
        kickReason = message == null ? "" : message;
        server.narrate("[" + name + " kicked] " + kickReason);
        quit();
    }

    void refused(String message) {
        kickReason = message == null ? "" : message;
        server.narrate("[" + name + " kicked] " + kickReason);
    }

    void quit() {
        if (view != null) closeInventory();
        online = false;
        server.removePlayer(this);
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        server.getLogger().info(name + " left the game");
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> {
            if (!online) return null;
            return server.scheduler().runOnMain(plugin, t -> {
                REGION.set(this);
                try {
                    if (online) task.accept(t);
                    else if (retired != null) retired.run();
                } finally {
                    REGION.remove();
                }
            });
        };
    }

    @Override
    public InventoryView getOpenInventory() {
        // Null when nothing was opened, unlike Bukkit, where a player with no other inventory open
        // gets the view of their own inventory.
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so opening cannot be cancelled; Bukkit fires one first
        // and returns null when a listener cancels it.
        if (view != null) closeInventory();
        view = (StubInventory) inventory;
        view.viewers.add(this);
        server.narrate("[" + name + " opened] " + view.getTitle());
        showInventory();
        return view;
    }

    void showInventory() {
        if (view != null) view.slots().forEach(slot -> server.narrate("[" + name + " sees] " + slot));
    }

    @Override
    public void closeInventory() {
        StubInventory closing = view;
        if (closing == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing, this));
        closing.viewers.remove(this);
        if (view == closing) view = null;
    }

    @Override
    public String toString() {
        return "StubPlayer{" + name + "}";
    }
}
