/*
 * Dispatches a protection command that ties a player name to an IP address, through the
 * subcommands add, remove, check and list, matched without regard to case. A global localhost
 * setting turns the whole command off before any argument is read. Each subcommand checks its
 * argument count before its permission and validates the name (for add, the address too). It then
 * calls one of four private helpers, which use SQL storage while it is connected and the local
 * userdata store otherwise. Results arrive through callbacks, and a false return from a helper is
 * reported to the sender as an incorrect call.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import geyser.chronantivpn.hu.NameValidation;

import java.util.function.Consumer;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class IPGuardCommands implements CommandExecutor {

    private final Main main;
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final RandomUtils randomUtils;
    private final SQLDatabase sqlDatabase;
    private final CreateUserdata createUserdata;
    private final UuidFetcher uuidFetcher;

    public IPGuardCommands(final Main main) {

        this.main = main;

        // Same short-circuit pattern as the checker command: later getters are skipped once one
        // returns null, and any null shuts the plugin down and throws, so no field is left null.
        if (main == null || (jsonFetcher = main.getJsonFetcher()) == null || (socketFetcher = main.getSocketFetcher()) == null
                || (ipChecker = main.getIPChecker()) == null || (vpnChecker = main.getVPNChecker()) == null
                || (randomUtils = main.getRandomUtils()) == null || (sqlDatabase = main.getSQLDatabase()) == null
                || (createUserdata = main.getCreateUserdata()) == null || (uuidFetcher = main.getUuidFetcher()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPGuardCommands class failed to load!");
        }
    }

    public boolean onCommand(@org.jetbrains.annotations.NotNull final CommandSender sender, @org.jetbrains.annotations.NotNull final Command cmd, @org.jetbrains.annotations.NotNull final String label, @org.jetbrains.annotations.NotNull final String[] split) {

        // Checked before the argument count, so even the help text is hidden while LOCALHOST is
        // set.
        if(CacheConf.LOCALHOST) {
            this.randomUtils.sendUser(sender, CacheConf.FUNCTION_DISABLED, false);
            return true;
        }

        final int checkCommandSize = split.length;

        if(checkCommandSize == 0) {
            this.randomUtils.sendUser(sender, CacheConf.PROTECTION_HELP, false);
            return true;
        }

        if(split[0].equalsIgnoreCase("add")) {

            // add needs exactly three arguments (add, name, address); a wrong count shows the add
            // help even to senders without the permission.
            if(checkCommandSize != 3) {
                this.randomUtils.sendUser(sender, CacheConf.PROTECTION_ADD_HELP, false);
                return true;
            }

            if(this.randomUtils.hasPermission(sender, "chronantivpn.protection.add")) {
                // The raw name is kept for the UUID lookup and for finding the player to kick,
                // while the name from NameValidation is what gets validated, stored and shown in
                // messages.
                final String bedrockUsername = split[1];
                final String username = NameValidation.getUsername(bedrockUsername, false);

                if(!this.uuidFetcher.isValidName(sender, username, true)) return true;

                final String address = split[2];

                if(this.ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID) return true;

                this.randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED, false);

                // The guard is written only inside this UUID callback, so storage is never called
                // for a name whose UUID lookup came back unresolved.
                this.uuidFetcher.getOfflineUuid(sender, bedrockUsername, false, uuid -> {

                        if(this.uuidFetcher.isUnresolved(uuid)) {
                            this.randomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL, false);
                        } else {
                            final boolean success = setGuard(username, uuid, address, saved -> {
                                if(saved) {
                                    // Only a confirmed save kicks the matching player with the
                                    // reconnect message and reports the name and address to the
                                    // sender.
                                    this.randomUtils.disconnect(this.randomUtils.getUser(bedrockUsername), CacheConf.THE_CHARACTER_IS_PROTECTED_RECONNECT);
                                    this.randomUtils.sendUser(sender, CacheConf.PLAYER_SUCCESSFULLY_PROTECTED.replace("%username%", username).replace("%address%", address), false);
                                } else {
                                    this.randomUtils.sendUser(sender, CacheConf.PROTECTION_FAILED.replace("%username%", username), false);
                                }
                            }, true);

                            // success only says whether setGuard accepted the call; the outcome of
                            // the write arrives later through the saved flag.
                            if(!success) this.randomUtils.sendUser(sender, "§cError! §cCalled the §5'setGuard()' §cmethod incorrectly!", false);
                        }
                }, true);
            } else {
                this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", "chronantivpn.protection.add"), false);
            }
            return true;
        }

        if(split[0].equalsIgnoreCase("remove")) {

            // remove accepts two or three arguments; with two, address stays null and is passed on
            // as null, and with three the third argument is the address.
            final boolean checkCommandSize3 = checkCommandSize == 3;

            if(checkCommandSize != 2 && !checkCommandSize3) {
                this.randomUtils.sendUser(sender, CacheConf.PROTECTION_REMOVE_HELP, false);
            } else {
                if (this.randomUtils.hasPermission(sender, "chronantivpn.protection.remove")) {
                    final String username = NameValidation.getUsername(split[1], false);
                    String address = null;

                    if (checkCommandSize3) {
                        address = split[2];
                    }

                    if(!this.uuidFetcher.isValidName(sender, username, true)) return true;

                    // The callback ignores the removal result; the sender is handed to the storage
                    // call instead.
                    final boolean success = removeGuard(sender, username, address, removed -> {}, true);

                    if(!success) this.randomUtils.sendUser(sender, "§cError! §cCalled the §5'removeGuard()' §cmethod incorrectly!", false);
                } else {
                    this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", "chronantivpn.protection.remove"), false);
                }
            }
            return true;
        }

        if(split[0].equalsIgnoreCase("check")) {
            if(checkCommandSize == 2) {
                if(this.randomUtils.hasPermission(sender, "chronantivpn.protection.check")) {
                    final String username = NameValidation.getUsername(split[1], false);

                    if(!this.uuidFetcher.isValidName(sender, username, true)) return true;

                    final boolean success = getIPGuard(username, protection -> {
                        // protection[0] holds the found flag as text, and Boolean.valueOf is true
                        // only for "true" in any letter case, so any other value, null included,
                        // leads to the not-protected message; indexes 1 to 3 hold username, UUID
                        // and address.
                        if(Boolean.valueOf(protection[0])) {
                            this.randomUtils.sendUser(sender,
                                    CacheConf.PROTECTION_DATA_RETRIEVAL
                                            .replace("%username%", protection[1])
                                            .replace("%uuid%", protection[2])
                                            .replace("%address%", protection[3]),
                                    false);
                        } else {
                            this.randomUtils.sendUser(sender, CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username), false);
                        }
                    }, true);

                    if(!success) this.randomUtils.sendUser(sender, "§cError! §cCalled the §5'getIPGuard()' §cmethod incorrectly!", false);
                } else {
                    this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", "chronantivpn.protection.check"), false);
                }
            } else {
                this.randomUtils.sendUser(sender, CacheConf.PROTECTION_CHECK_HELP, false);
            }
            return true;
        }

        if(split[0].equalsIgnoreCase("list")) {
            if(checkCommandSize == 1) {
                if(this.randomUtils.hasPermission(sender, "chronantivpn.protection.list")) {
                    // Each string that storage passes to the callback becomes one
                    // ON_THE_PROTECTION message.
                    final boolean success = getFormatIPGuard(protection -> this.randomUtils.sendUser(sender, CacheConf.ON_THE_PROTECTION.replace("%protected%", protection), false), true);

                    if(!success) this.randomUtils.sendUser(sender, "§cError! §cCalled the §5'getFormatIPGuard()' §cmethod incorrectly!", false);
                } else {
                    this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", "chronantivpn.protection.list"), false);
                }
            } else {
                this.randomUtils.sendUser(sender, CacheConf.PROTECTION_LIST_HELP, false);
            }
            return true;
        }

        // Any other first argument ends here.
        this.randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
        return true;
    }

    // Uses the SQL database while it is connected, the local userdata otherwise
    private boolean setGuard(final String username, final String uuid, final String address, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        if(!this.sqlDatabase.checkDisconnection()) {
            return this.sqlDatabase.setGuard(username, uuid, address, consumer, checkSynchronously);
        } else {
            return this.createUserdata.setGuard(username, uuid, address, consumer, checkSynchronously);
        }
    }

    /**
     * Storage is chosen on every call, so a connection that drops between commands sends later
     * calls to the userdata store; on the SQL side removal goes through removeUsernameGuard.
     */
    private boolean removeGuard(final CommandSender sender, final String username, final String address, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        if(!this.sqlDatabase.checkDisconnection()) {
            return this.sqlDatabase.removeUsernameGuard(sender, username, address, consumer, checkSynchronously);
        } else {
            return this.createUserdata.removeGuard(sender, username, address, consumer, checkSynchronously);
        }
    }

    /**
     * Same routing for a single lookup by name; the callback receives the array that the check
     * branch reads.
     */
    private boolean getIPGuard(final String username, final Consumer<String[]> consumer, final boolean checkSynchronously) {
        if(!this.sqlDatabase.checkDisconnection()) {
            return this.sqlDatabase.getIPGuard(username, consumer, checkSynchronously);
        } else {
            return this.createUserdata.getIPGuard(username, consumer, checkSynchronously);
        }
    }

    /**
     * Same routing for the list, whose callback receives each formatted string.
     */
    private boolean getFormatIPGuard(final Consumer<String> consumer, final boolean checkSynchronously) {
        if(!this.sqlDatabase.checkDisconnection()) {
            return this.sqlDatabase.getFormatIPGuard(consumer, checkSynchronously);
        } else {
            return this.createUserdata.getFormatIPGuard(consumer, checkSynchronously);
        }
    }
}
