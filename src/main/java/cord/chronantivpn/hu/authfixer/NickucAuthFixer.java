/*
 * Runs the anti-VPN check when the login plugin reports that a player logged in or registered. A
 * shared concurrent set records players already checked, so the check runs once per player until a
 * ServerDisconnectEvent removes them. Holders of the wildcard permission also get an update check
 * on each of these events.
 */
package cord.chronantivpn.hu.authfixer;

import com.nickuc.login.api.event.bungee.auth.LoginEvent;
import com.nickuc.login.api.event.bungee.auth.RegisterEvent;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.checker.UpdateChecker;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.event.EventHandler;

/**
 * NickucAuthFixer class, which will be called if the NickUC-Login plugin's auth event is triggered.
 */
public class NickucAuthFixer implements Listener {

    private final PluginDescription description;
    private final KickMethods kickMethods;
    private final UpdateChecker updateChecker;
    /**
     * Players whose anti-VPN check has already run; filled by createCheckVPN and emptied per
     * player by removeCheckVPN.
     */
    private final Set<ProxiedPlayer> authentications;

    public NickucAuthFixer(final Main main) {
        // Fields are assigned inside the condition, so any null dependency stops construction: the
        // plugin is shut down first and then the exception is thrown.
        if (main == null || (this.description = main.DESCRIPTION) == null || (this.kickMethods = main.getKickMethods()) == null || (this.updateChecker = main.getUpdateChecker()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("NickucAuthFixer class failed to load!");
        }
        // Backed by ConcurrentHashMap, so the handlers can add and remove entries concurrently.
        authentications = ConcurrentHashMap.newKeySet();
    }

    @EventHandler
    public void onLogin(final LoginEvent event) {
        createCheckVPN(event.getPlayer());
    }

    @EventHandler
    public void onRegister(final RegisterEvent event) {
        createCheckVPN(event.getPlayer());
    }

    /**
     * Handle VPN checks with caching to avoid duplicate checks.
     */
    private void createCheckVPN(final ProxiedPlayer user) {
        // The update check runs on every login or register for these users, whether or not the set
        // already holds them.
        if (user.hasPermission("chronantivpn.*"))
            updateChecker.getVersionChecker(user, description.getName(), 113659);

        // Login and register both route here, so a player seen by either event is checked only
        // once until removed on disconnect.
        if (!authentications.contains(user)) {
            kickMethods.handleCheckAntiVPN(user);
            authentications.add(user);
        }
    }

    @EventHandler
    public void onQuit(final ServerDisconnectEvent event) {
        removeCheckVPN(event.getPlayer());
    }

    /**
     * Remove user from authentication set upon disconnect.
     */
    private void removeCheckVPN(final ProxiedPlayer user) {
        // Once removed, the next login or register event checks this player again.
        authentications.remove(user);
    }
}
