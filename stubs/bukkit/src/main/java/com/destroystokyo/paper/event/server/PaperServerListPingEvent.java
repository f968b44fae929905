// Stand-in for the Bukkit/Paper server API the ChronAntiVPN plugin compiles against (only the members it calls).
package com.destroystokyo.paper.event.server;

import java.net.InetAddress;
import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent {
    public PaperServerListPingEvent(InetAddress address, String motd) {
        super(address, motd);
    }
}
