/*
 * Recognises Bedrock players through the Floodgate API on either Bukkit or BungeeCord, picking the
 * platform by checking for the Bukkit class. Floodgate counts as present when the platform's Main
 * holds a non-null FLOODGATE value; without it nobody is Bedrock and usernames are left unchanged.
 */
package geyser.chronantivpn.hu;

import java.util.UUID;

import mc.chronantivpn.hu.utils.StartUtils;

import org.geysermc.floodgate.api.FloodgateApi;

public class NameValidation {

    /**
     * Cuts the Floodgate prefix from a Bedrock username.
     *
     * @param username the username
     * @param online   true to cut it only if the online player of that name is a Bedrock player
     * @return the username without the prefix, or unchanged
     */
    public static String getUsername(String username, boolean online) {
        String prefix = getUsernamePrefix();
        if (prefix == null || username == null || !username.startsWith(prefix)) {
            return username;
        }
        // With online set, a name that merely starts with the prefix keeps it unless its online
        // owner is a Floodgate player.
        if (online && !checkBedrock(getUser(username))) {
            return username;
        }
        return username.substring(prefix.length());
    }

    public static String getUsernamePrefix() {
        return checkFloodgate() ? FloodgateApi.getInstance().getPlayerPrefix() : null;
    }

    /**
     * False for null, for an object of the other platform's player type, or when Floodgate is
     * absent; the UUID is checked first.
     */
    public static boolean checkBedrock(Object user) {
        UUID uuid = getUuid(user);
        return uuid != null && checkFloodgate() && FloodgateApi.getInstance().isFloodgatePlayer(uuid);
    }

    private static boolean checkFloodgate() {
        if (StartUtils.checkPlatform("org.bukkit.Bukkit")) {
            return bukkit.chronantivpn.hu.Main.getInstance().FLOODGATE != null;
        }
        return cord.chronantivpn.hu.Main.getInstance().FLOODGATE != null;
    }

    /**
     * Returns null for any object that is not the running platform's player type.
     */
    public static UUID getUuid(Object user) {
        if (StartUtils.checkPlatform("org.bukkit.Bukkit")) {
            return user instanceof org.bukkit.entity.Player ? ((org.bukkit.entity.Player) user).getUniqueId() : null;
        }
        return user instanceof net.md_5.bungee.api.connection.ProxiedPlayer ? ((net.md_5.bungee.api.connection.ProxiedPlayer) user).getUniqueId() : null;
    }

    /**
     * Returns the online player with that name on the running platform, or null when none is
     * found.
     */
    public static Object getUser(String username) {
        if (StartUtils.checkPlatform("org.bukkit.Bukkit")) {
            return bukkit.chronantivpn.hu.Main.getInstance().SERVER.getPlayerExact(username);
        }
        return net.md_5.bungee.api.ProxyServer.getInstance().getPlayer(username);
    }
}
