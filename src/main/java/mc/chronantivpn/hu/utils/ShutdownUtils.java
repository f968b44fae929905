/*
 * Shuts down whichever platform is running by delegating to that platform's own ShutdownUtils;
 * when neither platform class loads, nothing happens.
 */
package mc.chronantivpn.hu.utils;

public class ShutdownUtils {

    /**
     * Shuts the server or the proxy down on the detected platform.
     */
    public static void shutdown() {
        // Bukkit is tested first, so it wins when both classes are present.
        if (checkPlatform("org.bukkit.Bukkit")) {
            bukkit.chronantivpn.hu.utils.ShutdownUtils.shutdown();
        } else if (checkPlatform("net.md_5.bungee.BungeeCord")) {
            cord.chronantivpn.hu.utils.ShutdownUtils.shutdown();
        }
    }

    private static boolean checkPlatform(String clazz) {
        try {
            Class.forName(clazz);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
