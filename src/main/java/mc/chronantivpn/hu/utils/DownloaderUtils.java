package mc.chronantivpn.hu.utils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloaderUtils {

    /**
     * Makes a library class loadable by the plugin, downloading its jar if needed.
     *
     * @param dataFolder  the plugin data folder
     * @param pluginClass the plugin main class
     * @param className   a class of the library
     * @param jarPath     the jar path inside the data folder
     * @param url         the jar download link
     * @return true if the class is loadable
     */
    public static boolean checkDependency(File dataFolder, Class<?> pluginClass, String className, String jarPath, String url) {
        ClassLoader classLoader = pluginClass.getClassLoader();
        try {
            // Passing false skips static initialisation, so checking for the class runs no library
            // code.
            Class.forName(className, false, classLoader);
            return true;
        } catch (ClassNotFoundException ex) {
            // Not present, download it
        }
        File file = new File(dataFolder, jarPath);
        try {
            // An existing jar is used as it is. A leftover .part file is overwritten by
            // REPLACE_EXISTING.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                ConsoleUtils.sendInfo("&3Info! &fDownloading library: &b" + url);
                // Downloaded beside it first, so a broken download never stands as the jar
                File part = new File(file.getPath() + ".part");
                try (InputStream inputStream = new URL(url).openStream()) {
                    Files.copy(inputStream, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(part.toPath(), file.toPath());
            }
            // Adds the jar to the plugin's own loader by reflection. If that loader is not a
            // URLClassLoader, or access is refused, the exception is caught and false is returned.
            Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            addURL.setAccessible(true);
            addURL.invoke(classLoader, file.toURI().toURL());
            ConsoleUtils.sendInfo("&3Info! &fLoaded library: &b" + file.getAbsolutePath());
            return true;
        } catch (Exception ex) {
            ConsoleUtils.sendError("&cError! &eFailed to load library: &5" + jarPath);
            ex.printStackTrace();
            return false;
        }
    }
}
