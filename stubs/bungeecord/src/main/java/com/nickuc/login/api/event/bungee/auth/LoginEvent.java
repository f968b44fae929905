// Stand-in for the nLogin (BungeeCord) plugin API event (only what the ChronAntiVPN plugin calls).
package com.nickuc.login.api.event.bungee.auth;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

public class LoginEvent extends Event {
    private final ProxiedPlayer player;

    public LoginEvent(ProxiedPlayer player) {
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }
}
