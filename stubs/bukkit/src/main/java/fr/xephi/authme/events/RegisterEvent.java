// Stand-in for the AuthMe plugin API event (only what the ChronAntiVPN plugin calls).
package fr.xephi.authme.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class RegisterEvent extends Event {
    private final Player player;

    public RegisterEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
