/*
 * Handles the blacklist command. It first checks the base help permission, then dispatches the
 * first argument after its own permission and argument-count check. Every storage operation uses
 * the SQL database when SQLDatabase.checkDisconnection() returns false and the userdata file
 * otherwise, through one small helper per operation. Results arrive through callbacks, so each
 * subcommand is split into a starter that reports a failure to start and a handler that reports
 * the outcome. Adding chains a UUID lookup, a save, a disconnect and a broadcast, in that order.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.menu.MenuSelector;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import geyser.chronantivpn.hu.NameValidation;

import java.util.function.Consumer;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

@SuppressWarnings("deprecation")
public class BlacklistCommands implements CommandExecutor {
    private final IPChecker ipChecker;

    private final RandomUtils RandomUtils;

    private final CreateUserdata CreateUserdata;

    private final UuidFetcher UuidFetcher;

    private final SQLDatabase SQLDatabase;

    public BlacklistCommands(Main main) {
        if (main == null || (CreateUserdata = main.getCreateUserdata()) == null
                || (ipChecker = main.getIPChecker()) == null || (UuidFetcher = main.getUuidFetcher()) == null
                || (RandomUtils = main.getRandomUtils()) == null || (SQLDatabase = main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();

            throw new NullPointerException("BlacklistCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] split) {
        // The bare command and every subcommand need this help permission first; the specific
        // permission is checked later, so a sender needs both.
        String checkPermission = "chronantivpn.blacklist.help";

        if (!RandomUtils.hasPermission(sender, checkPermission)) {
            RandomUtils.sendUser(sender,
                    CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);

            return true;
        }

        int checkCommandSize = split.length;

        // With no arguments the help text is shown, which also keeps split[0] from being read on
        // an empty array.
        if (checkCommandSize == 0) {
            RandomUtils.sendUser(sender, CacheConf.BLACKLIST_HELP, false);

            return true;
        }

        String subCommand = split[0].toLowerCase();
        // remove and check need exactly a name: "remove Steve" passes, "remove Steve extra" is
        // rejected.
        boolean checkCommandCorrect = checkCommandSize == 2;
        // For an unknown subcommand this permission is never tested, because the default branch
        // sends the usage error directly.
        checkPermission = "chronantivpn.blacklist." + subCommand;

        switch (subCommand) {
            case "menu" -> {
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandSize == 1)) handleMenuCommand(sender);
            }
            case "add" -> {
                // add accepts two or more arguments, since the address and reason after the name
                // are optional.
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandSize >= 2)) handleAddCommand(sender, checkCommandSize, split);
            }
            case "remove" -> {
                // split[1] is read only after the count check passes, so a bare "remove" cannot
                // index past the array.
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) handleRemoveCommand(sender, split[1]);
            }
            case "check" -> {
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) handleCheckCommand(sender, split[1]);
            }
            case "list" -> {
                if (checkPermissionAndCommand(sender, checkPermission, checkCommandSize == 1)) handleListCommand(sender);
            }
            default -> RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        }

        return true;
    }

    /**
     * Permission is tested before argument shape. Either failure sends its own message and returns
     * false, so the caller only has to branch on the result.
     */
    private boolean checkPermissionAndCommand(CommandSender sender, String permission, boolean condition) {
        if (!RandomUtils.hasPermission(sender, permission)) {
            RandomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission), false);
            return false;
        }

        if (!condition) {
            RandomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
            return false;
        }

        return true;
    }

    private void handleMenuCommand(CommandSender sender) {
        // The menu opens for the sender, so console senders are refused.
        if (sender instanceof ConsoleCommandSender) {
            RandomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE, false);
            return;
        }

        MenuSelector.open(sender, 0);
    }

    /**
     * The typed name is looked up among online players; the result may be null, and it is passed
     * as is to the bedrock check and the UUID fetch.
     */
    private void handleAddCommand(CommandSender sender, int checkCommandSize, String[] split) {
        String bedrockUsername = split[1];
        Player user = RandomUtils.getUser(bedrockUsername);

        // Stops when an online bedrock player exists under the prefixed form of the typed name,
        // telling the sender to use that name instead.
        if (!checkBedrockUsername(sender, user, bedrockUsername)) return;
        String username = NameValidation.getUsername(bedrockUsername, true);
        if (!UuidFetcher.isValidName(sender, username, true)) return;

        String address = checkCommandSize > 2 ? split[2] : CacheConf.UNKNOWN;
        boolean unresolved = isUnresolved(sender, address);
        int index = getIndex(unresolved);
        String reason = RandomUtils.getReason(index, split);

        RandomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED, false);
        // The outcome comes through the callback; a false return means the fetch never started,
        // the only case handled here.
        if (!UuidFetcher.getOfflineUuid(user, bedrockUsername, false, uuid ->
                handleCreateUuidTasks(sender, user, username, uuid, address, reason, unresolved), true)) {
            RandomUtils.sendUser(sender, "§cError! §cFailed to initiate UUID fetch!", false);
        }
    }

    private boolean checkBedrockUsername(CommandSender sender, Player bedrockUser, String bedrockUsername) {
        // An exact online match needs no prefix redirection.
        if (bedrockUser != null) return true;

        String usernamePrefix = NameValidation.getUsernamePrefix();

        // Nothing to redirect when no prefix is configured or the name already carries it.
        if (usernamePrefix == null) return true;
        if (bedrockUsername.startsWith(usernamePrefix)) return true;
        // Retries with the prefix added. The error is sent only if that player passes the bedrock
        // check.
        bedrockUser = RandomUtils.getUser(usernamePrefix + bedrockUsername);

        if (!NameValidation.checkBedrock(bedrockUser)) return true;
        RandomUtils.sendError(sender, CacheConf.USE_THIS_BEDROCK_USERNAME.replace("%bedrock%", bedrockUser.getName()));
        return false;

    }

    private boolean isUnresolved(CommandSender sender, String address) {
        // Any result other than VALID counts as unresolved, so every non-VALID result is treated
        // the same way.
        return ipChecker.isUnresolved(sender, address, true, false) != IPChecker.IPValidator.VALID;
    }

    // The reason starts at the third argument unless a valid address occupies it
    private int getIndex(boolean unresolved) {
        return unresolved ? 2 : 3;
    }

    private void handleCreateUuidTasks(CommandSender sender, Player user, String username, String uuid, String address, String reason, boolean unresolved) {
        // An unresolved UUID ends the add with a message and nothing is saved.
        if (!UuidFetcher.isUnresolved(uuid)) {
            // The address is recorded as blocked only when it validated and the localhost setting
            // is off; otherwise the confirmation shows the unknown text in its place.
            boolean checkAddressBlocked = !CacheConf.LOCALHOST && !unresolved;

            // A save can fail in two ways, by not starting (false here) or by a false callback
            // result; both send the same message.
            if (!userdataCreate(username, uuid, address, reason, checkAddressBlocked, successful ->
                    handleCreateSuccessTasks(sender, user, username, uuid, address, reason, successful, unresolved, checkAddressBlocked), true)) {
                RandomUtils.sendUser(sender, "§8[§3»§8] §bFailed to blacklist, as the data could not be saved!", false);
            }
        } else {
            RandomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL, false);
        }
    }

    private void handleCreateSuccessTasks(CommandSender sender, Player user, String username, String uuid, String address, String reason, boolean successful, boolean unresolved, boolean checkAddressBlocked) {
        if (!successful) {
            RandomUtils.sendUser(sender, "§8[§3»§8] §bFailed to blacklist, as the data could not be saved!", false);
            return;
        }

        // The disconnect happens only after a successful save and uses the reason text; user may
        // be null when nobody with that name was online.
        RandomUtils.disconnect(user, reason);
        // The sender sees address and reason, while the broadcast below names only the target and
        // the sender.
        RandomUtils.sendUser(sender, CacheConf.ADDED_TO_THE_BLACKLIST.replace("%name%", username).replace("%address%", checkAddressBlocked ? address : CacheConf.UNKNOWN).replace("%reason%", reason), false);
        RandomUtils.broadcast(sender, CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", username).replace("%sender%", RandomUtils.getName(sender)), false);
    }

    /**
     * The same SQL-or-file choice appears in every storage helper below, so both backends must
     * accept identical arguments and report through the consumer.
     */
    private boolean userdataCreate(String username, String uuid, String address, String reason, boolean checkAddressBlocked, Consumer<Boolean> consumer, boolean checkSynchronously) {
        return !SQLDatabase.checkDisconnection() ? SQLDatabase.setBlacklist(username, uuid, address, reason, checkAddressBlocked, consumer, checkSynchronously) : CreateUserdata.userdataCreate(CreateUserdata.getUserdata(), username, uuid, address, reason, checkAddressBlocked, consumer, checkSynchronously);
    }

    /**
     * Removal first confirms that the name is blacklisted, then clears it; the file configuration
     * is fetched up front and passed through both steps.
     */
    private void handleRemoveCommand(CommandSender sender, String bedrockUsername) {
        String username = NameValidation.getUsername(bedrockUsername, false);
        if (!UuidFetcher.isValidName(sender, username, true)) return;
        FileConfiguration conf = CreateUserdata.getUserdata();

        if (!avaliableUsername(conf, username, blacklisted ->
                handleBlacklistedTasks(conf, sender, username, blacklisted), true)) {
            RandomUtils.sendUser(sender, "§cError! §cFailed to initiate Blacklisted fetch!", false);
        }
    }

    private boolean avaliableUsername(FileConfiguration conf, String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
        return !SQLDatabase.checkDisconnection() ? SQLDatabase.availableUserdata(username, consumer, checkSynchronously) : CreateUserdata.avaliableUserdata(conf, username, consumer, checkSynchronously);
    }

    /**
     * A name that is not blacklisted ends the command with a notice before anything is deleted.
     */
    private void handleBlacklistedTasks(FileConfiguration conf, CommandSender sender, String username, boolean blacklisted) {
        if (!blacklisted) {
            RandomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", username), false);
            return;
        }

        handleRemoveUuidTasks(conf, sender, username);
    }

    private void handleRemoveUuidTasks(FileConfiguration conf, CommandSender sender, String username) {
        // As with adding, a failed start and a false callback result send the same message.
        if (!userdataClear(conf, username, successful -> handleRemoveSuccessTasks(conf, sender, username, successful), true)) {
            RandomUtils.sendUser(sender, "§8[§3»§8] §bFailed to remove from the blacklist, as the data could not be deleted!", false);
        }
    }

    private void handleRemoveSuccessTasks(FileConfiguration conf, CommandSender sender, String username, boolean successful) {
        if (!successful) {
            RandomUtils.sendUser(sender, "§8[§3»§8] §bFailed to remove from the blacklist, as the data could not be deleted!", false);
            return;
        }

        RandomUtils.sendUser(sender, CacheConf.REMOVED_TO_THE_BLACKLIST.replace("%name%", username), false);
        RandomUtils.broadcast(sender, CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", username).replace("%sender%", RandomUtils.getName(sender)), false);
    }

    private boolean userdataClear(FileConfiguration conf, String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
        return !SQLDatabase.checkDisconnection() ? SQLDatabase.removeBlacklist(username, consumer, checkSynchronously) : CreateUserdata.userdataClear(conf, username, consumer, checkSynchronously);
    }

    private void handleCheckCommand(CommandSender sender, String bedrockUsername) {
        String username = NameValidation.getUsername(bedrockUsername, false);
        if (!UuidFetcher.isValidName(sender, username, true)) return;

        // The record arrives later as a string array through the callback.
        if (!getUserdata(username, userdata -> handleUserdataTasks(sender, username, userdata), true)) {
            RandomUtils.sendUser(sender, "§cError! §cFailed to initiate Userdata fetch!", false);
        }
    }

    private boolean getUserdata(String username, Consumer<String[]> consumer, boolean checkSynchronously) {
        if (!SQLDatabase.checkDisconnection()) {
            return SQLDatabase.getUserdata(username, consumer, checkSynchronously);
        } else {
            return CreateUserdata.getUserdata(username, consumer, checkSynchronously);
        }
    }

    /**
     * userdata is read by position: [0] is the blacklisted flag as text, then name, UUID,
     * addresses and reason at [1] to [4]. Boolean.valueOf is false for anything but "true" in any
     * case, including null.
     */
    private void handleUserdataTasks(CommandSender sender, String username, String[] userdata) {
        if (Boolean.valueOf(userdata[0])) {
            String addresses = userdata[3];
            // An empty address field is shown as the unknown text.
            addresses = addresses.isEmpty() ? CacheConf.UNKNOWN : addresses;
            RandomUtils.sendUser(sender, CacheConf.BLACKLIST_DATA_RETRIEVAL.replace("%username%", userdata[1]).replace("%uuid%", userdata[2]).replace("%address%", addresses).replace("%reason%", userdata[4]), false);
        } else {
            RandomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", username), false);
        }
    }

    private void handleListCommand(CommandSender sender) {
        // The backend delivers the whole list as one preformatted string, inserted into a single
        // message.
        if (!getBlacklist(blacklisted -> RandomUtils.sendUser(sender, CacheConf.ON_THE_BLACKLIST.replace("%blacklisted%", blacklisted), false), true)) {
            RandomUtils.sendUser(sender, "§cError! §cFailed to initiate Blacklist users fetch!", false);
        }
    }

    private boolean getBlacklist(Consumer<String> consumer, boolean checkSynchronously) {
        return !SQLDatabase.checkDisconnection() ? SQLDatabase.getFormatBlacklist(consumer, checkSynchronously) : CreateUserdata.getBlacklist(consumer, checkSynchronously);
    }
}
