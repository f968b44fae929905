package mc.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import folia.chronantivpn.hu.FoliaPlatformUtils;

import java.io.File;

import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Resolves the data folder and jar file once, when the class is loaded.
 */
public class StartUtils {

    private static File datafolder;
    private static File file;

    private static Object bukkitMain = null;
    private static Object cordMain = null;

    static {
        // The platform's getInstance() must already return non-null when this class is first used,
        // because the field reads dereference it. If this block throws, every later use of
        // StartUtils fails with NoClassDefFoundError.
        if (checkPlatform("org.bukkit.Bukkit")) {
            bukkitMain = Main.getInstance();
            datafolder = ((Main) bukkitMain).DATA_FOLDER;
            file = ((Main) bukkitMain).FILE;
        } else if (checkPlatform("net.md_5.bungee.BungeeCord")) {
            cordMain = cord.chronantivpn.hu.Main.getInstance();
            datafolder = ((cord.chronantivpn.hu.Main) cordMain).DATA_FOLDER;
            file = ((cord.chronantivpn.hu.Main) cordMain).FILE;
        } else {
            ShutdownUtils.shutdown();
            throw new NullPointerException("StartUtils class failed to load!");
        }
    }

    /**
     * This checks whether a class exists (e.g. "org.bukkit.Bukkit")
     *
     * @param clazz the fully qualified class name
     * @return true if exists
     */
    public static boolean checkPlatform(String clazz) {
        // Class.forName(String) also initialises the named class, not just looks it up.
        try {
            Class.forName(clazz);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * This checks the plugin.yml values against the expected ones.
     *
     * @return false only if none of the expected values match
     */
    public static boolean isValidDescription() {
        // The negated AND of negations is an OR: true as soon as any one of the four values
        // matches.
        return !(!FoliaPlatformUtils.getAuthors().contains("ExampleAuthor") && !FoliaPlatformUtils.getMain().equals("bukkit.chronantivpn.hu.Main") && !FoliaPlatformUtils.getName().equals("ChronAntiVPN") && !FoliaPlatformUtils.getVersion().equalsIgnoreCase("4.5"));
    }

    /**
     * This checks the plugin.yml values against the expected ones.
     *
     * @param description the plugin description to check
     * @return false only if none of the expected values match
     */
    public static boolean isValidDescription(PluginDescription description) {
        return !(!description.getAuthor().contains("ExampleAuthor") && !description.getMain().equalsIgnoreCase("cord.chronantivpn.hu.Main") && !description.getName().equalsIgnoreCase("ChronAntiVPN") && !description.getVersion().equalsIgnoreCase("4.5"));
    }

    /**
     * This is the original jar file size in KB.
     *
     * @param fileSizeInKB will be compared
     * @return true if the jar file size not matches
     */
    public static boolean isValidFileSize(long fileSizeInKB) {
        // The -1 failure value from getFileSize always gives false. Otherwise the result is true
        // only outside 260..300 KB, e.g. 250 gives true and 280 gives false.
        return fileSizeInKB != -1 && (fileSizeInKB < 260 || fileSizeInKB > 300);
    }

    /**
     * This method gets the plugin jar file size in KB.
     *
     * @return size or -1 on failure
     */
    public static long getFileSize() {
        try {
            if (datafolder == null) {
                ConsoleUtils.sendError("&cError! &eVirus scan failed: &cThe &5getDataFolder() &ccannot be null!");
                return -1;
            } else {
                // The jar is assumed to sit in the parent of the data folder, and its path is
                // rebuilt from that folder plus the file's name.
                File filePath = datafolder.getParentFile();
                if (filePath == null) {
                    ConsoleUtils.sendError("&cError! &eVirus scan failed: &cThe &5getParentFile() &ccannot be null!");
                    return -1;
                }
                if (file == null) {
                    ConsoleUtils.sendError("&cError! &eVirus scan failed: &cThe &5getFile() &ccannot be null!");
                    return -1;
                }
                String fileName = file.getName();
                if (fileName == null || fileName.isEmpty()) {
                    ConsoleUtils.sendError("&cError! &eVirus scan failed: &cThe &5getName() &ccannot be null or empty!");
                    return -1;
                }
                File file = new File(filePath, fileName);
                // File.length() returns 0 for a missing file, so a missing jar yields 0 rather
                // than -1. Integer division truncates, e.g. 307,199 bytes gives 299.
                return file.length() / 1024;
            }
        } catch (Exception ex) {
            ConsoleUtils.sendError("&cError! &eVirus scan failed:");
            ex.printStackTrace();
            return -1;
        }
    }
}
