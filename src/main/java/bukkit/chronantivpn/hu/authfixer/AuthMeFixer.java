/*
 * Runs the anti-VPN check when AuthMe reports a login or a registration, and does so at most once
 * per player between joins. Both auth events go through one shared method. That method may first
 * run a version check for players holding the wildcard permission, then hands the player to the
 * kick logic. The quit event clears the record, so the next session is checked again.
 */
package bukkit.chronantivpn.hu.authfixer;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import folia.chronantivpn.hu.FoliaPlatformUtils;

import fr.xephi.authme.events.LoginEvent;
import fr.xephi.authme.events.RegisterEvent;

import java.util.HashSet;
import java.util.Set;

import mc.chronantivpn.hu.checker.UpdateChecker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

@SuppressWarnings("unused")
public class AuthMeFixer implements Listener {
    private final KickMethods KickMethods;

    private final UpdateChecker UpdateChecker;

    private final CreateConf CreateConf;

    /**
     * Holds the players already checked this session. An entry stays until quit, so a register
     * followed by a login triggers only one check.
     */
    private final Set<Player> authentications;

    private final boolean CHECK_BUNGEECORD;

    public AuthMeFixer(Main main) {
        // Each dependency is assigned inside the condition, so the first null stops evaluation;
        // the plugin is shut down before the exception leaves the constructor.
        if (main == null || (KickMethods = main.getKickMethods()) == null
                || (UpdateChecker = main.getUpdateChecker()) == null || (CreateConf = main.getCreateConf()) == null) {
            ShutdownUtils.shutdown();

            throw new NullPointerException("AuthMeFixer class failed to load!");
        }

        authentications = new HashSet<>();
        // Read once here, so this listener never sees later changes to the setting.
        CHECK_BUNGEECORD = CreateConf.isCord(false);
    }

    @EventHandler
    public void onLogin(LoginEvent event) {
        createCheckVPN(event.getPlayer());
    }

    @EventHandler
    public void onRegister(RegisterEvent event) {
        createCheckVPN(event.getPlayer());
    }

    private void createCheckVPN(Player user) {
        // When the flag is set, the version check is skipped, but the flag is still passed on to
        // the kick logic below.
        if (!CHECK_BUNGEECORD) {
            if (user.hasPermission("chronantivpn.*")) UpdateChecker.getVersionChecker(user, FoliaPlatformUtils.getName(), 113659);
        }

        if (!authentications.contains(user)) {
            KickMethods.handleCheckAntiVPN(user, user.getName(), CHECK_BUNGEECORD);
            authentications.add(user);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        removeCheckVPN(event.getPlayer());
    }

    /**
     * Removing an absent player does nothing, so a quit without a prior check is harmless.
     */
    private void removeCheckVPN(Player user) {
        authentications.remove(user);
    }
}
