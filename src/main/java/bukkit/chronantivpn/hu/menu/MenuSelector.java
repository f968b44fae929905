/*
 * Opens the blacklist menu for a command sender. Dependencies are read from the plugin's Main
 * instance once, in the static initializer, and if any of them is missing the plugin is shut down
 * and class loading fails. open() refuses on Folia and on 1.6–1.7 servers. It then loads the
 * blacklist from SQL, or from userdata when the database reports a disconnection, fetches skins
 * for those entries and builds a BlacklistMenu for the sender as a player.
 */
package bukkit.chronantivpn.hu.menu;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.SkinFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.LinkedHashSet;
import java.util.function.Consumer;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MenuSelector {

    private static final Main main;
    private static final RandomUtils randomUtils;
    private static final CreateUserdata createUserdata;
    private static final SQLDatabase sqlDatabase;
    private static final String serverVersion;
    private static final boolean isFoliaServer;
    /**
     * Computed once at class load and passed to every BlacklistMenu this class builds.
     */
    private static final boolean validVersion;

    static {
        main = Main.getInstance();
        // Each assignment sits inside the condition, so the chain stops at the first null; an
        // exception thrown from a static initializer leaves the class unusable, and later uses
        // fail with NoClassDefFoundError.
        if (main == null || (randomUtils = main.getRandomUtils()) == null ||
                (createUserdata = main.getCreateUserdata()) == null ||
                (sqlDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("MenuSelector class failed to load!");
        }

        serverVersion = main.getServerVersion();
        isFoliaServer = Main.checkFolia();
        validVersion = isValidVersion(serverVersion);
    }

    public static void open(final CommandSender user, final int select) {
        if (isFoliaServer) {
            randomUtils.sendUser(user, "§cError! §cFolia server is not functional!", false);
            return;
        }

        if (main.isValidVersion(serverVersion, "1.6", "1.7")) {
            randomUtils.sendUser(user, "§cError! §cFeature not available in versions 1.6.x - 1.7.x!", false);
            return;
        }

        // The rest runs in callbacks: the menu is built only after the blacklist consumer and then
        // the skin consumer run, and an empty blacklist sends the configured message and stops
        // before any skin lookup.
        getBlacklists(blacklisted -> {
            if (blacklisted.isEmpty()) {
                randomUtils.sendUser(user, CacheConf.USERS_NOT_ON_BLACKLIST, false);
                return;
            }

            SkinFetcher.getBlacklistSkins(blacklisted, skins -> {
                // Removes this sender from LockMenu.userSelects before the new menu opens.
                LockMenu.userSelects.remove(user);
                new BlacklistMenu(randomUtils, blacklisted, skins, validVersion).open((Player) user, select, true);
            }, true);
        }, true);
    }

    static boolean isValidVersion(final String currentVersion) {
        // Compares serverVersion against 1.8 through 1.12 with the same Main.isValidVersion test
        // that open uses for its 1.6–1.7 rejection.
        return main.isValidVersion(serverVersion, "1.8", "1.9", "1.10", "1.11", "1.12");
    }

    private static boolean getBlacklists(final Consumer<LinkedHashSet<Blacklist>> consumer, final boolean checkSynchronously) {
        // Userdata is used when the SQL connection is reported as lost; both paths receive the
        // same consumer and flag.
        return sqlDatabase.checkDisconnection() ? createUserdata.getBlacklists(consumer, checkSynchronously) :
                sqlDatabase.getBlacklists(consumer, checkSynchronously);
    }
}
