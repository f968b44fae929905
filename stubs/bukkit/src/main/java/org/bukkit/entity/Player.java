// Stand-in for the Bukkit/Paper server API the ChronAntiVPN plugin compiles against (only the members it calls).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.net.InetSocketAddress;
import java.util.UUID;

public interface Player extends HumanEntity {
    UUID getUniqueId();

    InetSocketAddress getAddress();

    boolean isOnline();

    void kickPlayer(String message);

    EntityScheduler getScheduler();
}
