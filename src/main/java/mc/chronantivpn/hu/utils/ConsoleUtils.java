/*
 * Logs console lines as "[tag] text" at INFO, WARNING or SEVERE, with ChronAntiVPN as the default
 * tag. All public methods go through send, which turns '&' codes into '§' codes via ColorUtils and
 * then strips them. It logs through Bukkit's logger when org.bukkit.Bukkit is on the classpath,
 * and otherwise through the BungeeCord proxy's logger.
 */
package mc.chronantivpn.hu.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsoleUtils {

    private static final String TAG = "ChronAntiVPN";
    /**
     * Checked once, when the class initialises.
     */
    private static final boolean CHECK_BUKKIT = checkPlatform("org.bukkit.Bukkit");

    public static void sendInfo(String text) {
        send(Level.INFO, TAG, text);
    }

    public static void sendWarn(String text) {
        send(Level.WARNING, TAG, text);
    }

    public static void sendWarn(String tag, String text) {
        send(Level.WARNING, tag, text);
    }

    public static void sendError(String text) {
        send(Level.SEVERE, TAG, text);
    }

    public static void sendError(String tag, String text) {
        send(Level.SEVERE, tag, text);
    }

    /**
     * Logs the text through the platform logger, colour codes stripped.
     */
    private static void send(Level level, String tag, String text) {
        String message = ColorUtils.getTranslateAlternateColorCodes(text);
        if (message != null) {
            // Converting first means "&aReady" and "§aReady" both end up as "Ready"; a null text
            // is logged as "[tag] null".
            message = message.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
        }
        getLogger().log(level, "[" + tag + "] " + message);
    }

    private static Logger getLogger() {
        if (CHECK_BUKKIT) {
            return org.bukkit.Bukkit.getLogger();
        }
        return net.md_5.bungee.api.ProxyServer.getInstance().getLogger();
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
