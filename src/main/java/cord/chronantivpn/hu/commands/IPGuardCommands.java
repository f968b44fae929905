/*
 * Implements a proxy command whose add, remove, check and list subcommands bind a username to an
 * IP address, inspect that binding and list all bindings, plus tab completion for it. execute
 * checks argument count, permission, the name and (for add) the address, then calls one of four
 * private helpers. Each helper uses the SQL database when it reports no disconnection and the
 * userdata store otherwise, and reports back through a callback. The constructor takes every
 * collaborator from main and shuts down and throws if any is missing. Tab completion offers the
 * subcommands the sender may use, then online player names or addresses depending on argument
 * position.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import geyser.chronantivpn.hu.NameValidation;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import org.jetbrains.annotations.NotNull;

/**
 * Protection management command for configured usernames.
 */
@SuppressWarnings("NullableProblems")
public class IPGuardCommands extends Command implements TabExecutor {

    private final Main main;
    private final ProxyServer server;
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final RandomUtils randomUtils;
    private final SQLDatabase sqlDatabase;
    private final CreateUserdata createUserdata;
    private final UuidFetcher uuidFetcher;

    /**
     * Subcommands whose second argument (args length 2) is completed with online player names:
     * add, remove and check.
     */
    private final List<String> subCommandsTwoArgs;
    /**
     * Subcommands whose third argument (args length 3) is completed with online player addresses:
     * add and remove.
     */
    private final List<String> subCommandsThreeArgs;

    /**
     * The permission passed to the parent is null, so the proxy does not gate the command itself;
     * execute checks a separate permission for each subcommand.
     */
    public IPGuardCommands(Main main, String command, String... alias) {
        super(command, null, alias);

        this.main = main;

        // Each field is assigned inside its own condition, and every failing branch calls
        // ShutdownUtils.shutdown() and then throws, so a constructed instance never holds a null
        // collaborator.
        if (main != null) {
            if ((this.server = main.SERVER) != null) {
                if ((this.jsonFetcher = main.getJsonFetcher()) != null) {
                    if ((this.socketFetcher = main.getSocketFetcher()) != null) {
                        if ((this.ipChecker = main.getIPChecker()) != null) {
                            if ((this.vpnChecker = main.getVPNChecker()) != null) {
                                if ((this.randomUtils = main.getRandomUtils()) != null) {
                                    if ((this.sqlDatabase = main.getSQLDatabase()) != null) {
                                        if ((this.createUserdata = main.getCreateUserdata()) != null) {
                                            if ((this.uuidFetcher = main.getUuidFetcher()) != null) {
                                                (this.subCommandsTwoArgs = new ArrayList<>()).add("add");
                                                this.subCommandsTwoArgs.add("remove");
                                                this.subCommandsTwoArgs.add("check");
                                                (this.subCommandsThreeArgs = new ArrayList<>()).add("add");
                                                this.subCommandsThreeArgs.add("remove");
                                            } else { ShutdownUtils.shutdown(); throw new NullPointerException("IPGuardCommands class failed to load!"); }
                                        } else { ShutdownUtils.shutdown(); throw new NullPointerException("IPGuardCommands class failed to load!"); }
                                    } else { ShutdownUtils.shutdown(); throw new NullPointerException("IPGuardCommands class failed to load!"); }
                                } else { ShutdownUtils.shutdown(); throw new NullPointerException("IPGuardCommands class failed to load!"); }
                            } else { ShutdownUtils.shutdown(); throw new NullPointerException("IPGuardCommands class failed to load!"); }
                        } else { ShutdownUtils.shutdown(); throw new NullPointerException("IPGuardCommands class failed to load!"); }
                    } else { ShutdownUtils.shutdown(); throw new NullPointerException("IPGuardCommands class failed to load!"); }
                } else { ShutdownUtils.shutdown(); throw new NullPointerException("IPGuardCommands class failed to load!"); }
            } else { ShutdownUtils.shutdown(); throw new NullPointerException("IPGuardCommands class failed to load!"); }
        } else {
            // A null main fails the same way as any missing collaborator below it.
            ShutdownUtils.shutdown();

            throw new NullPointerException("IPGuardCommands class failed to load!");
        }
    }

