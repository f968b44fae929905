/*
 * Does the same MOTD replacement as the Bukkit listener, but for the Paper ping event. It applies
 * only when LOCALHOST is false and the MOTD is enabled. The pinging address is looked up in SQL,
 * or in the userdata configuration when checkDisconnection() is true. A state other than SUCCESS
 * puts the address and reason into the template.
 */
package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.net.InetAddress;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PaperMOTD implements Listener {

    private final Main main;
    private final CreateUserdata createUserdata;
    private final SQLDatabase sqlDatabase;

    /**
     * Collaborators come from the static Main instance. A missing one triggers a plugin shutdown
     * and an exception.
     */
    public PaperMOTD() {
        if ((main = Main.getInstance()) != null) {
            if ((createUserdata = main.getCreateUserdata()) != null) {
                if ((sqlDatabase = main.getSQLDatabase()) != null)
                    return;
            }
        }
        ShutdownUtils.shutdown();
        throw new NullPointerException("PaperMOTD class failed to load!");
    }

    /**
     * Running at HIGHEST lets this MOTD win over the ones set by lower-priority listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMOTD(PaperServerListPingEvent event) {
        if (!CacheConf.LOCALHOST && CacheConf.MOTD_ENABLED) {
            final String address = getHostAddress(event.getAddress());
            // With no address, the lookup is skipped and generic unknown and null-address texts
            // are shown.
            if (address == null) {
                event.setMotd(getMOTD()
                        .replace("%address%", CacheConf.UNKNOWN)
                        .replace("%reason%", CacheConf.NULL_ADDRESS_DETECTED));
                return;
            }
            // Passing null for the username and UUID leaves the address as the only search input
            // in the userdata path.
            final Reason reason = sqlDatabase.checkDisconnection()
                    ? createUserdata.getReason(null, null, address)
                    : sqlDatabase.getReasonForAddress(address);
            // On SUCCESS, the event's MOTD is left as it was.
            if (reason.getState() != Tristate.SUCCESS) {
                event.setMotd(getMOTD()
                        .replace("%address%", address)
                        .replace("%reason%", reason.getReason()));
                return;
            }
        }
    }

    public static String getMOTD() {
        return CacheConf.MOTD_ONE_LINE + "\n" + CacheConf.MOTD_TWO_LINE;
    }

    /**
     * Returns null for a null InetAddress, which onMOTD handles with placeholder texts.
     */
    private static String getHostAddress(InetAddress inetAddress) {
        if (inetAddress == null) return null;
        return inetAddress.getHostAddress();
    }
}
