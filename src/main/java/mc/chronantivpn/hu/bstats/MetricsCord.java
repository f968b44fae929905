/*
 * Builds the bStats JSON for a BungeeCord proxy and holds the shared step that both platforms'
 * payloads pass through. The proxy-specific fields are added first. The shared overload then adds
 * Java, operating-system and core-count values, a service object with the plugin version, the id
 * and an empty chart list, the server UUID and a fixed metrics version, and serialises the object
 * to a string.
 */
package mc.chronantivpn.hu.bstats;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;

import net.md_5.bungee.api.ProxyServer;

class MetricsCord {

    // The project's bStats service id is not in the sources
    private static final int SERVICE_ID = 0;

    static String getJson(String serverUuid) {
        ProxyServer proxy = ProxyServer.getInstance();
        JsonObject data = new JsonObject();
        data.addProperty("playerAmount", proxy.getOnlineCount());
        data.addProperty("managedServers", proxy.getServers().size());
        // Online mode is sent as 1 or 0, matching the Bukkit payload.
        data.addProperty("onlineMode", proxy.getConfig().isOnlineMode() ? 1 : 0);
        data.addProperty("bungeecordVersion", proxy.getVersion());
        data.addProperty("bungeecordName", proxy.getName());
        return getJson(data, Main.getInstance().DESCRIPTION.getVersion(), SERVICE_ID, serverUuid);
    }

    /**
     * Adds the Java, system and service values both platforms send.
     */
    static String getJson(JsonObject data, String pluginVersion, int serviceId, String serverUuid) {
        data.addProperty("javaVersion", System.getProperty("java.version"));
        data.addProperty("osName", System.getProperty("os.name"));
        data.addProperty("osArch", System.getProperty("os.arch"));
        data.addProperty("osVersion", System.getProperty("os.version"));
        data.addProperty("coreCount", Runtime.getRuntime().availableProcessors());
        JsonObject service = new JsonObject();
        service.addProperty("pluginVersion", pluginVersion);
        service.addProperty("id", serviceId);
        // No custom charts are defined, so an empty array is sent.
        service.add("customCharts", new JsonArray());
        data.add("service", service);
        data.addProperty("serverUUID", serverUuid);
        data.addProperty("metricsVersion", "3.0.2");
        return data.toString();
    }
}
