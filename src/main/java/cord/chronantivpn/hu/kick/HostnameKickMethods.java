/*
 * At pre-login, checks the hostname a player used to reach the proxy against the configured
 * hostname list, in WHITELIST or BLACKLIST mode; any other mode turns the check off. A refused
 * connection is cancelled with the kick text, and the refusal is broadcast to permitted players
 * and logged to the console.
 */
package cord.chronantivpn.hu.kick;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetSocketAddress;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class HostnameKickMethods implements Listener {

    private final ProxyServer server;
    private final RandomUtils randomUtils;

    public HostnameKickMethods() {
        Main main;
        if ((main = Main.getInstance()) == null || (this.server = main.SERVER) == null || (this.randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("HostnameKickMethods class failed to load!");
        }
    }

    @EventHandler
    public void onPreLogin(final PreLoginEvent event) {
        final String mode = CacheConf.HOSTNAME_MODE;
        final boolean whitelist = mode.equals("WHITELIST");
        if (!whitelist && !mode.equals("BLACKLIST")) {
            return;
        }

        final InetSocketAddress virtualHost = event.getConnection().getVirtualHost();
        // The host is lower-cased to match the lower-cased list entries; a missing virtual host
        // becomes empty and is refused below in either mode.
        String host = virtualHost == null ? "" : virtualHost.getHostString().toLowerCase();
        // A trailing dot, as in a fully qualified name, is cut so the host matches entries written
        // without it.
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }

        final String reason;
        if (host.isEmpty()) {
            reason = CacheConf.HOSTNAME_CANNOT_BE_NULL;
        } else if (whitelist != checkHostname(host)) {
            reason = CacheConf.HOSTNAME_IS_BLOCKED.replace("%hostname%", host);
        } else {
            return;
        }

        // getKickReason gets a null user, so the Custom-kick text wraps the reason whenever it
        // contains %reason%.
        event.setReason(TextComponent.fromLegacy(randomUtils.getKickReason(null, reason)));
        event.setCancelled(true);

        final String notification = CacheConf.HOSTNAME_BLACKLIST_NOTIFICATION
                .replace("%user%", event.getConnection().getName())
                .replace("%mode%", mode)
                .replace("%hostname%", host.isEmpty() ? CacheConf.UNKNOWN : host);
        randomUtils.broadcast(server.getConsole(), notification);
        ConsoleUtils.sendInfo(notification);
    }

    /**
     * True when any list entry matches under the HOSTNAME_CHECK rule; unknown rule values fall
     * back to prefix matching, and an empty list matches nothing.
     */
    private boolean checkHostname(final String host) {
        for (final String hostname : CacheConf.HOSTNAME) {
            final String check = hostname.toLowerCase();
            final boolean matches = switch (CacheConf.HOSTNAME_CHECK) {
                case "ENDS_WITH" -> host.endsWith(check);
                case "EQUALS" -> host.equals(check);
                case "CONTAINS" -> host.contains(check);
                default -> host.startsWith(check);
            };
            if (matches) {
                return true;
            }
        }
        return false;
    }
}
