/*
 * Runs the plugin's main command on Bukkit. With no arguments it shows help, with exactly "reload"
 * it re-reads configuration, data files and customkick.yml, and anything else gets an error
 * message. Two permissions are checked in order: chronantivpn.help for any use, then
 * chronantivpn.reload for the reload itself. A reload clears the shared CacheConf lists, re-runs
 * the config and userdata loaders, reconnects the SQL database and swaps in a new
 * CustomKickMethods by reflection. The sender then sees either the success text with the plugin
 * version or a pointer to the console.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.kick.CustomKickMethods;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import folia.chronantivpn.hu.FoliaPlatformUtils;

import java.lang.reflect.Field;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DefaultCommands implements CommandExecutor {

    private final Main main;
    private final CreateConf createConf;
    private final CreateUserdata createUserdata;
    private final SQLDatabase sqlDatabase;
    private final RandomUtils randomUtils;

    public DefaultCommands(Main main) {
        // Every collaborator is fetched from Main up front; a missing one shuts the server down
        // and throws, so reload() never meets a null.
        if (main == null || (createConf = main.getCreateConf()) == null || (createUserdata = main.getCreateUserdata()) == null
                || (sqlDatabase = main.getSQLDatabase()) == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("DefaultCommands class failed to load!");
        }
        this.main = main;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        String checkPermission = "chronantivpn.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        if (split.length == 0) {
            randomUtils.sendUser(sender, CacheConf.RELOAD_HELP, false);
            return true;
        }

        // Only the single argument "reload", in any letter case, passes; "reload x" or "help" are
        // rejected as incorrect.
        if (split.length != 1 || !split[0].equalsIgnoreCase("reload")) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
            return true;
        }

        // Reloading needs its own permission on top of the help permission checked above.
        checkPermission = "chronantivpn.reload";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        randomUtils.sendUser(sender, reload()
                ? CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", FoliaPlatformUtils.getVersion())
                : CacheConf.PLEASE_CHECK_THE_CONSOLE, false);
        return true;
    }

    /**
     * Stops at the first loader that returns false, so the later loaders, the database reconnect
     * and the kick-text swap are all skipped.
     */
    private boolean reload() {
        // checkValidConf() adds these lists to the existing ones
        CacheConf.LOCAL_IP_ADDRESS.clear();
        CacheConf.TEST_IP_ADDRESS.clear();
        CacheConf.ANTIPROXY_WHITELIST.clear();
        CacheConf.ANTIVPN_WHITELIST.clear();
        CacheConf.EXCEPTION.clear();
        CacheConf.USERNAME_EXCEPTION.clear();
        CacheConf.HOSTNAME.clear();
        if (!createConf.checkValidConf() || !createUserdata.reloadUserdata() || !createUserdata.reloadUuiddata()
                || !createUserdata.reloadProtection()) {
            return false;
        }
        createUserdata.initializeUserdata();

        // Reached only after every loader succeeded; the old connection is closed before a new one
        // is opened.
        sqlDatabase.closeConnection();
        sqlDatabase.reconnectDatabase();

        // CustomKickMethods reads customkick.yml in its constructor into final fields, and KickMethods keeps it in a final field
        try {
            CustomKickMethods customKickMethods = new CustomKickMethods(main);
            // The same new instance goes into both Main and KickMethods, so both read the reloaded
            // texts.
            setField(Main.class, main, "CustomKickMethods", customKickMethods);
            setField(KickMethods.class, main.getKickMethods(), "customKickMethods", customKickMethods);
        } catch (ReflectiveOperationException e) {
            randomUtils.sendError("&cError! &cThe customkick.yml file could not be reloaded!", e, false);
            return false;
        }
        return true;
    }

    /**
     * Looks the field up on the given class rather than on the owner's runtime class, and
     * setAccessible lets it write a private or final instance field; a wrong name throws
     * NoSuchFieldException, which reload() reports and turns into false.
     */
    private void setField(Class<?> clazz, Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
