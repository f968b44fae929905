/*
 * Hides whether the server runs Bukkit or BungeeCord behind one object, so shared code can
 * schedule async tasks, report errors, check permissions and run callbacks without knowing the
 * platform. The constructor probes for each platform's core class, checks the type of the main
 * object it is given, and keeps that platform's helper objects while setting the other platform's
 * fields to null. Each later method branches on the two flags set there and forwards to the
 * matching helper. If neither flag is set, a method throws ClassCastException. Bukkit is probed
 * first, so when both classes can be loaded only the Bukkit path is used.
 */
package mc.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import folia.chronantivpn.hu.FoliaPlatformUtils;

import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;

public class PlatformUtils {

    /**
     * Set only in the constructor; CHECK_BUNGEECORD is assigned only when the Bukkit probe fails,
     * so the two flags are never both true.
     */
    private boolean CHECK_BUKKIT;
    private boolean CHECK_BUNGEECORD;
    private final Main bukkitMain;
    private final cord.chronantivpn.hu.Main cordMain;
    private final RandomUtils bukkitRandomUtils;
    private final cord.chronantivpn.hu.utils.RandomUtils cordRandomUtils;
    private final TaskUtils bukkitTaskUtils;
    private final cord.chronantivpn.hu.utils.TaskUtils cordTaskUtils;
    /**
     * This constructor class for server platform and api files.
     *
     * @param main the plugin main instance
     */
    public PlatformUtils(Object main) {
        // Every failure path in this constructor calls the shutdown helper before throwing.
        if (main == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("PlatformUtils class failed to load!");
        }
        // The assignment inside the condition stores the probe result; checkPlatform is true when
        // Class.forName can load the named class.
        if ((CHECK_BUKKIT = StartUtils.checkPlatform("org.bukkit.Bukkit"))) {
            if (!(main instanceof Main)) {
                ShutdownUtils.shutdown();
                throw new ClassCastException("Main class is not an instance: " + main.getClass().getName());
            }
            bukkitMain = (Main) main;
            bukkitRandomUtils = bukkitMain.getRandomUtils();
            bukkitTaskUtils = bukkitMain.getTaskUtils();
            // Final fields must be assigned on every constructor path, so the other platform's
            // fields are set to null here.
            cordMain = null;
            cordRandomUtils = null;
            cordTaskUtils = null;
        } else if ((CHECK_BUNGEECORD = StartUtils.checkPlatform("net.md_5.bungee.BungeeCord"))) {
            if (!(main instanceof cord.chronantivpn.hu.Main)) {
                ShutdownUtils.shutdown();
                throw new ClassCastException("Main class is not an instance: " + main.getClass().getName());
            }
            cordMain = (cord.chronantivpn.hu.Main) main;
            cordRandomUtils = cordMain.getRandomUtils();
            cordTaskUtils = cordMain.getTaskUtils();
            bukkitMain = null;
            bukkitRandomUtils = null;
            bukkitTaskUtils = null;
        } else {
            ShutdownUtils.shutdown();
            throw new ClassCastException("Platform not detected!");
        }
        // Checks again the helpers taken from the main object, because its getters can return
        // null; a missing helper stops construction here instead of failing at first use.
        if ((CHECK_BUKKIT && (bukkitRandomUtils == null || bukkitTaskUtils == null)) || (CHECK_BUNGEECORD && (cordRandomUtils == null || cordTaskUtils == null))) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("PlatformUtils class failed to load!");
        }
    }

    /**
     * Returns the plugin version on the detected platform.
     *
     * @return the plugin version
     */
    public String getCurrentVersion() {
        if (CHECK_BUKKIT) {
            // On Bukkit the version comes from FoliaPlatformUtils, not from bukkitMain.
            return FoliaPlatformUtils.getVersion();
        } else if (CHECK_BUNGEECORD) {
            return cordMain.DESCRIPTION.getVersion();
        } else {
            throw new ClassCastException("Platform not detected!");
        }
    }

    /**
     * This task start on platforms
     *
     * @param code will be run
     * @return the result of the platform task scheduler
     */
    public boolean runTaskAsynchronously(Runnable code) {
        if (CHECK_BUKKIT) {
            // Returns the helper's result; the runnable is handed to the scheduler and is not run
            // on this thread.
            return bukkitTaskUtils.runTaskAsynchronously(code);
        } else if (CHECK_BUNGEECORD) {
            return cordTaskUtils.runTaskAsynchronously(code);
        }
        throw new ClassCastException("Platform not detected!");
    }

    /**
     * The sendError overloads differ only in what is passed on: here the exception is null, and
     * the trailing false is passed unchanged on both platforms.
     */
    public void sendError(String text) {
        if (CHECK_BUKKIT) {
            bukkitRandomUtils.sendConsoleError(text, null, false);
        } else if (CHECK_BUNGEECORD) {
            cordRandomUtils.sendConsoleError(text, null, false);
        } else {
            throw new ClassCastException("Platform not detected!");
        }
    }

    public void sendError(String text, Exception exception) {
        if (CHECK_BUKKIT) {
            bukkitRandomUtils.sendConsoleError(text, exception, false);
        } else if (CHECK_BUNGEECORD) {
            cordRandomUtils.sendConsoleError(text, exception, false);
        } else {
            throw new ClassCastException("Platform not detected!");
        }
    }

    /**
     * user is typed Object so that either platform's sender type fits; the platform helper works
     * out what it is.
     */
    public void sendError(Object user, String text) {
        if (CHECK_BUKKIT) {
            bukkitRandomUtils.sendError(user, text);
        } else if (CHECK_BUNGEECORD) {
            cordRandomUtils.sendError(user, text);
        } else {
            throw new ClassCastException("Platform not detected!");
        }
    }

    /**
     * This call-back for API requests. On BungeeCord the consumer is called directly.
     *
     * @param <Value>               the main parameter
     * @param callback              the consumer that receives the value
     * @param insertValue           the value passed to the consumer
     * @param checkSynchronously    passed on to the Bukkit callback
     * @return TRUE if callback was completed successfully
     */
    public <Value> boolean callback(Consumer<Value> callback, Value insertValue, boolean checkSynchronously) {
        // On BungeeCord the consumer runs at once on the calling thread and the result is always
        // true, and checkSynchronously is ignored. On Bukkit the result is whatever the Bukkit
        // helper returns.
        if (CHECK_BUKKIT) {
            return bukkitRandomUtils.callback(callback, insertValue, checkSynchronously);
        } else if (CHECK_BUNGEECORD) {
            callback.accept(insertValue);
            return true;
        } else {
            throw new ClassCastException("Platform not detected!");
        }
    }

    /**
     * Compares value with CacheConf.UNKNOWN, ignoring case; a null on either side returns
     * defaultValue, so checkUnknown(null, true) is true.
     */
    public boolean checkUnknown(String value, boolean defaultValue) {
        return this.equals(value, CacheConf.UNKNOWN, defaultValue);
    }

    public boolean hasPermission(Object sender, String permission) {
        if (CHECK_BUKKIT) {
            return bukkitRandomUtils.hasPermission(sender, permission);
        } else if (CHECK_BUNGEECORD) {
            return cordRandomUtils.hasPermission(sender, permission);
        } else {
            throw new ClassCastException("Platform not detected!");
        }
    }

    /**
     * Shares only the name with Object.equals. For example, equals("Abc", "ABC", false) is true,
     * and equals(null, "x", false) returns the default, false.
     */
    public boolean equals(String string, String check, boolean defaultValue) {
        if (string == null || check == null) {
            return defaultValue;
        } else {
            return string.equalsIgnoreCase(check);
        }
    }
}
