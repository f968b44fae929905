/*
 * Shared helper for messaging, permission checks, player lookup, error reporting and kicking on a
 * Bukkit server. The constructor takes the server and task scheduler from Main, and it shuts the
 * plugin down if either is missing. Methods with a checkSynchronously flag pass their work to
 * TaskUtils.runTaskSynchronously instead of running it inline. Listing online players switches to
 * a reflective call when the 1.6/1.7 version check matches. Kicks go through FoliaKick when Folia
 * is detected and through kickPlayer otherwise, with the message wrapped in the CUSTOM_KICK
 * template unless NameValidation flags the player as Bedrock.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import folia.chronantivpn.hu.FoliaKick;

import geyser.chronantivpn.hu.NameValidation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class RandomUtils {
    private final Server server;
    /**
     * Looked up once in the constructor and left null if the server class has no public
     * getOnlinePlayers. The reflective branch of getOnlineUsers then catches the resulting
     * exception and returns an empty list.
     */
    private Method getOnlineUsersMethod;
    private final TaskUtils taskUtils;
    /**
     * True when Main.isValidVersion accepts the server version against "1.6" and "1.7". It selects
     * the reflective branch of getOnlineUsers.
     */
    private final boolean checkVersion;
    private final boolean checkFolia;

    public RandomUtils(Main main) {
        // The assignments inside the condition set both final fields. If main, its SERVER or its
        // task utils is null, the plugin is shut down before the exception is thrown.
        if (main == null || (this.server = main.SERVER) == null || (this.taskUtils = main.getTaskUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("RandomUtils class failed to load!");
        }

        try {
            getOnlineUsersMethod = server.getClass().getMethod("getOnlinePlayers");
        } catch (NoSuchMethodException ex) {
            getOnlineUsersMethod = null;
            ex.printStackTrace();
        }
        this.checkVersion  = main.isValidVersion(main.getServerVersion(), "1.6", "1.7");
        this.checkFolia = Main.checkFolia();
    }

    /**
     * When scheduling, returns runTaskSynchronously's result. Otherwise runs the consumer on the
     * calling thread and reports true.
     */
    public <Value> boolean callback(Consumer<Value> consumer, Value value, boolean checkSynchronously) {
        if (checkSynchronously) {
            return taskUtils.runTaskSynchronously(() -> consumer.accept(value));
        }

        consumer.accept(value);
        return true;
    }

    private void sendUser(CommandSender sender, String s) {
        sender.sendMessage(s);
    }

    public void sendUser(CommandSender sender, String s, boolean checkSynchronously) {
        if (checkSynchronously) {
            taskUtils.runTaskSynchronously(() -> sendUser(sender, s));
        } else sendUser(sender, s);
    }

    public void broadcast(CommandSender user, String reason, boolean checkSynchronously) {
        getOnlineUsers().forEach(online -> sendBroadcast(user, online, reason, checkSynchronously));
    }

    private void sendBroadcast(CommandSender user, Player online, String reason, boolean checkSynchronously) {
        // Skips the originating sender. A null user means nobody receives the message.
        if (user != null && !user.equals(online) && hasPermission(online, "chronantivpn.notification")) {
            sendUser(online, reason, checkSynchronously);
        }
    }

    /**
     * The argument must be a CommandSender or the cast throws ClassCastException. The wildcard
     * chronantivpn.* grants every node checked here.
     */
    public boolean hasPermission(Object sender, String perm) {
        CommandSender user = (CommandSender) sender;
        if (!user.hasPermission(perm) && !user.hasPermission("chronantivpn.*")) {
            return false;
        }

        return true;
    }

    /**
     * Joins split[index] onward with single spaces; for example, index 1 with {"kick","bad","ip"}
     * gives "bad ip". If index is at or past the end, or the first reason word is null or empty,
     * returns CacheConf.NO_REASON.
     */
    public String getReason(int index, String... split) {
        int reasonSize;
        String reason;
        if ((reasonSize = split.length) > index && (reason = split[index]) != null && !reason.isEmpty()) {
            StringBuilder reasons = new StringBuilder();
            for (int i = index; i < reasonSize; i++) {
                reasons.append(split[i]).append(" ");
            }

            return reasons.toString().trim();
        }

        return CacheConf.NO_REASON;
    }

    public String getName(CommandSender sender) {
        return sender instanceof ConsoleCommandSender ? CacheConf.CONSOLE : sender.getName();
    }

    /**
     * Player is tested before CommandSender, so a player passes straight through. Other senders,
     * such as the console, reach convertUser and throw ClassCastException.
     */
    public Player getUser(Object userdata) throws NullPointerException, ClassCastException {
        Objects.requireNonNull(userdata, "Userdata cannot be null!");
        if (userdata instanceof String) {
            return convertUser((String) userdata);
        } else if (userdata instanceof UUID) {
            return convertUser((UUID) userdata);
        } else if (userdata instanceof Player) {
            return (Player) userdata;
        } else if (userdata instanceof CommandSender) {
            return convertUser((CommandSender) userdata);
        }
        throw new ClassCastException("Invalid information available to convert the User! Provided: " 
        + userdata.getClass().getName());
    }

    public Player convertUser(String nick) throws NullPointerException {
        Objects.requireNonNull(nick, "Username cannot be null!");
        // Exact-name lookup that returns null when no online player has that name.
        return server.getPlayerExact(nick);
    }

    public Player convertUser(UUID uuid) throws  NullPointerException {
        Objects.requireNonNull(uuid, "UUID cannot be null!");
        return server.getPlayer(uuid);
    }

    public Player convertUser(CommandSender sender) throws NullPointerException, ClassCastException  {
        Objects.requireNonNull(sender, "CommandSender cannot be null!");
        if (sender instanceof Player) {
            return (Player) sender;
        }

        throw new ClassCastException("Invalid information available to convert the User! Provided: " 
        + sender.getClass().getName());
    }

    public String getBoolean(Boolean check) {
        // Maps true, false and null to three colour-coded symbols using § formatting codes, with
        // null giving the neutral marker.
        return check != null ? (check ? "§2✔" : "§4✘") : "§6●"; 
    }

    public void sendConsoleError(String reason, Exception exception, boolean checkShutdown) {
        if (CacheConf.SEND_CONSOLE_ERROR) sendError(reason, exception, checkShutdown);
    }

    /**
     * With checkShutdown set, stops the whole server after logging.
     */
    public void sendError(String reason, Exception exception, boolean checkShutdown) {
        ConsoleUtils.sendError(reason);
        if (exception != null) exception.printStackTrace();
        if (checkShutdown) server.shutdown();
    }

    /**
     * Null or console recipients get the message through ConsoleUtils as info. Any other object
     * must be a CommandSender.
     */
    public void sendError(Object user, String message) {
        if (user == null || user instanceof ConsoleCommandSender) {
            ConsoleUtils.sendInfo(message);
            return;
        }

        sendUser((CommandSender) user, message);
    }

    public Collection<? extends Player> getOnlineUsers() {
        if (!checkVersion) {
            return server.getOnlinePlayers();
        }

        // Older servers may return either an array or an iterable here, so go through reflection
        List<Player> users = new ArrayList<>();
        try {
            Object result = getOnlineUsersMethod.invoke(server);
            if (result instanceof Iterable) {
                for (Object user : (Iterable<?>) result) {
                    if (user instanceof Player) {
                        users.add((Player) user);
                    }
                }
                return users;
            }

            // Array results are copied element by element. Any other result type, or an exception,
            // yields an empty list rather than null.
            if (result instanceof Player[]) {
                for (Player user : (Player[]) result) {
                    users.add(user);
                }
                return users;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return users;
    }

    /**
     * Returns runTaskSynchronously's result, which is separate from disconnect's own outcome. The
     * consumer overload below receives that outcome.
     */
    public boolean disconnectSynchronously(Player player, String reason) {
        return taskUtils.runTaskSynchronously(() -> disconnect(player, reason));
    }

    public boolean disconnectSynchronously(Player player, String reason, Consumer<Boolean> consumer) {
        return taskUtils.runTaskSynchronously(() -> consumer.accept(disconnect(player, reason)));
    }

    /**
     * The reason is checked before the player, so a blank reason throws even for an offline
     * player. False means the player was null or already offline.
     */
    public boolean disconnect(Player user, String reason) throws NullPointerException {
        if (reason == null || reason.trim().isEmpty()) throw new NullPointerException("Kick reason cannot be null or empty!");
        if (user == null || !user.isOnline()) return false;
        disconnect0(user, getKickReason(user, reason));
        return true;
    }

    private void disconnect0(Player player, String reason) {
        if (checkFolia) {
            FoliaKick.foliaKick(player, reason);
        } else {
            player.kickPlayer(reason);
        }
    }

    /**
     * Bedrock players get the bare reason, and others get CUSTOM_KICK with %reason% substituted.
     * For example, template "Blocked: %reason%" and reason "VPN" give "Blocked: VPN". A template
     * without the placeholder is ignored, so the reason is never dropped.
     */
    public String getKickReason(Player user, final String reason) {
        if (NameValidation.checkBedrock(user)) return reason;
        if (!CacheConf.CUSTOM_KICK.contains("%reason%")) return reason;
        return CacheConf.CUSTOM_KICK.replace("%reason%", reason);
    }
}