    @Override
    public void execute(@NotNull CommandSender sender, @NotNull String[] args) {
        // While CacheConf.LOCALHOST is set, every invocation only answers FUNCTION_DISABLED.
        if (!CacheConf.LOCALHOST) {
            int checkCommandSize = args.length;
            // A bare command with no arguments prints the general protection help.
            if (checkCommandSize == 0) {
                randomUtils.sendUser(sender, CacheConf.PROTECTION_HELP);
                return;
            }

            if (args[0].equalsIgnoreCase("add")) {
                if (checkCommandSize == 3) {
                    if (randomUtils.hasPermission(sender, "chronantivpn.protection.add")) {
                        // The raw args[1] is kept for the UUID lookup and for finding the online
                        // player, while the value from NameValidation.getUsername is validated,
                        // stored and shown in messages.
                        String bedrockUsername = args[1];
                        String username = NameValidation.getUsername(bedrockUsername, false);

                        if (uuidFetcher.isValidName(sender, username, true)) {
                            String address = args[2];

                            // Only a VALID result continues; any other result ends the command
                            // here with no further message from this method.
                            if (ipChecker.isUnresolved(sender, address, true, true) == IPChecker.IPValidator.VALID) {
                                randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);

                                // The UUID is looked up from the raw name, and the rest of the add
                                // flow runs inside the callback; an unresolved UUID reports that
                                // retrieval failed and stores nothing.
                                uuidFetcher.getOfflineUuid(sender, bedrockUsername, false, uuid -> {
                                    if (!uuidFetcher.isUnresolved(uuid)) {
                                        // Two separate outcomes: the boolean returned by setGuard
                                        // says whether the call was accepted, while the flag
                                        // passed to the callback says whether saving worked. On
                                        // success the online player with the raw name is
                                        // disconnected with a reconnect message, so the new
                                        // binding applies to their next login.
                                        if (!setGuard(username, uuid, address, success -> {
                                            if (success) {
                                                randomUtils.disconnect(randomUtils.getUser(bedrockUsername), CacheConf.THE_CHARACTER_IS_PROTECTED_RECONNECT);

                                                randomUtils.sendUser(sender, CacheConf.PLAYER_SUCCESSFULLY_PROTECTED.replace("%username%", username).replace("%address%", address));
                                            } else randomUtils.sendUser(sender, CacheConf.PROTECTION_FAILED.replace("%username%", username));
                                        }, true)) {
                                            // Reached only when setGuard returns false, not when
                                            // saving fails.
                                            randomUtils.sendUser(sender, "§cError! §cCalled the §5'setGuard()' §cmethod incorrectly!");
                                        }
                                    } else randomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL);
                                }, true);
                            }
                        }
                    } else randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", "chronantivpn.protection.add"));
                } else randomUtils.sendUser(sender, CacheConf.PROTECTION_ADD_HELP);
            } else if (args[0].equalsIgnoreCase("remove")) {
                boolean hasAddress;
                if (!(hasAddress = (checkCommandSize == 3)) && checkCommandSize != 2) {
                    randomUtils.sendUser(sender, CacheConf.PROTECTION_REMOVE_HELP);
                } else {
                    if (randomUtils.hasPermission(sender, "chronantivpn.protection.remove")) {
                        String username = NameValidation.getUsername(args[1], false);
                        // Stays null for the two-argument form and is passed on as null.
                        String address = null;

                        if (hasAddress) {
                            address = args[2];
                        }

                        if (uuidFetcher.isValidName(sender, username, true)) {
                            // The callback ignores the result; this method sends its own message
                            // only when removeGuard returns false.
                            if (!removeGuard(sender, username, address, success -> { }, true)) {
                                randomUtils.sendUser(sender, "§cError! §cCalled the §5'removeGuard()' §cmethod incorrectly!");
                            }
                        }
                    } else randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", "chronantivpn.protection.remove"));
                }
            } else if (args[0].equalsIgnoreCase("check")) {
                // check needs exactly two arguments: check <name>.
                if (checkCommandSize == 2) {
                    if (randomUtils.hasPermission(sender, "chronantivpn.protection.check")) {
                        String username = NameValidation.getUsername(args[1], false);

                        if (uuidFetcher.isValidName(sender, username, true)) {
                            if (!getIPGuard(username, protection -> {
                                // The callback array holds a flag at index 0, then username, uuid
                                // and address at indexes 1 to 3. Boolean.valueOf is true only for
                                // the text "true" in any case, so any other value, including null,
                                // takes the not-protected branch.
                                if (Boolean.valueOf(protection[0])) {
                                    randomUtils.sendUser(sender, CacheConf.PROTECTION_DATA_RETRIEVAL.replace("%username%", protection[1]).replace("%uuid%", protection[2]).replace("%address%", protection[3]));
                                } else {
                                    randomUtils.sendUser(sender, CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username));
                                }
                            }, true)) {
                                randomUtils.sendUser(sender, "§cError! §cCalled the §5'getIPGuard()' §cmethod incorrectly!");
                            }
                        }
                    } else randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", "chronantivpn.protection.check"));
                } else randomUtils.sendUser(sender, CacheConf.PROTECTION_CHECK_HELP);
            } else if (args[0].equalsIgnoreCase("list")) {
                // list takes no extra arguments; "list x" prints the list help.
                if (checkCommandSize == 1) {
                    if (randomUtils.hasPermission(sender, "chronantivpn.protection.list")) {
                        // Each string delivered to the callback is sent as its own
                        // ON_THE_PROTECTION message.
                        if (!getFormatIPGuard(protection -> randomUtils.sendUser(sender, CacheConf.ON_THE_PROTECTION.replace("%protected%", protection)), true)) {
                            randomUtils.sendUser(sender, "§cError! §cCalled the §5'getFormatIPGuard()' §cmethod incorrectly!");
                        }
                    } else randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", "chronantivpn.protection.list"));
                } else randomUtils.sendUser(sender, CacheConf.PROTECTION_LIST_HELP);
            } else randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY.replace("%permission%", "chronantivpn.protection.list"));
        } else randomUtils.sendUser(sender, CacheConf.FUNCTION_DISABLED);
    }

    /**
     * IPGuard setting method. The guard settings are stored in a SQL database or in the userdata
     *
     * @param username  IPGuard save
     * @param uuid      IPGuard save
     * @param address   IPGuard save
     * @param consumer IPGuard save response
     * @param checkSynchronously Synchronously running method on current thread
     * @return IPGuard saved response
     */
    private boolean setGuard(String username, String uuid, String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        // A true checkDisconnection sends the call to the userdata store, which is not given the
        // checkSynchronously flag.
        if (!sqlDatabase.checkDisconnection()) {
            return sqlDatabase.setGuard(username, uuid, address, consumer, checkSynchronously);
        } else {
            return createUserdata.setGuard(username, uuid, address, consumer);
        }
    }

    /**
     * Method for removing the IPGuard settings you have set
     *
     * @param sender     For various information
     * @param username   IPGuard save
     * @param address    IPGuard save
     * @param consumer IPGuard save response
     * @param checkSynchronously Synchronously running method on current thread
     * @return IPGuard saved response
     */
    private boolean removeGuard(CommandSender sender, String username, String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        // Same store choice as setGuard; only the SQL path receives checkSynchronously, and both
        // paths receive the sender.
        if (!sqlDatabase.checkDisconnection()) {
            return sqlDatabase.removeUsernameGuard(sender, username, address, consumer, checkSynchronously);
        } else {
            return createUserdata.removeGuard(sender, username, address, consumer);
        }
    }

    /**
     * Method for retrieving the defined IPGuard settings
     *
     * @param username  IPGuard save
     * @param consumer IPGuard save response
     * @param checkSynchronously Synchronously running method on current thread
     * @return IPGuard saved response
     */
    private boolean getIPGuard(String username, Consumer<String[]> consumer, boolean checkSynchronously) {
        // Reads from whichever store checkDisconnection selects at call time, so a binding saved
        // to one store is looked up in whichever store is selected at the moment of this call.
        if (!sqlDatabase.checkDisconnection()) {
            return sqlDatabase.getIPGuard(username, consumer, checkSynchronously);
        } else {
            return createUserdata.getIPGuard(username, consumer);
        }
    }

    /**
     * Method for beautifully listing IPGuard settings
     *
     * @param consumer IPGuard listing response
     * @param checkSynchronously Synchronously running method on current thread
     * @return IPGuard settings results after processing
     */
    private boolean getFormatIPGuard(Consumer<String> consumer, boolean checkSynchronously) {
        // The SQL path may run on the current thread or not depending on checkSynchronously; the
        // userdata path has no such option.
        if (!sqlDatabase.checkDisconnection()) {
            return sqlDatabase.getFormatIPGuard(consumer, checkSynchronously);
        } else {
            return createUserdata.getFormatIPGuard(consumer);
        }
    }

    /**
     * Suggestions depend on args length: 1 gives subcommands, 2 gives player names, 3 gives player
     * addresses, and any other length gives an empty list.
     */
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        int checkCommandSize = args.length;

        // Only subcommands the sender has permission for are offered; list appears here even
        // though it takes no further arguments.
        if (checkCommandSize == 1) {
            List<String> subCommands = new ArrayList<>();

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

        String subCommand = args[0];
        // The permission name is built from args[0] exactly as typed, for example
        // "chronantivpn.protection.remove"; both this permission and the subcommand list check
        // below must pass before anything is suggested.
        boolean checkPermission = randomUtils.hasPermission(sender, "chronantivpn.protection." + subCommand);

        if (checkCommandSize == 3) {
            if (CheckSubCommands.checkSubCommands(subCommand, subCommandsThreeArgs) && checkPermission) {
                // A HashSet drops repeats, so players sharing an address give one suggestion; the
                // order of suggestions is not fixed.
                Set<String> addresses = new HashSet<>();

                server.getPlayers().forEach(online -> {
                    InetAddress address;

                    // InetSocketAddress.getAddress returns null for an unresolved address, and
                    // such players are skipped.
                    if ((address = online.getAddress().getAddress()) != null) {
                        addresses.add(address.getHostAddress());
                    }
                });
                return addresses;
            } else return new ArrayList<>();
        } else if (checkCommandSize == 2) {
            if (CheckSubCommands.checkSubCommands(subCommand, subCommandsTwoArgs) && checkPermission) {
                // Player names are collected into a set, so a name can appear at most once.
                Set<String> usernames = new HashSet<>();

                server.getPlayers().forEach(online -> {
                    usernames.add(online.getName());
                });
                return usernames;
            } else return new ArrayList<>();
        } else {
            // Four or more arguments get no suggestions.
            return new ArrayList<>();
        }
    }
}
