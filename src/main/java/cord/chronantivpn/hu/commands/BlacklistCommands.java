/*
 * Implements a proxy command for managing a player blacklist, with add, remove, check and list
 * subcommands and tab completion for them. execute first requires a base permission, then checks
 * the subcommand's own permission and argument count through checkPermissionAndCommand before
 * calling a handler. Each handler validates the name and asks the store for data through a
 * callback. The store is the SQL database while checkDisconnection returns false, and otherwise
 * the userdata configuration held by CreateUserdata. Final results and failures are sent to the
 * sender from those callbacks rather than from execute itself.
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
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.tab.CheckSubCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.config.Configuration;

public class BlacklistCommands extends Command implements TabExecutor {
	private final ProxyServer server;
	private final IPChecker ipChecker;
	private final UuidFetcher uuidFetcher;
	private final CreateUserdata createUserdata;
	private final RandomUtils randomUtils;
	private final SQLDatabase sqlDatabase;
	/**
	 * Holds the subcommands whose second argument is a username, so tab completion knows when to
	 * offer names; "list" is absent because it takes no argument.
	 */
	private final List<String> subCommands;

	/**
	 * Pulls every dependency from main and, if any is null, shuts the plugin down and throws, so a
	 * built instance never holds a null field. Passing null as the permission leaves access
	 * control to the checks in execute.
	 */
	public BlacklistCommands(final Main main, final String command, final String... aliases) {
		super(command, null, aliases);
		if (main == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("BlacklistCommands class failed to load!");
		}

		this.server = main.SERVER;
		if (this.server == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("BlacklistCommands class failed to load!");
		}

		this.createUserdata = main.getCreateUserdata();
		if (this.createUserdata == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("BlacklistCommands class failed to load!");
		}

		this.ipChecker = main.getIPChecker();
		if (this.ipChecker == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("BlacklistCommands class failed to load!");
		}

		this.uuidFetcher = main.getUuidFetcher();
		if (this.uuidFetcher == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("BlacklistCommands class failed to load!");
		}

		this.randomUtils = main.getRandomUtils();
		if (this.randomUtils == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("BlacklistCommands class failed to load!");
		}

		this.sqlDatabase = main.getSQLDatabase();
		if (this.sqlDatabase == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("BlacklistCommands class failed to load!");
		}

		this.subCommands = new ArrayList<>();
		this.subCommands.add("add");
		this.subCommands.add("remove");
		this.subCommands.add("check");
	}

	@Override
	public void execute(final CommandSender sender, final String[] split) {
		// Every subcommand needs this help permission first, so a sender without it only gets the
		// no-access message, even for arguments that would otherwise be valid.
		String checkPermission = "chronantivpn.blacklist.help";
		if (!this.randomUtils.hasPermission(sender, checkPermission)) {
			this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
			return;
		}

		final int checkCommandSize = split.length;
		if (checkCommandSize == 0) {
			this.randomUtils.sendUser(sender, CacheConf.BLACKLIST_HELP);
			return;
		}

		final String subCommand = split[0].toLowerCase();
		// remove and check need exactly a name (length 2), list needs no argument (length 1), and
		// add accepts 2 or more so that an optional address and reason can follow.
		final boolean checkCommandCorrect = (checkCommandSize == 2);
		// Built from the lowercased token, so "Check" needs chronantivpn.blacklist.check; an
		// unknown token never uses it and falls through to the incorrect-command message below.
		checkPermission = "chronantivpn.blacklist." + subCommand;
		switch (subCommand) {
		case "add":
			if (this.checkPermissionAndCommand(sender, checkPermission, (checkCommandSize >= 2))) {
				this.handleAddCommand(sender, checkCommandSize, split);
			}
			return;

		case "remove":
			if (this.checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
				this.handleRemoveCommand(sender, split[1]);
			}
			return;

		case "check":
			if (this.checkPermissionAndCommand(sender, checkPermission, checkCommandCorrect)) {
				this.handleCheckCommand(sender, split[1]);
			}
			return;

		case "list":
			if (this.checkPermissionAndCommand(sender, checkPermission, (checkCommandSize == 1))) {
				this.handleListCommand(sender);
			}
			return;
		}
		this.randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
	}

	/**
	 * Checks the permission before the argument condition, so a sender who lacks the permission
	 * sees only the no-access message even if the arguments are also wrong; returns true only when
	 * both pass.
	 */
	private boolean checkPermissionAndCommand(final CommandSender sender, final String permission, final boolean condition) {
		if (!this.randomUtils.hasPermission(sender, permission)) {
			this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", permission));
			return false;
		}

		if (!condition) {
			this.randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
			return false;
		}
		return true;
	}

	/**
	 * Runs the bedrock-name check, name validation, address validation and reason extraction in
	 * order, then starts the UUID fetch, whose callback continues in handleCreateUuidTasks.
	 */
	private void handleAddCommand(final CommandSender sender, final int checkCommandSize, final String[] split) {
		final String bedrockUsername = split[1];
		final ProxiedPlayer user = this.randomUtils.getUser(bedrockUsername);
		if (!this.checkBedrockUsername(sender, user, bedrockUsername)) {
			return;
		}

		final String username = NameValidation.getUsername(bedrockUsername, true);
		if (!this.uuidFetcher.isValidName(sender, username, true)) {
			return;
		}

		// With no third argument the address becomes the UNKNOWN placeholder, which then goes
		// through the same validation as a typed address.
		final String address = (checkCommandSize > 2) ? split[2] : CacheConf.UNKNOWN;
		final boolean unresolved = this.isUnresolved(sender, address);
		final int index = this.getIndex(unresolved);
		final String reason = this.randomUtils.getReason(index, split);
		this.randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);
		// A false return means the fetch could not be started, so the callback will not run and
		// the sender is told here instead.
		if (!this.uuidFetcher.getOfflineUuid(user, bedrockUsername, false, uuid -> this.handleCreateUuidTasks(sender, user, username, uuid, address, reason, unresolved), true)) {
			this.randomUtils.sendUser(sender, "§cError! §cFailed to initiate UUID fetch!");
		}
	}

	/**
	 * Returns false in only one case: the typed name has no prefix, no player is online under that
	 * exact name, and the prefixed name belongs to an online player that checkBedrock accepts. The
	 * sender is then told to use that prefixed name; every other path allows the add.
	 */
	private boolean checkBedrockUsername(final CommandSender sender, ProxiedPlayer bedrockUser, final String bedrockUsername) {
		if (bedrockUser != null) {
			return true;
		}

		final String usernamePrefix = NameValidation.getUsernamePrefix();
		if (usernamePrefix == null) {
			return true;
		}

		if (bedrockUsername.startsWith(usernamePrefix)) {
			return true;
		}

		bedrockUser = this.randomUtils.getUser(usernamePrefix + bedrockUsername);
		if (!NameValidation.checkBedrock(bedrockUser)) {
			return true;
		}

		this.randomUtils.sendError(sender, CacheConf.USE_THIS_BEDROCK_USERNAME.replace("%bedrock%", bedrockUser.getName()));
		return false;
	}

	private boolean isUnresolved(final CommandSender sender, final String address) {
		// Any result other than VALID counts as unresolved, which both moves the reason index and
		// stops the address from being stored as blocked.
		if (this.ipChecker.isUnresolved(sender, address, true, false) != IPChecker.IPValidator.VALID) {
			return true;
		}
		return false;
	}

	private int getIndex(final boolean unresolved) {
		return unresolved ? 2 : 3;
	}

	private void handleCreateUuidTasks(final CommandSender sender, final ProxiedPlayer user, final String username, final String uuid, final String address, final String reason, final boolean unresolved) {
		// A UUID that uuidFetcher reports as unresolved stops the add before anything is written.
		if (!this.uuidFetcher.isUnresolved(uuid)) {
			// True only when LOCALHOST is off and the address validated. It is passed to the store
			// and also decides whether the confirmation shows the address or UNKNOWN.
			final boolean checkAddressBlocked = (!CacheConf.LOCALHOST && !unresolved);
			// There are two failure paths with the same message: the store call cannot start
			// (false return), or it starts and later reports successful as false.
			if (!this.userdataCreate(username, uuid, address, reason, checkAddressBlocked, successful -> this.handleCreateSuccessTasks(sender, user, username, uuid, address, reason, successful, unresolved, checkAddressBlocked), true)) {
				this.randomUtils.sendUser(sender, "§8[§3»§8] §bFailed to blacklist, as the data could not be saved!");
			}
		} else {
			this.randomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL);
		}
	}

	private void handleCreateSuccessTasks(final CommandSender sender, ProxiedPlayer user, final String username, final String uuid, final String address, final String reason, final boolean successful, final boolean unresolved, final boolean checkAddressBlocked) {
		if (!successful) {
			this.randomUtils.sendUser(sender, "§8[§3»§8] §bFailed to blacklist, as the data could not be saved!");
			return;
		}

		// If disconnecting the name as given returns false and a prefix is configured that the
		// name lacks, the prefixed name is tried, so a player online under either form is kicked.
		if (!this.randomUtils.disconnect(user, reason)) {
			final String usernamePrefix = NameValidation.getUsernamePrefix();
			if ((usernamePrefix != null) && !username.startsWith(usernamePrefix)) {
				final String bedrockUsername = usernamePrefix + username;
				user = this.randomUtils.getUser(bedrockUsername);
				this.randomUtils.disconnect(user, reason);
			}
		}
		this.randomUtils.sendUser(sender, CacheConf.ADDED_TO_THE_BLACKLIST.replace("%name%", username).replace("%address%", checkAddressBlocked ? address : CacheConf.UNKNOWN).replace("%reason%", reason));
		// The sender gets the full details, while the broadcast names only the player and the
		// sender.
		this.randomUtils.broadcast(sender, CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", username).replace("%sender%", this.randomUtils.getName(sender)));
	}

	private boolean userdataCreate(final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
		// checkSynchronously reaches only the SQL path; the configuration fallback works on the
		// Configuration returned by createUserdata.getUserdata().
		return !this.sqlDatabase.checkDisconnection() ? this.sqlDatabase.setBlacklist(username, uuid, address, reason, checkAddressBlocked, consumer, checkSynchronously) : this.createUserdata.userdataCreate(this.createUserdata.getUserdata(), username, uuid, address, reason, checkAddressBlocked, consumer);
	}

	/**
	 * Unlike add, the name goes to getUsername with false and no UUID is fetched. Removal is a
	 * two-step callback chain: first an existence check, then the delete.
	 */
	private void handleRemoveCommand(final CommandSender sender, final String bedrockUsername) {
		final String username = NameValidation.getUsername(bedrockUsername, false);
		if (!this.uuidFetcher.isValidName(sender, username, true)) {
			return;
		}
		// The same Configuration object goes to both the existence check and the delete, so the
		// fallback path reads and writes one snapshot.
		final Configuration conf = this.createUserdata.getUserdata();
		if (!this.avaliableUsername(conf, username, blacklisted -> this.handleBlacklistedTasks(conf, sender, username, blacklisted), true)) {
			this.randomUtils.sendUser(sender, "§cError! §cFailed to initiate Blacklisted fetch!");
		}
	}

	private void handleBlacklistedTasks(final Configuration conf, final CommandSender sender, final String username, final boolean blacklisted) {
		// Only a listed name reaches the delete, so removing an absent name reports it as not on
		// the blacklist instead of attempting a deletion.
		if (!blacklisted) {
			this.randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", username));
			return;
		}

		this.handleRemoveUuidTasks(conf, sender, username);
	}

	private boolean avaliableUsername(final Configuration conf, final String username, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
		return !this.sqlDatabase.checkDisconnection() ? this.sqlDatabase.availableUserdata(username, consumer, checkSynchronously) : this.createUserdata.avaliableUserdata(conf, username, consumer);
	}

	private void handleRemoveUuidTasks(final Configuration conf, final CommandSender sender, final String username) {
		// As with add, both a failed start and a successful value of false produce the same
		// could-not-be-deleted message.
		if (!this.userdataClear(conf, username, successful -> this.handleRemoveSuccessTasks(conf, sender, username, successful), true)) {
			this.randomUtils.sendUser(sender, "§8[§3»§8] §bFailed to remove from the blacklist, as the data could not be deleted!");
		}
	}

	private void handleRemoveSuccessTasks(final Configuration conf, final CommandSender sender, final String username, final boolean successful) {
		if (!successful) {
			this.randomUtils.sendUser(sender, "§8[§3»§8] §bFailed to remove from the blacklist, as the data could not be deleted!");
			return;
		}

		this.randomUtils.sendUser(sender, CacheConf.REMOVED_TO_THE_BLACKLIST.replace("%name%", username));
		this.randomUtils.broadcast(sender, CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", username).replace("%sender%", this.randomUtils.getName(sender)));
	}

	private boolean userdataClear(final Configuration conf, final String username, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
		return !this.sqlDatabase.checkDisconnection() ? this.sqlDatabase.removeBlacklist(username, consumer, checkSynchronously) : this.createUserdata.userdataClear(conf, username, consumer);
	}

	private void handleCheckCommand(final CommandSender sender, final String bedrockUsername) {
		final String username = NameValidation.getUsername(bedrockUsername, false);
		if (!this.uuidFetcher.isValidName(sender, username, true)) {
			return;
		}
		// The callback receives a String array from either store, read by position in
		// handleUserdataTasks.
		if (!this.getUserdata(username, userdata -> this.handleUserdataTasks(sender, username, userdata), true)) {
			this.randomUtils.sendUser(sender, "§cError! §cFailed to initiate Userdata fetch!");
		}
	}

	private boolean getUserdata(final String username, final Consumer<String[]> consumer, final boolean checkSynchronously) {
		return !this.sqlDatabase.checkDisconnection() ? this.sqlDatabase.getUserdata(username, consumer, checkSynchronously) : this.createUserdata.getUserdata(username, consumer);
	}

	private void handleUserdataTasks(final CommandSender sender, final String username, final String[] userdata) {
		// Array layout as read: [0] a flag, true only for "true" in any case via Boolean.valueOf,
		// then [1] username, [2] uuid, [3] address and [4] reason. The reply uses the stored
		// username, not the typed one.
		if (Boolean.valueOf(userdata[0])) {
			final String addresses = userdata[3];
			// An empty stored address is shown as the UNKNOWN placeholder.
			final String address = addresses.isEmpty() ? CacheConf.UNKNOWN : addresses;
			this.randomUtils.sendUser(sender, CacheConf.BLACKLIST_DATA_RETRIEVAL.replace("%username%", userdata[1]).replace("%uuid%", userdata[2]).replace("%address%", address).replace("%reason%", userdata[4]));
		} else {
			this.randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", username));
		}
	}

	private void handleListCommand(final CommandSender sender) {
		// The callback receives one preformatted string that is inserted whole into the
		// ON_THE_BLACKLIST message.
		if (!this.getBlacklist(blacklisted -> this.randomUtils.sendUser(sender, CacheConf.ON_THE_BLACKLIST.replace("%blacklisted%", blacklisted)), true)) {
			this.randomUtils.sendUser(sender, "§cError! §cFailed to initiate Blacklist users fetch!");
		}
	}

	private boolean getBlacklist(final Consumer<String> consumer, final boolean checkSynchronously) {
		return !this.sqlDatabase.checkDisconnection() ? this.sqlDatabase.getFormatBlacklist(consumer, checkSynchronously) : this.createUserdata.getBlacklist(consumer);
	}

	@Override
	public Iterable<String> onTabComplete(final CommandSender sender, final String[] split) {
		// For the first argument, suggests only the subcommands the sender holds permission for,
		// including list even though the subCommands field omits it.
		final int checkCommandSize = split.length;
		if (checkCommandSize == 1) {
			final List<String> subCommands = new ArrayList<>();
			if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
				subCommands.add("add");
			}
			if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
				subCommands.add("remove");
			}
			if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
				subCommands.add("check");
			}
			if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) {
				subCommands.add("list");
			}
			return subCommands;
		}
		final String subCommand = split[0];
		// The permission is built from the token as typed, while the add comparison below
		// lowercases it.
		final boolean checkPermission = this.randomUtils.hasPermission(sender, "chronantivpn.blacklist." + subCommand);
		// In the third position after add, suggests addresses: the host addresses of online
		// players plus every stored address, with duplicates removed by the HashSet.
		if ((checkCommandSize == 3) && subCommand.toLowerCase().equals("add") && checkPermission) {
			final Set<String> addresses = new HashSet<>();
			this.server.getPlayers().forEach(online -> {
				final InetAddress address = online.getAddress().getAddress();
				// InetSocketAddress.getAddress returns null for an unresolved address, so such
				// players add nothing.
				if (address != null) {
					addresses.add(address.getHostAddress());
				}
			});
			// Each element from getAddresses is itself a collection, so addAll merges them into
			// the single set.
			this.createUserdata.getAddresses().forEach(address -> {
				addresses.addAll(address);
			});
			return addresses;
		}

		// In the second position of a name-taking subcommand, suggests online player names
		// together with stored usernames.
		if ((checkCommandSize == 2) && CheckSubCommands.checkSubCommands(subCommand, this.subCommands) && checkPermission) {
			final Set<String> usernames = new HashSet<>();
			this.server.getPlayers().forEach(online -> {
				usernames.add(online.getName());
			});
			this.createUserdata.getUsernames().forEach(username -> usernames.add(username));
			return usernames;
		}
		// Any other position gets an empty list, so nothing is suggested.
		return new ArrayList<>();
	}
}
