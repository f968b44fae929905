/*
 * Implements a player-only command that looks up one IP address and reports its lookup status,
 * country, proxy and VPN results and a socket check. After rejecting the console and checking the
 * permission and argument count, the address must pass IPChecker. A JSON lookup then runs, its
 * callback starts the socket check, and that callback builds the final message, so the three steps
 * always run in that order and the last one sees both results. Tab completion offers the addresses
 * of online players and stored addresses.
 */
package cord.chronantivpn.hu.commands;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.command.ConsoleCommandSender;

public class IPCheckerCommands extends Command implements TabExecutor {
	private final ProxyServer server;
	private final CreateUserdata createUserdata;
	private final JsonFetcher jsonFetcher;
	private final SocketFetcher socketFetcher;
	private final IPChecker ipChecker;
	private final VPNChecker vpnChecker;
	private final RandomUtils randomUtils;

	/**
	 * Uses the same null guard as the blacklist command: a missing dependency shuts the plugin
	 * down and throws, so the fields are never null after construction.
	 */
	public IPCheckerCommands(final Main main, final String command) {
		super(command);
		if (main == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("IPCheckerCommands class failed to load!");
		}

		this.server = main.SERVER;
		if (this.server == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("IPCheckerCommands class failed to load!");
		}

		this.createUserdata = main.getCreateUserdata();
		if (this.createUserdata == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("IPCheckerCommands class failed to load!");
		}

		this.jsonFetcher = main.getJsonFetcher();
		if (this.jsonFetcher == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("IPCheckerCommands class failed to load!");
		}

		this.socketFetcher = main.getSocketFetcher();
		if (this.socketFetcher == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("IPCheckerCommands class failed to load!");
		}

		this.ipChecker = main.getIPChecker();
		if (this.ipChecker == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("IPCheckerCommands class failed to load!");
		}

		this.vpnChecker = main.getVPNChecker();
		if (this.vpnChecker == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("IPCheckerCommands class failed to load!");
		}

		this.randomUtils = main.getRandomUtils();
		if (this.randomUtils == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("IPCheckerCommands class failed to load!");
		}
	}

	@Override
	public void execute(final CommandSender sender, final String[] split) {
		// The console is turned away before the permission check, so it never sees the no-access
		// message.
		if (sender instanceof ConsoleCommandSender) {
			this.randomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE);
			return;
		}

		final String checkPermission = "chronantivpn.checker";
		if (!this.randomUtils.hasPermission(sender, checkPermission)) {
			this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
			return;
		}

		final int checkCommandSize = split.length;
		if (checkCommandSize == 0) {
			this.randomUtils.sendUser(sender, CacheConf.CHECKER_HELP);
			return;
		}

		// Exactly one argument, the address, is accepted; more arguments get the incorrect-command
		// message.
		if (checkCommandSize != 1) {
			this.randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
			return;
		}

		final String address = split[0];
		// Stops here when the result is anything but VALID; this command passes true for the last
		// flag, where the blacklist command passes false.
		if (this.isUnresolved(sender, address)) {
			return;
		}

		this.handleAddressCheck(sender, address);
	}

	private boolean isUnresolved(final CommandSender sender, final String address) {
		if (this.ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID) {
			return true;
		}
		return false;
	}

	private void handleAddressCheck(final CommandSender sender, final String address) {
		final String url = this.jsonFetcher.getWebsiteUrl(address);
		this.randomUtils.sendUser(sender, CacheConf.JSON_DATA_RETRIEVAL_STARTED);
		// A false return means the JSON fetch never started, so the socket step is never reached.
		if (!this.jsonFetcher.getJson(address, 1, url, json -> this.handleJsonTasks(sender, address, json), true)) {
			this.randomUtils.sendUser(sender, "§cError! §cFailed to initiate Json fetch!");
			return;
		}
	}

	/**
	 * The JSON result is carried into the socket callback so that the final message can combine
	 * both results.
	 */
	private void handleJsonTasks(final CommandSender sender, final String address, final JsonObject json) {
		this.randomUtils.sendUser(sender, CacheConf.SOCKET_DATA_RETRIEVAL_STARTED);
		if (!this.socketFetcher.checkSocket(address, checkSocket -> this.handleSocketTasks(sender, address, json, checkSocket), true)) {
			this.randomUtils.sendUser(sender, "§cError! §cFailed to initiate Socket fetch!");
			return;
		}
	}

	private void handleSocketTasks(final CommandSender sender, final String address, final JsonObject json, final Boolean checkSocket) {
		final Boolean checkStatus = this.jsonFetcher.checkStatus(json);
		final String status = this.randomUtils.getBoolean(checkStatus);
		final String socket = this.randomUtils.getBoolean(checkSocket);
		// A failed status sends the short message with placeholders {0} to {2} only; the country,
		// proxy and VPN fields are filled only when the status succeeded.
		if (!checkStatus) {
			this.randomUtils.sendUser(sender, CacheConf.USER_CHECK_UNSUCCESSFUL.replace("{0}", address).replace("{1}", status).replace("{2}", socket));
		} else {
			// The ISO code is derived from the JSON result and then used twice, once as text for
			// {3} and once for the country check in {2}.
			final String isocode = this.vpnChecker.getIsoCode(this.jsonFetcher.getJsonResult(json, address));
			this.randomUtils.sendUser(sender, CacheConf.USER_CHECK_SUCCESSFUL.replace("{0}", address).replace("{1}", status).replace("{2}", this.randomUtils.getBoolean(this.vpnChecker.checkCOUNTRY(isocode))).replace("{3}", isocode).replace("{4}", this.randomUtils.getBoolean(this.vpnChecker.checkUsePROXY(this.jsonFetcher.getJsonResult(json, address), address))).replace("{5}", this.randomUtils.getBoolean(this.vpnChecker.checkUseVPN(this.jsonFetcher.getJsonResult(json, address), address))).replace("{6}", socket));
		}
	}

	@Override
	public Iterable<String> onTabComplete(final CommandSender sender, final String[] split) {
		// Suggests only for the first argument and only to holders of chronantivpn.checker,
		// merging online players' host addresses and stored addresses into one set without
		// duplicates.
		if ((split.length == 1) && this.randomUtils.hasPermission(sender, "chronantivpn.checker")) {
			final Set<String> addresses = new HashSet<>();
			this.server.getPlayers().forEach(online -> {
				final InetAddress address = online.getAddress().getAddress();
				if (address != null) {
					addresses.add(address.getHostAddress());
				}
			});
			this.createUserdata.getAddresses().forEach(address -> {
				addresses.addAll(address);
			});
			return addresses;
		}
		return new ArrayList<>();
	}
}
