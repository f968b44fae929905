/*
 * Handles player joins. When the plugin is not in BungeeCord mode, a joining player with the
 * "chronantivpn.*" permission gets an update check. Every joining player is then handed to
 * KickMethods for the VPN check, together with the cord flag.
 */
package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import folia.chronantivpn.hu.FoliaPlatformUtils;

import mc.chronantivpn.hu.checker.UpdateChecker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class AntiVPN implements Listener {

    private final KickMethods kickMethods;
    private final CreateConf createConf;
    private final UpdateChecker updateChecker;
    /**
     * Read once in the constructor from createConf.isCord(false). Because the field is final, a
     * later configuration change does not reach this listener.
     */
    private final boolean CHECK_BUNGEECORD;

    public AntiVPN(Main main) {
        // Follows the same pattern as the other listeners: the plugin shuts down and an exception
        // is thrown if any collaborator is missing.
        if (main != null) {
            if ((kickMethods = main.getKickMethods()) != null)
                if ((createConf = main.getCreateConf()) != null)
                    if ((updateChecker = main.getUpdateChecker()) != null) {
                        CHECK_BUNGEECORD = createConf.isCord(false);
                        return;
                    }
        }
        ShutdownUtils.shutdown();
        throw new NullPointerException("AntiVPN class failed to load!");
    }

    @EventHandler
    public void onServerJoinEvent(PlayerJoinEvent event) {
        final Player user = event.getPlayer();
        if (!CHECK_BUNGEECORD && user.hasPermission("chronantivpn.*")) {
            updateChecker.getVersionChecker(user, FoliaPlatformUtils.getName(), 113659);
        }
        // Runs for every joining player, whether or not the update check above ran.
        kickMethods.handleCheckAntiVPN(user, user.getName(), CHECK_BUNGEECORD);
    }
}
