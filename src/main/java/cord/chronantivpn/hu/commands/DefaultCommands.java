/*
 * Handles the plugin's main command on BungeeCord as both executor and tab completer. With no
 * arguments it shows help, exactly "reload" re-reads configuration, data and customkick.yml, and
 * anything else gets an error text; chronantivpn.help gates all use and chronantivpn.reload gates
 * reloading. A reload clears the shared CacheConf lists, re-runs the loaders, reconnects the SQL
 * database and puts a new CustomKickMethods into Main and KickMethods by reflection.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.kick.CustomKickMethods;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * DefaultCommands class, handles the /chronantivpn command.
 */
public class DefaultCommands extends Command implements TabExecutor {

    private final Main main;
    private final RandomUtils randomUtils;
    private final CreateConf createConf;
    private final CreateUserdata createUserdata;
    private final SQLDatabase sqlDatabase;

    public DefaultCommands(final Main main, final String command, final String... aliases) {
        // A null permission is passed, so BungeeCord lets anyone run the command and the checks in
        // execute decide.
        super(command, null, aliases);
        // Fields are assigned inside the null checks; a missing collaborator stops the proxy and
        // throws, so no half-built command exists.
        if ((this.main = main) == null || (this.randomUtils = main.getRandomUtils()) == null || (this.createConf = main.getCreateConf()) == null || (this.createUserdata = main.getCreateUserdata()) == null || (this.sqlDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("DefaultCommands class failed to load!");
        }
    }

    @Override
    public void execute(final CommandSender sender, final String[] split) {
        String checkPermission = "chronantivpn.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }

        if (split.length == 0) {
            randomUtils.sendUser(sender, CacheConf.RELOAD_HELP);
            return;
        }

        // Matching ignores case, so RELOAD also works; two or more arguments fall through to the
        // incorrect-command text.
        if (split.length == 1 && split[0].equalsIgnoreCase("reload")) {
            checkPermission = "chronantivpn.reload";
            if (!randomUtils.hasPermission(sender, checkPermission)) {
                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
                return;
            }
            randomUtils.sendUser(sender, reload() ? CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", main.DESCRIPTION.getVersion()) : CacheConf.PLEASE_CHECK_THE_CONSOLE);
            return;
        }

        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
    }

    /**
     * Re-reads antivpn.yml, the locale, the data files and customkick.yml, and reconnects the database.
     */
    private boolean reload() {
        // checkValidConf() adds to these lists, so they start empty again
        CacheConf.LOCAL_IP_ADDRESS.clear();
        CacheConf.TEST_IP_ADDRESS.clear();
        CacheConf.ANTIPROXY_WHITELIST.clear();
        CacheConf.ANTIVPN_WHITELIST.clear();
        CacheConf.EXCEPTION.clear();
        CacheConf.USERNAME_EXCEPTION.clear();
        CacheConf.HOSTNAME.clear();
        // The UUID data is reloaded only when the proxy runs in online mode; any loader returning
        // false ends the chain, which skips the database and kick-text steps.
        if (!createConf.checkValidConf() || !createUserdata.reloadUserdata() || (main.ONLINE_MODE && !createUserdata.reloadUuiddata()) || !createUserdata.reloadProtection()) {
            return false;
        }
        createUserdata.initializeUserdata();
        sqlDatabase.closeConnection();
        sqlDatabase.reconnectDatabase();

        // CustomKickMethods reads customkick.yml only when it is created, and Main and KickMethods keep it in fields without setters
        try {
            final CustomKickMethods customKickMethods = new CustomKickMethods(main);
            // Main and KickMethods get the same instance, so kicks sent through either use the
            // reloaded texts.
            setField(main, "CustomKickMethods", customKickMethods);
            setField(main.getKickMethods(), "customKickMethods", customKickMethods);
        } catch (final ReflectiveOperationException ex) {
            randomUtils.sendError("&cError! &cCustomKick file reload failed!", ex, false);
            return false;
        }
        return true;
    }

    /**
     * getDeclaredField searches only the target's own runtime class, not its superclasses; a wrong
     * name or an inherited field throws NoSuchFieldException, which reload() reports and turns
     * into false.
     */
    private static void setField(final Object target, final String name, final Object value) throws ReflectiveOperationException {
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Override
    public Iterable<String> onTabComplete(final CommandSender sender, final String[] split) {
        final List<String> subCommands = new ArrayList<>();
        // Only the first argument is completed, and only for senders allowed to reload; otherwise
        // the list is empty.
        if (split.length == 1 && randomUtils.hasPermission(sender, "chronantivpn.reload")) {
            subCommands.add("reload");
        }
        return subCommands;
    }
}
