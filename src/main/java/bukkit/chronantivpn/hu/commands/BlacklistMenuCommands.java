/*
 * Handles a command that opens the blacklist menu for a player. Console senders and players
 * without chronantivpn.blacklist.menu get a configured message instead, and every path returns
 * true, so Bukkit never prints the command's usage text.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.menu.MenuSelector;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BlacklistMenuCommands implements CommandExecutor {

    private final RandomUtils randomUtils;

    public BlacklistMenuCommands(Main main) {
        // RandomUtils is read from Main once; if Main or RandomUtils is missing, the server is
        // shut down and construction fails, so onCommand can use the field without null checks.
        if (main == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BlacklistMenuCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        // The menu needs a Player, so the console is refused here, before the permission is
        // checked.
        if (!(sender instanceof Player)) {
            randomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE, false);
            return true;
        }

        String checkPermission = "chronantivpn.blacklist.menu";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        MenuSelector.open(sender, 0);
        return true;
    }
}
