/*
 * Supplies tab completion for the address limiter command. With one argument it offers list and
 * clear, each only if the sender holds the matching permission. With two arguments after a
 * recognised subcommand it offers IP addresses from online players and from stored userdata,
 * merged without duplicates. Any other input gets an empty list.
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

public class AddressLimiterTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;

    /**
     * Subcommands accepted before the second argument is completed; this is kept apart from the
     * permission-filtered list built for the first argument.
     */
    private final List<String> subCommands;

    public AddressLimiterTab(final Main main) {
        if (main == null || (randomUtils = main.getRandomUtils()) == null ||
                (createUserdata = main.getCreateUserdata()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AddressLimiterTab class failed to load!");
        }

        subCommands = new ArrayList<>();
        subCommands.add("list");
        subCommands.add("clear");
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] split) {
        // split holds the arguments after the command label, and the word being typed is the last
        // element, so typing 'clear ' gives ['clear', ''] with length 2.
        final int checkCommandSize = split.length;
        if (checkCommandSize == 1) {
            final List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list")) {
                subCommands.add("list");
            }
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear")) {
                subCommands.add("clear");
            }
            return subCommands;
        }

        // All commands have different permissions check below.
        final String subCommand = split[0];
        if (checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, subCommands)) {
            // The permission node is built from the typed subcommand, so clear checks
            // chronantivpn.addresslimiter.clear.
            if (!randomUtils.hasPermission(sender, "chronantivpn.addresslimiter." + subCommand)) {
                return new ArrayList<>();
            }

            final Set<String> addresses = new HashSet<>();
            randomUtils.getOnlineUsers().forEach(online -> {
                // InetSocketAddress.getAddress returns null for an unresolved address, and such
                // addresses are skipped.
                final InetAddress address = online.getAddress().getAddress();
                if (address != null) {
                    addresses.add(address.getHostAddress());
                }
            });
            // Each stored element is itself a collection of addresses, so addAll flattens it, and
            // the set drops any address already taken from online players.
            createUserdata.getAddresses().forEach(address -> addresses.addAll(address));

            return new ArrayList<>(addresses);
        }

        // The method returns an empty list rather than null, because Bukkit falls back to player
        // name completion when a completer returns null.
        return new ArrayList<>();
    }
}
