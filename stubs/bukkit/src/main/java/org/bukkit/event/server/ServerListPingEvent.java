// Stand-in for the Bukkit/Paper server API the ChronAntiVPN plugin compiles against (only the members it calls).
package org.bukkit.event.server;

import java.net.InetAddress;
import org.bukkit.event.Event;

public class ServerListPingEvent extends Event {
    private final InetAddress address;
    private String motd;

    public ServerListPingEvent(InetAddress address, String motd) {
        this.address = address;
        this.motd = motd;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }
}
