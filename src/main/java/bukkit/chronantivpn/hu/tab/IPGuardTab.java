/*
 * Supplies tab completion for the protection command. The first argument lists add, remove, check
 * and list, each filtered by its own permission. The second argument suggests online player names
 * after add, remove or check. The third argument suggests online player IP addresses after add or
 * remove. Both later cases need the permission named after the typed subcommand. No stored
 * userdata is read, so only players who are online right now are suggested.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mc.chronantivpn.hu.tab.CheckSubCommands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class IPGuardTab implements TabCompleter {

    private final RandomUtils randomUtils;

    /**
     * Subcommands that take a username as their second argument.
     */
    private final List<String> usernameSubCommands;
    /**
     * Subcommands that take an address as their third argument; check is not in this list, so
     * 'check Steve ' gets no suggestions.
     */
    private final List<String> addressSubCommands;

    public IPGuardTab(final Main main) {
        if (main == null || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPGuardTab class failed to load!");
        }
        usernameSubCommands = new ArrayList<>();
        usernameSubCommands.add("add");
        usernameSubCommands.add("remove");
        usernameSubCommands.add("check");

        addressSubCommands = new ArrayList<>();
        addressSubCommands.add("add");
        addressSubCommands.add("remove");
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] split) {
        final int checkCommandSize = split.length;
        if (checkCommandSize == 1) {
            final List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.protection.add")) {
                subCommands.add("add");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.protection.remove")) {
                subCommands.add("remove");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.protection.check")) {
                subCommands.add("check");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.protection.list")) {
                subCommands.add("list");
            }
            return subCommands;
        }

        // All commands have different permissions check below.
        final String subCommand = split[0];
        // The node comes from the typed word, so remove checks chronantivpn.protection.remove.
        final boolean checkPermission = randomUtils.hasPermission(sender, "chronantivpn.protection." + subCommand);
        // Example: 'add Steve ' splits to ['add', 'Steve', ''] with length 3 and gives addresses,
        // while 'add ' splits to ['add', ''] with length 2 and gives usernames.
        if (checkCommandSize == 3 && CheckSubCommands.checkSubCommands(subCommand, addressSubCommands) && checkPermission) {
            final Set<String> addresses = new HashSet<>();
            randomUtils.getOnlineUsers().forEach(online -> {
                final InetAddress address = online.getAddress().getAddress();
                // An unresolved address has no InetAddress and is skipped.
                if (address != null) {
                    addresses.add(address.getHostAddress());
                }
            });

            return new ArrayList<>(addresses);
        } else if (checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, usernameSubCommands) && checkPermission) {
            final Set<String> usernames = new HashSet<>();
            randomUtils.getOnlineUsers().forEach(online -> usernames.add(online.getName()));

            return new ArrayList<>(usernames);
        }
        // Returning an empty list rather than null keeps Bukkit from suggesting player names.
        return new ArrayList<>();
    }
}
