/*
 * Tab-completes the plugin's main command on Bukkit, offering only "reload", and only as the first
 * argument.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class DefaultTab implements TabCompleter {

    private final RandomUtils randomUtils;

    public DefaultTab(final Main main) {
        if (main == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("DefaultTab class failed to load!");
        }
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] split) {
        final List<String> subCommands = new ArrayList<>();
        // The suggestion appears only for senders who could run reload; every other case gets an
        // empty list, which also stops Bukkit's default player-name completion.
        if (split.length == 1 && randomUtils.hasPermission(sender, "chronantivpn.reload")) {
            subCommands.add("reload");
        }
        return subCommands;
    }
}
