/*
 * Supplies tab completion for the blacklist command. The first argument lists add, remove, check,
 * list and menu, each filtered by its own permission. For add, remove and check, the second
 * argument suggests usernames from online players and from stored userdata. For add, the third
 * argument suggests IP addresses from the same two sources. The permission for the typed
 * subcommand is checked once and gates both later cases.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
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

public class BlacklistTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;

    /**
     * Holds only the subcommands whose second argument is a username; list and menu are offered
     * first but get no further completion.
     */
    private final List<String> subCommands;

    public BlacklistTab(final Main main) {
        if (main == null || (randomUtils = main.getRandomUtils()) == null ||
                (createUserdata = main.getCreateUserdata()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("BlacklistTab class failed to load!");
        }

        subCommands = new ArrayList<>();
        subCommands.add("add");
        subCommands.add("remove");
        subCommands.add("check");
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] split) {
        final int checkCommandSize = split.length;
        if (checkCommandSize == 1) {
            final List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                subCommands.add("add");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
                subCommands.add("remove");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
                subCommands.add("check");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) {
                subCommands.add("list");
            }

            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.menu")) {
                subCommands.add("menu");
            }
            return subCommands;
        }

        // All commands have different permissions check below.
        final String subCommand = split[0];
        // The permission is checked before branching, with the node taken from the typed word, so
        // blacklist add needs chronantivpn.blacklist.add for both its username and its address
        // suggestions.
        final boolean checkPermission = randomUtils.hasPermission(sender, "chronantivpn.blacklist." + subCommand);
        // Example: typing 'add Steve ' gives split ['add', 'Steve', ''] of length 3, so addresses
        // are offered; this match lowercases the subcommand and compares it directly instead of
        // using CheckSubCommands.
        if (checkCommandSize == 3 && subCommand.toLowerCase().equals("add") && checkPermission) {
            final Set<String> addresses = new HashSet<>();
            randomUtils.getOnlineUsers().forEach(online -> {
                final InetAddress address = online.getAddress().getAddress();
                if (address != null) {
                    addresses.add(address.getHostAddress());
                }
            });
            // Stored addresses come grouped in collections and are flattened into the set.
            createUserdata.getAddresses().forEach(address -> addresses.addAll(address));

            return new ArrayList<>(addresses);
        } else if (checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, subCommands) && checkPermission) {
            final Set<String> usernames = new HashSet<>();
            randomUtils.getOnlineUsers().forEach(online -> usernames.add(online.getName()));
            // Stored usernames are merged with the names of online players, and the set keeps one
            // copy of each.
            createUserdata.getUsernames().forEach(username -> usernames.add(username));

            return new ArrayList<>(usernames);
        }
        // The list is empty rather than null, so Bukkit's default player name completion does not
        // appear.
        return new ArrayList<>();
    }
}
