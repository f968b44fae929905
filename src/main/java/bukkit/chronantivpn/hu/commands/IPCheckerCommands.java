/*
 * Handles a one-argument player command that reports on an IP address. It first turns away console
 * senders, senders without the checker permission and wrong argument counts, then validates the
 * address. After that it chains two fetches: the JSON lookup's callback starts the socket check,
 * and the socket check's callback builds the report, so the report is only built once both results
 * exist. Each stage tells the sender that it has started. A stage whose fetch cannot be started
 * ends the chain with an error message.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import com.google.gson.JsonObject;

import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class IPCheckerCommands implements CommandExecutor {

    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final RandomUtils randomUtils;

    public IPCheckerCommands(final Main main) {
        // Each getter runs only if every earlier one returned non-null, because the assignments
        // sit inside the short-circuit condition; any null stops the plugin and then throws, so a
        // constructed instance never holds a null helper.
        if (main == null || (jsonFetcher = main.getJsonFetcher()) == null || (socketFetcher = main.getSocketFetcher()) == null
                || (ipChecker = main.getIPChecker()) == null || (vpnChecker = main.getVPNChecker()) == null
                || (randomUtils = main.getRandomUtils()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPCheckerCommands class failed to load!");
        }
    }

    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] split) {

        // Console is refused before the permission check, so it gets this message whether or not
        // it holds the permission.
        if(sender instanceof ConsoleCommandSender) {
            this.randomUtils.sendUser(sender, CacheConf.YOU_CANNOT_SEND_COMMANDS_FROM_THE_CONSOLE, false);
            return true;
        }

        final String checkPermission = "chronantivpn.checker";

        if(!this.randomUtils.hasPermission(sender, checkPermission)) {
            this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission), false);
            return true;
        }

        final int checkCommandSize = split.length;

        // No arguments shows the help; two or more is a usage error, which leaves exactly one
        // argument, the address.
        if(checkCommandSize == 0) {
            this.randomUtils.sendUser(sender, CacheConf.CHECKER_HELP, false);
            return true;
        }

        if(checkCommandSize != 1) {
            this.randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY, false);
            return true;
        }

        final String address = split[0];
        // Any validator result other than VALID stops here, and this class sends nothing further.
        if(isUnresolved(sender, address)) return true;

        handleAddressCheck(sender, address);

        // Returning true on every path keeps Bukkit from printing the command's usage text.
        return true;
    }

    private boolean isUnresolved(final CommandSender sender, final String address) {
        if(this.ipChecker.isUnresolved(sender, address, true, true) != IPChecker.IPValidator.VALID) return true;
        return false;
    }

    private void handleAddressCheck(final CommandSender sender, final String address) {
        final String url = this.jsonFetcher.getWebsiteUrl(address);

        this.randomUtils.sendUser(sender, CacheConf.JSON_DATA_RETRIEVAL_STARTED, false);

        // A false return means the JSON fetch could not be started; the sender gets this error and
        // nothing more is done here.
        if(!this.jsonFetcher.getJson(address, 1, url, json -> handleJsonTasks(sender, address, json), true)) {
            this.randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Json fetch!", false);
            return;
        }
    }

    private void handleJsonTasks(final CommandSender sender, final String address, final JsonObject json) {
        this.randomUtils.sendUser(sender, CacheConf.SOCKET_DATA_RETRIEVAL_STARTED, false);

        // This second stage starts only from the JSON callback; json and address travel to the
        // socket callback through the closure.
        if(!this.socketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(sender, address, json, checkSocket), true)) {
            this.randomUtils.sendUser(sender, "\u00a7cError! \u00a7cFailed to initiate Socket fetch!", false);
            return;
        }
    }

    private void handleSocketTasks(final CommandSender sender, final String address, final JsonObject json, final Boolean checkSocket) {

        // checkStatus picks the full or the short report, and getBoolean turns each Boolean into
        // display text.
        final Boolean checkStatus = this.jsonFetcher.checkStatus(json);
        final String status = this.randomUtils.getBoolean(checkStatus);
        final String socket = this.randomUtils.getBoolean(checkSocket);

        if(checkStatus) {
            // The ISO code is computed once and fills both {2} and {3}; the proxy and VPN checks
            // each call getJsonResult again on the same json.
            final String isocode = this.vpnChecker.getIsoCode(this.jsonFetcher.getJsonResult(json, address));

            this.randomUtils.sendUser(sender,
                    CacheConf.USER_CHECK_SUCCESSFUL
                            .replace("{0}", address)
                            .replace("{1}", status)
                            .replace("{2}", this.randomUtils.getBoolean(this.vpnChecker.checkCOUNTRY(isocode)))
                            .replace("{3}", isocode)
                            .replace("{4}", this.randomUtils.getBoolean(this.vpnChecker.checkUsePROXY(this.jsonFetcher.getJsonResult(json, address), address)))
                            .replace("{5}", this.randomUtils.getBoolean(this.vpnChecker.checkUseVPN(this.jsonFetcher.getJsonResult(json, address), address)))
                            .replace("{6}", socket),
                    false);
        } else {
            // Without a good status only {0} to {2} are filled: the address, the status text and
            // the socket text.
            this.randomUtils.sendUser(sender,
                    CacheConf.USER_CHECK_UNSUCCESSFUL
                            .replace("{0}", address)
                            .replace("{1}", status)
                            .replace("{2}", socket),
                    false);
        }
    }
}
