/*
 * Handles the /addresslimiter command, which shows or clears the names the address limiter has
 * recorded for one address. onCommand runs its checks in a fixed order: the localhost switch, the
 * base help permission, then the argument count. It then sends "list" or "clear" through
 * checkPermissionAndCommand, which checks the sub-permission and the argument count. The handlers
 * pass the address to checkCommands, which validates it and checks that the feature is on, before
 * they query or clear AddressLimiterChecker. Every path returns true, so Bukkit never adds its own
 * usage message.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AddressLimiterCommands implements CommandExecutor {

    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;

    public AddressLimiterCommands(final Main main) {
        // The assignments sit inside the condition, so evaluation stops at the first null; the
        // plugin is shut down before the exception leaves the constructor.
        if (main == null || (addressLimiterChecker = main.getAddressLimiterChecker()) == null || (ipChecker = main.getIPChecker()) == null
                || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("AddressLimiterCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] split) {
        // The localhost switch is checked before any permission, so it blocks every sender and
        // every argument form.
        if (CacheConf.LOCALHOST) {
            randomUtils.sendUser(sender, CacheConf.FUNCTION_DISABLED, false);
            return true;
        }

        // The variable is reused below for the sub-permission, so the refusal message always names
        // whichever node actually failed.
        String checkPermission = "chronantivpn.addresslimiter.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        final int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_HELP, false);
            return true;
        }

        final String subCommand = split[0].toLowerCase();
        final boolean checkCommandCorrect = checkCommandSize == 2;
        final String address = checkCommandCorrect ? split[1] : null;

        // The subcommand is lower-cased first, so "LIST" checks chronantivpn.addresslimiter.list.
        // Unknown subcommands skip any permission check and only get the mistyped message.
        checkPermission = "chronantivpn.addresslimiter." + subCommand;
        switch (subCommand) {
            case "list" -> {
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) handleListCommand(sender, address);
            }
            case "clear" -> {
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) handleClearCommand(sender, address);
            }
            default -> randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        }
        return true;
    }

    /**
     * The permission is checked before the argument count, so a sender without the node is told
     * about the permission even when the arguments are also wrong.
     */
    private boolean checkPermissionAndCommand(final CommandSender sender, final String permission, final boolean condition) {
        if (!randomUtils.hasPermission(sender, permission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission), false);
            return false;
        }
        if (!condition) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
            return false;
        }
        return true;
    }

    /**
     * A true result means "stop", not "ok". An invalid address returns before the feature switch
     * is read, and this method sends no message of its own in that case.
     */
    private boolean checkCommands(final CommandSender sender, final String address) {
        if (ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID) return true;
        if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_DISABLED, false);
            return true;
        }
        return false;
    }

    /**
     * Prints the recorded names through %list% when the address is known. Otherwise it reports the
     * address as not found, and this includes addresses the limiter has never seen.
     */
    private void handleListCommand(final CommandSender sender, final String address) {
        if (checkCommands(sender, address)) return;
        if (addressLimiterChecker.checkContainsAddress(address)) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", addressLimiterChecker.getName(address)), false);
        } else randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address), false);
    }

    /**
     * Clears only an address that is present, so clearing an unknown address reports "not found"
     * instead of silently succeeding.
     */
    private void handleClearCommand(final CommandSender sender, final String address) {
        if (checkCommands(sender, address)) return;
        if (addressLimiterChecker.checkContainsAddress(address)) {
            addressLimiterChecker.clearAddressCount(address);
            randomUtils.sendUser(sender, CacheConf.ADDRESS_DATA_CLEARED.replace("%address%", address), false);
        } else randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address), false);
    }
}
