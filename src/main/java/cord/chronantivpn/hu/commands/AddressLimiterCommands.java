/*
 * Handles the address-limiter command, which has the subcommands "list" and "clear", and supplies
 * its tab completion. execute refuses to run on localhost, then requires the help permission. It
 * dispatches on the lowercased first argument, and each subcommand needs its own permission and
 * exactly two arguments. The address is then validated and the limiter's enabled flag checked
 * before the stored names are shown or the address count is cleared. Tab completion offers the
 * subcommands the sender may use, then addresses from online players and stored user data.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * AddressLimiterCommands class, handles the address limiter command.
 */
public class AddressLimiterCommands extends Command implements TabExecutor {

    private final ProxyServer server;
    private final CreateUserdata createUserdata;
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;
    /**
     * Read only by tab completion, to tell whether the first argument names a known subcommand;
     * execute matches literals instead.
     */
    private final List<String> subCommands;

    public AddressLimiterCommands(final Main main, final String command, final String... aliases) {
        super(command, null, aliases);
        // The superclass call must come first, so the dependencies are checked afterwards. Any
        // null one shuts the plugin down and throws.
        if (main == null || (this.server = main.SERVER) == null || (this.createUserdata = main.getCreateUserdata()) == null || (this.addressLimiterChecker = main.getAddressLimiterChecker()) == null || (this.ipChecker = main.getIPChecker()) == null || (this.randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AddressLimiterCommands class failed to load!");
        }
        subCommands = new ArrayList<>();
        subCommands.add("list");
        subCommands.add("clear");
    }

    @Override
    public void execute(final CommandSender sender, final String[] split) {
        // This comes before the permission check, so even a sender with every permission is
        // refused on localhost.
        if (CacheConf.LOCALHOST) {
            randomUtils.sendUser(sender, CacheConf.FUNCTION_DISABLED); // Command functionality disabled on localhost.
            return;
        }

        String checkPermission = "chronantivpn.addresslimiter.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission)); // Permission check failed.
            return;
        }

        final int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_HELP); // Display help.
            return;
        }

        // The argument is lowercased, so both the match and the permission ignore case:
        // {"Clear","x"} becomes "clear" and needs "chronantivpn.addresslimiter.clear".
        final String subCommand = split[0].toLowerCase();
        String address = null;
        // One argument or three both count as incorrect. The address stays null then, but the
        // handlers only run when this is true.
        final boolean checkCommandCorrect = checkCommandSize == 2;

        if (checkCommandCorrect)
            address = split[1];

        checkPermission = "chronantivpn.addresslimiter." + subCommand;
        switch (subCommand) {
            case "list":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleListCommand(sender, address);
                }
                return;
            case "clear":
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
                    handleClearCommand(sender, address);
                }
                return;
            default:
                break;
        }

        // Only reached for unknown subcommands, because both known cases return.
        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY); // Subcommand check failed.
    }

    /**
     * Checks user permissions and command correctness.
     */
    private boolean checkPermissionAndCommand(final CommandSender sender, final String permission, final boolean condition) {
        // Permission is tested before argument count, so a sender without permission gets the
        // access message even when the arguments are also wrong.
        if (!randomUtils.hasPermission(sender, permission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission));
            return false;
        }
        if (!condition) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            return false;
        }
        return true;
    }

    /**
     * Validates the provided address and checks if address limiting is enabled.
     */
    private boolean checkCommands(final CommandSender sender, final String address) {
        // Returning true tells the caller to stop. Address validity is tested before the limiter's
        // enabled flag.
        if (isUnresolved(sender, address)) return true;
        if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_DISABLED); // Address limiter check disabled.
            return true;
        }
        return false;
    }

    /**
     * Validates the provided IP address.
     * @return True if the address is invalid.
     */
    private boolean isUnresolved(final CommandSender sender, final String address) {
        // Any validator result other than VALID counts as unresolved.
        if (ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID)
            return true;
        return false;
    }

    /**
     * Handles the "list" subcommand to display the names recorded for the address.
     */
    private void handleListCommand(final CommandSender sender, final String address) {
        if (checkCommands(sender, address))
            return;
        // The address must already be recorded; otherwise the sender gets the not-found message
        // rather than an empty list.
        if (addressLimiterChecker.checkContainsAddress(address)) {
            final String usernames = addressLimiterChecker.getName(address);
            final String notification = CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", usernames);
            randomUtils.sendUser(sender, notification);
        } else randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
    }

    /**
     * Handles the "clear" subcommand to clear address limiter data for the provided address.
     */
    private void handleClearCommand(final CommandSender sender, final String address) {
        if (checkCommands(sender, address))
            return;
        if (addressLimiterChecker.checkContainsAddress(address)) {
            // Clears only an address the limiter already holds; an unknown address gets the
            // not-found message.
            addressLimiterChecker.clearAddressCount(address);
            randomUtils.sendUser(sender, CacheConf.ADDRESS_DATA_CLEARED.replace("%address%", address));
        } else randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
    }

    @Override
    public Iterable<String> onTabComplete(final CommandSender sender, final String[] split) {
        final int checkCommandSize = split.length;
        if (checkCommandSize == 1) {
            // A local list that hides the field: only the subcommands the sender may use are
            // offered, without filtering by what has been typed.
            final List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list"))
                subCommands.add("list");
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear"))
                subCommands.add("clear");
            return subCommands;
        }

        final String subCommand = split[0];
        if (checkCommandSize == 2
                && CheckSubCommands.checkSubCommands(subCommand, this.subCommands)
                && randomUtils.hasPermission(sender, "chronantivpn.addresslimiter." + subCommand)) {

            final Set<String> addresses = new HashSet<>();
            // A HashSet removes duplicates, so players sharing an IP produce one suggestion.
            // Players whose socket address has no InetAddress are skipped.
            server.getPlayers().forEach(online -> {
                InetAddress inetAddress = online.getAddress().getAddress();
                if (inetAddress != null) addresses.add(inetAddress.getHostAddress());
            });
            // Each element from getAddresses is itself a collection, added whole to the same set.
            createUserdata.getAddresses().forEach(address -> addresses.addAll(address));
            return addresses;
        }

        // Any other position, an unknown subcommand or a missing permission gives no suggestions.
        return new ArrayList<>();
    }
}
