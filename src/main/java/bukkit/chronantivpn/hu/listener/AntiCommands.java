/*
 * Cancels any player command whose first word ends in "plugman" and which also contains the word
 * "chronantivpn", "all" or "*" (case-insensitive), then tells the player, broadcasts a notice,
 * blacklists the player and kicks them. The blacklisting runs as a chain of callbacks: the UUID
 * fetch passes its result to the address lookup, which passes its result to the blacklist write.
 * Each step runs only once the step before it has a value.
 */
package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.Arrays;
import java.util.List;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class AntiCommands implements Listener {

    private final CreateUserdata createUserdata;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;
    private final SQLDatabase sqlDatabase;

    /**
     * The nested assignments stop at the first null collaborator, and only a complete set reaches
     * the early return. Otherwise the plugin is shut down and an exception is thrown, so this
     * listener is never built with an unset field.
     */
    public AntiCommands(Main main) {
        if (main != null) {
            if ((createUserdata = main.getCreateUserdata()) != null)
                if ((ipChecker = main.getIPChecker()) != null)
                    if ((randomUtils = main.getRandomUtils()) != null)
                        if ((sqlDatabase = main.getSQLDatabase()) != null)
                            return;
        }
        ShutdownUtils.shutdown();
        throw new NullPointerException("AntiVPN class failed to load!");
    }

    @EventHandler
    public void onAntiCommands(PlayerCommandPreprocessEvent event) {
        final Player user = event.getPlayer();
        final String command = event.getMessage();
        String username = user.getName();
        // All three branches do the same thing. The else chain stops at the first match, so a
        // command naming several targets, such as "/plugman disable chronantivpn all", is handled
        // only once.
        if (checkDisabled(command, "ChronAntiVPN")) {
            checkCommand(event, user, command, username);
        } else if (checkDisabled(command, "all")) {
            checkCommand(event, user, command, username);
        } else if (checkDisabled(command, "*")) {
            checkCommand(event, user, command, username);
        }
    }

    private void checkCommand(PlayerCommandPreprocessEvent event, Player user, String command, String username) {
        // Both messages go out at once. The blacklist write and the kick follow later, through the
        // callbacks started by handleUuidTask.
        randomUtils.sendUser(user, CacheConf.COMMAND_DISABLED_TEXT, false);
        randomUtils.broadcast(user, CacheConf.ANTI_COMMANDS_NOTIFICATION.replace("%user%", username).replace("%command%", command.toLowerCase()), false);
        handleUuidTask(user, username);
        event.setCancelled(true);
    }

    private void handleUuidTask(Player user, String username) {
        // If the UUID fetch cannot be started, the player is disconnected but not blacklisted.
        if (!BukkitUuidFetcher.getOnlineUuid(user, uuid -> handleAddressTask(user, username, uuid), true)) {
            randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
        }
    }

    private void handleAddressTask(Player user, String username, String uuid) {
        // A false return means no usable address. The player is kicked with the null-address text,
        // and no blacklist entry is written.
        if (!ipChecker.getHostAddress(
                user.getAddress(),
                address -> handleBlacklist(user, username, uuid, address, CacheConf.COMMAND_DISABLED_KICK), true)) {
            randomUtils.disconnect(user, CacheConf.NULL_ADDRESS_DETECTED);
        }
    }

    private void handleBlacklist(Player user, String username,
                                 String uuid, String address, String reason) {
        // When checkDisconnection() returns false, the entry goes to the SQL database. Otherwise
        // it goes to the userdata configuration.
        if (!sqlDatabase.checkDisconnection()) {
            sqlDatabase.setBlacklist(username, uuid, address, reason, !CacheConf.LOCALHOST);
        } else {
            createUserdata.userdataCreate(
                    createUserdata.getUserdata(), username, uuid, address, reason, !CacheConf.LOCALHOST
            );
        }
        // The kick uses the same reason string that was just stored.
        randomUtils.disconnect(user, reason);
    }

    private boolean checkDisabled(String command, String disabled) {
        // Splitting on one or more spaces turns "/PlugMan  unload ChronAntiVPN" into ["/plugman",
        // "unload", "chronantivpn"]. The endsWith test also accepts prefixed forms such as
        // "/x:plugman".
        final List<String> words = Arrays.asList(command.toLowerCase().split(" +"));
        if (words.get(0).endsWith("plugman")) {
            if (words.contains(disabled.toLowerCase())) return true;
        }
        return false;
    }
}
