/*
 * Hooks into proxy logins. After a player logs in, holders of the chronantivpn.* permission first
 * get an update check, then every player is handed to KickMethods for the VPN check. The
 * constructor takes the plugin description and both helpers from Main and stops the plugin if any
 * of them is missing.
 */
package cord.chronantivpn.hu.listener;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.checker.UpdateChecker;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.event.EventHandler;

public class AntiVPN implements Listener {
		
	private final PluginDescription description;
	private final KickMethods KickMethods;
	private final UpdateChecker UpdateChecker;
	
	/**
	 * Each assignment runs inside the condition, so the first null ends the chain, shuts the
	 * plugin down and throws.
	 */
	public AntiVPN(final Main main) {
		if (main == null
	    ||(this.description = main.DESCRIPTION) == null
	    ||(this.KickMethods = main.getKickMethods()) == null
	    ||(this.UpdateChecker = main.getUpdateChecker()) == null) {
		    ShutdownUtils.shutdown();
			
			throw new NullPointerException("AntiVPN class failed to load!");
		}
	}
	
    @EventHandler
    public void onServerJoinEvent(final PostLoginEvent event) {
    	ProxiedPlayer user = event.getPlayer();
    	
    	if (user.hasPermission("chronantivpn.*")) {
        	UpdateChecker.getVersionChecker(user, this.description.getName(), 113659);
    	}
    	
    	KickMethods.handleCheckAntiVPN(user);
    }
}
