/*
 * Refuses logins by the hostname a player connected through, when HOSTNAME_MODE is WHITELIST or
 * BLACKLIST. The hostname is normalised and then compared with each entry of CacheConf.HOSTNAME
 * using the HOSTNAME_CHECK strategy. A refusal kicks the player with a formatted reason,
 * broadcasts a notification and logs it to the console.
 */
package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class HostnameKickMethods implements Listener {

    private final RandomUtils randomUtils;

    public HostnameKickMethods(Main main) {
        if (main == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("HostnameKickMethods class failed to load!");
        }
    }

    @EventHandler
    public void onHostnameCheck(PlayerLoginEvent event) {
        String mode = CacheConf.HOSTNAME_MODE;
        // Any other mode value, including a misspelled one, turns the whole check off.
        if (!mode.equals("WHITELIST") && !mode.equals("BLACKLIST")) return;

        String hostname = event.getHostname() == null ? "" : event.getHostname();
        // Strips the port after the last colon, then a trailing dot, then lower-cases the result:
        // "Mc.Server.Test.:25565" becomes "mc.server.test".
        int portIndex = hostname.lastIndexOf(':');
        if (portIndex >= 0) hostname = hostname.substring(0, portIndex);
        if (hostname.endsWith(".")) hostname = hostname.substring(0, hostname.length() - 1);
        hostname = hostname.toLowerCase();

        // An empty or absent hostname is refused in both modes, and the notification shows the
        // UNKNOWN placeholder as the hostname.
        if (hostname.isEmpty()) {
            refuse(event, mode, CacheConf.UNKNOWN, CacheConf.HOSTNAME_CANNOT_BE_NULL);
            return;
        }

        String host = hostname;
        // Configured entries are lower-cased too, so matching ignores case. host is an effectively
        // final copy, which the lambda requires.
        boolean matches = CacheConf.HOSTNAME.stream().anyMatch(check -> checkHostname(host, check.toLowerCase()));
        // Whitelist with no match refuses, and blacklist with a match refuses. The other two
        // combinations let the player in.
        if (mode.equals("WHITELIST") != matches) {
            refuse(event, mode, hostname, CacheConf.HOSTNAME_IS_BLOCKED.replace("%hostname%", hostname));
        }
    }

    /**
     * Any HOSTNAME_CHECK value other than the three named ones falls back to prefix matching.
     */
    private boolean checkHostname(String hostname, String check) {
        return switch (CacheConf.HOSTNAME_CHECK) {
            case "ENDS_WITH" -> hostname.endsWith(check);
            case "EQUALS" -> hostname.equals(check);
            case "CONTAINS" -> hostname.contains(check);
            default -> hostname.startsWith(check);
        };
    }

    /**
     * Both modes use the same notification text, with %mode% telling them apart. The message goes
     * to online players through broadcast and to the console.
     */
    private void refuse(PlayerLoginEvent event, String mode, String hostname, String reason) {
        Player user = event.getPlayer();
        event.disallow(PlayerLoginEvent.Result.KICK_OTHER, randomUtils.getKickReason(user, reason));
        String notification = CacheConf.HOSTNAME_BLACKLIST_NOTIFICATION.replace("%user%", user.getName())
                .replace("%mode%", mode).replace("%hostname%", hostname);
        randomUtils.broadcast(user, notification, false);
        ConsoleUtils.sendInfo(notification);
    }
}
