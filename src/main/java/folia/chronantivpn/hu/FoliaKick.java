package folia.chronantivpn.hu;

import bukkit.chronantivpn.hu.Main;

import org.bukkit.entity.Player;

public class FoliaKick {

    /**
     * Kicks the player on its own region thread.
     */
    public static void foliaKick(Player player, String reason) {
        player.getScheduler().run(Main.getInstance(), task -> player.kickPlayer(reason), null);
    }
}
