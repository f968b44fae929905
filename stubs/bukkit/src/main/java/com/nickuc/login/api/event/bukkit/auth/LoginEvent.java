// Stand-in for the nLogin (Bukkit) plugin API event (only what the ChronAntiVPN plugin calls).
package com.nickuc.login.api.event.bukkit.auth;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class LoginEvent extends Event {
    private final Player player;

    public LoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
