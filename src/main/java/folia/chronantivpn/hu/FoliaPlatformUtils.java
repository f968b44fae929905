/*
 * Static getters for the Bukkit plugin description of the running Main instance, so code without a
 * Main reference, such as the reload message, can read the name or version.
 */
package folia.chronantivpn.hu;

import bukkit.chronantivpn.hu.Main;

import java.util.List;

public class FoliaPlatformUtils {

    public static String getName() {
        return Main.getInstance().getDescription().getName();
    }

    public static String getVersion() {
        return Main.getInstance().getDescription().getVersion();
    }

    public static List<String> getAuthors() {
        return Main.getInstance().getDescription().getAuthors();
    }

    public static String getMain() {
        return Main.getInstance().getDescription().getMain();
    }
}
