/*
 * Builds the bStats JSON for a Bukkit or Folia server from the player count, online mode, and
 * server version and name. It then hands the object to MetricsCord for the fields both platforms
 * share, with the plugin version read from the Bukkit description.
 */
package mc.chronantivpn.hu.bstats;

import bukkit.chronantivpn.hu.Main;

import com.google.gson.JsonObject;

import folia.chronantivpn.hu.FoliaPlatformUtils;

import org.bukkit.Bukkit;

class MetricsBukkit {

    // The project's bStats service id is not in the sources
    private static final int SERVICE_ID = 0;

    static String getJson(String serverUuid) {
        JsonObject data = new JsonObject();
        data.addProperty("playerAmount", Main.getInstance().getRandomUtils().getOnlineUsers().size());
        data.addProperty("onlineMode", Bukkit.getOnlineMode() ? 1 : 0);
        data.addProperty("bukkitVersion", Bukkit.getVersion());
        data.addProperty("bukkitName", Bukkit.getName());
        return MetricsCord.getJson(data, FoliaPlatformUtils.getVersion(), SERVICE_ID, serverUuid);
    }
}
