/*
 * Rewrites the server-list description on proxy pings when the plugin is not in localhost mode and
 * the MOTD option is on. A Reason is looked up for the pinging address. A SUCCESS state leaves the
 * response untouched. Any other state puts in the two configured MOTD lines with %address% and
 * %reason% filled in.
 */
package cord.chronantivpn.hu.listener;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;

import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class MOTD implements Listener {
	
	private final Main main;
    private final CreateUserdata CreateUserdata;
    private final SQLDatabase SQLDatabase;
    
    public MOTD() {
		if ((this.main = Main.getInstance()) == null
	    ||(this.CreateUserdata = main.getCreateUserdata()) == null
	    ||(this.SQLDatabase = main.getSQLDatabase()) == null) {
		    ShutdownUtils.shutdown();
			
			throw new NullPointerException("MOTD class failed to load!");
		}
    }
    
    /**
     * HIGHEST priority makes this handler run after lower-priority listeners, so its description
     * replaces theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMOTD(final ProxyPingEvent event) {
	    if (!CacheConf.LOCALHOST && CacheConf.MOTD_ENABLED) {
	    	String address = getHostAddress(event.getConnection().getAddress().getAddress());
	    	// A ping with no readable address still gets the MOTD, using the unknown placeholder
	    	// and the null-address reason.
	    	if (address == null) {
			    event
			    .getResponse()
			    .setDescription(
			    	getMOTD()
			    	.replace("%address%", CacheConf.UNKNOWN)
			    	.replace("%reason%", CacheConf.NULL_ADDRESS_DETECTED)
			    );
			    
				return;
	    	}
	    	
	    	// When checkDisconnection() returns true, the reason comes from CreateUserdata instead
	    	// of a database query on the address.
	    	Reason reason = SQLDatabase.checkDisconnection() ? 
	    		CreateUserdata.getReason(null, null, address) : SQLDatabase.getReasonForAddress(address);
	    	
			if (reason.getState() == Tristate.SUCCESS) {
				return;
			} else {
			    event
			    .getResponse()
			    .setDescription(
			    	getMOTD()
			    	.replace("%address%", address)
			    	.replace("%reason%", reason.getReason())
			    );
			}
    	}
    }
    
    /**
     * Joins the two configured lines with a newline; callers replace the placeholders afterwards.
     */
    public static String getMOTD() {
    	return CacheConf.MOTD_ONE_LINE + "\n" + CacheConf.MOTD_TWO_LINE;
    }
    
    private static String getHostAddress(final InetAddress inetAddress) {
    	if (inetAddress == null) {
    		return null;
    	}
    	
    	return inetAddress.getHostAddress();
    }
}
