/*
 * Screens each player connecting through the BungeeCord proxy and disconnects, and sometimes
 * blacklists, those who fail. handleCheckAntiVPN starts a chain in which each step hands its
 * result to the next through a callback: name, then UUID, host address, optional database
 * reconnect, IP guard lookup, JSON lookup, stored reason, the rule checks, and finally a socket
 * check or the custom kick rules. Any step whose helper returns false (meaning the lookup could
 * not be started) disconnects the player at once. All kicks go through handleKick, which sends the
 * Discord and broadcast notices only when the disconnect succeeds.
 */
package cord.chronantivpn.hu.kick;

import static mc.chronantivpn.hu.createconf.CacheConf.*;
import static mc.chronantivpn.hu.utils.ConsoleUtils.sendInfo;

import com.google.gson.JsonObject;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.fetcher.CordUuidFetcher;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import geyser.chronantivpn.hu.NameValidation;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class KickMethods {

    /**
     * File-based userdata store, used for IP guard and reason lookups in place of sqlDatabase when
     * checkDisconnection reports true, and written to by every blacklist.
     */
    private final CreateUserdata createUserdata;
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;
    private final DiscordNotification discordNotification;
    private final CustomKickMethods customKickMethods;
    private final SQLDatabase sqlDatabase;

    /**
     * Runs once the JSON lookup has answered; guardState is the IP guard outcome from
     * handleAddressTasks and jsonObject is the raw lookup result.
     */
    private void handleJsonTasks(ProxiedPlayer user, String name, String uuid, String address, JsonObject jsonObject, Tristate guardState) {

        //Fetch JsonObject
        JsonObject fetchedJson = jsonFetcher.getJsonResult(jsonObject, address);

        //Get IsoCode
        String isocode = vpnChecker.getIsoCode(fetchedJson);

        //Validate the address
        IPChecker.IPValidator ipValidity
                = ipChecker.isUnresolved(user, address, false, false);

        // The country code is already computed at this point, but a malformed address is reported
        // with UNKNOWN for both address and code.
        if (ipValidity == IPChecker.IPValidator.INVALID) {

            handleKick(user, name, uuid, UNKNOWN, UNKNOWN, ADDRESS_FORMAT_IS_INCORRECT, "FORMATTED", true);

            return;
        }

        if (ipValidity == IPChecker.IPValidator.BLOCKED) {

            handleKick(user, name, uuid, address, isocode, IP_ADDRESS_IS_BLACKLISTED, "BLACKLIST", true);

            return;
        }

        // With LOCALHOST set, IP guard failures and errors are ignored and the player goes on to
        // the reason lookup.
        if (!LOCALHOST) {

            // UNSUCCESS means the guard refused this address for the account, so the address is
            // written to userdata as well as kicked; ERROR only kicks.
            if (guardState == Tristate.UNSUCCESS) {

                handleBlacklist(user, name, uuid, address, isocode, THE_USER_IS_UNDER_PROTECTION, "IPGUARD", true);

                return;
            }

            if (guardState == Tristate.ERROR) {

                handleKick(user, name, uuid, address, isocode, A_DATABASE_ERROR_OCCURRED, "IPGUARD", true);

                return;
            }
        }

        //Fetch the stored reason from the database or the userdata
        if (!sqlDatabase.checkDisconnection() ? !sqlDatabase.getReason(name, uuid, address,
                reason -> handleUserdataTasks(user, name, uuid, address, isocode, reason, jsonObject, fetchedJson), true)
                : !createUserdata.getReason(name, uuid, address, reason -> handleUserdataTasks(user, name, uuid, address, isocode, reason, jsonObject, fetchedJson))) {

            // The reason lookup answers through handleUserdataTasks; a false return means it never
            // started.
            randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
        }
    }

    /**
     * Applies the ordered rule checks; the first match kicks and returns, so a stored blacklist
     * outranks the exceptions, and the exceptions outrank the limiter and lookup-based checks.
     */
    private void handleUserdataTasks(ProxiedPlayer user, String name, String uuid, String address, String isocode, Reason reason, JsonObject jsonObject, JsonObject fetchedJson) {

        Tristate state = reason.getState();

        // A stored UNSUCCESS reason re-blacklists the player under the same reason text, while
        // ERROR only kicks without writing userdata.
        if (state == Tristate.UNSUCCESS) {

            randomUtils.broadcast(user, CONNECTION_UNSUCCESSFUL.replace("%name%", name));

            handleBlacklist(user, name, uuid, address, isocode, reason.getReason(), "BLACKLIST", true);

            return;
        }

        if (state == Tristate.ERROR) {

            randomUtils.broadcast(user, CONNECTION_UNSUCCESSFUL.replace("%name%", name));

            handleKick(user, name, uuid, address, isocode, reason.getReason(), "BLACKLIST", true);

            return;
        }

        // On LOCALHOST the player is let in here, skipping the exceptions, all later checks and
        // the custom kick rules.
        if (LOCALHOST) {
            return;
        }

        //Check the permissions
        String checkPermission = PERMISSION_EXCEPTION;

        // The permission exception is tested only when enabled in config; a match lets the player
        // in without any further check.
        if (PERMISSION_EXCEPTION_ENABLED && randomUtils.hasPermission(user, checkPermission)) {

            sendInfo("&8[&3\u00bb&8] &fYour &b" + name + " &8(&a" + address + "&8) &fis treated as an exception: &a" + checkPermission);

            return;
        }

        //Check usernames exception
        if (vpnChecker.checkUsernamesException(name)) {

            sendInfo("&8[&3\u00bb&8] &fYour username &b" + name + " &fis treated as an exception!");

            return;
        }
        //Check addresses exception/allowlist
        else if (vpnChecker.checkAddressesException(address)) {

            sendInfo("&8[&3\u00bb&8] &fYour address &b" + address + " &fis treated as an exception!");

            return;
        }

        //Check addresses counter
        if (addressLimiterChecker.checkAddressCount(address, name)) {

            // The limiter is the only check that passes false for checkNotification, so
            // sendNotification uses the address limiter message with the name list instead of the
            // anti-VPN one.
            handleKick(user, name, uuid, address, isocode, EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS, "LIMITER", false);

            return;
        }

        //Check address change
        if (ipChecker.checkCHANGE(address, name, uuid)) {

            handleKick(user, name, uuid, address, isocode, FAILED_TO_DECEIVE_THE_ADDRESS, "ADDRESS CHANGE", true);

            return;
        }

        // Country change, VPN, proxy and country block all read the fetched JSON, so they run only
        // when checkStatus accepts the raw lookup result; otherwise they are skipped and the
        // socket check follows.
        if (jsonFetcher.checkStatus(jsonObject)) {

            //Check isocode change
            if (vpnChecker.checkCHANGE(isocode, name, uuid)) {

                handleKick(user, name, uuid, address, isocode, FAILED_TO_DECEIVE_THE_ISOCODE, "COUNTRY CHANGE", true);

                return;
            }

            //Check VPN
            if (ANTIVPN_ENABLED && vpnChecker.checkUseVPN(fetchedJson, address)) {

                handleBlacklist(user, name, uuid, address, isocode, BLOCKED_ON_THE_SERVER_VPN, "VPN", true);

                return;
            }

            //Check PROXY
            if (ANTIPROXY_ENABLED && vpnChecker.checkUsePROXY(fetchedJson, address)) {

                handleBlacklist(user, name, uuid, address, isocode, BLOCKED_ON_THE_SERVER_PROXY, "PROXY", true);

                return;
            }

            //Check blocked countries
            if (vpnChecker.checkCOUNTRY(isocode)) {

                handleBlacklist(user, name, uuid, address, isocode, BLOCKED_ON_THE_SERVER_ISOCODE, "COUNTRY", true);

                return;
            }
        }

        // The socket check is the last gate; its result goes to handleSocketTasks.
        if (!socketFetcher.checkSocket(address, checkSocket -> handleSocketTasks(user, name, uuid, address, isocode, checkSocket), true)) {

            randomUtils.disconnect(user, "Failed to initiate Socket fetch!");
        }
    }

    private void handleSocketTasks(ProxiedPlayer user, String name, String uuid, String address, String isocode, boolean checkSocket) {

        // true from the socket check means the address is blacklisted; false passes the player on
        // to the custom kick rules.
        if (checkSocket) {

            handleBlacklist(user, name, uuid, address, isocode, IP_ADDRESS_SOCKET_IS_BLOCKED, "SOCKET", true);
        } else {

            customKickMethods.handleCheckCustomKick(user, name, uuid, address, isocode);
        }
    }

    //Anti-VPN kick
    private void handleKick(ProxiedPlayer user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {

        // Notices are tied to the disconnect result, so a player who could not be disconnected
        // produces no Discord message or broadcast.
        if (randomUtils.disconnect(user, reason)) {

            //Discord
            discordNotification.sendDiscord(mode, name, address, iso);

            sendNotification(user, name, iso, address, mode, checkNotification);
        }
    }

    //Create userdata and kick
    private void handleBlacklist(ProxiedPlayer user, String name, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {

        //Creates the userdata entry
        createUserdata.automaticUserdataCreate(createUserdata.getUserdata(), name, uuid, address, reason, !LOCALHOST);

        handleKick(user, name, uuid, address, iso, reason, mode, checkNotification);
    }

    //Broadcast and Console messages
    private void sendNotification(ProxiedPlayer user, String name, String iso, String address, String mode, Boolean checkNotification) {

        // For example, a VPN kick of player Steve with code DE yields the anti-VPN template with
        // %user%, %isocode% and %mode% set to Steve, DE and VPN.
        String notification = checkNotification ? ANTI_VPN_NOTIFICATION
                .replace("%user%", name)
                .replace("%isocode%", iso)
                .replace("%mode%", mode)
                : ADDRESS_LIMITER_NOTIFICATION
                .replace("%address%", address)
                .replace("%list%", addressLimiterChecker.getName(address));

        // The same text goes to the in-game broadcast and to the console.
        randomUtils.broadcast(user, notification);
        sendInfo(notification);
    }

    /**
     * Takes every collaborator from main; the first one that comes back null ends the condition.
     */
    public KickMethods(Main main) {

        if (main == null
                || (createUserdata = main.getCreateUserdata()) == null
                || (addressLimiterChecker = main.getAddressLimiterChecker()) == null
                || (ipChecker = main.getIPChecker()) == null
                || (vpnChecker = main.getVPNChecker()) == null
                || (jsonFetcher = main.getJsonFetcher()) == null
                || (socketFetcher = main.getSocketFetcher()) == null
                || (uuidFetcher = main.getUuidFetcher()) == null
                || (randomUtils = main.getRandomUtils()) == null
                || (discordNotification = main.getDiscordNotification()) == null
                || (customKickMethods = main.getCustomKickMethods()) == null
                || (sqlDatabase = main.getSQLDatabase()) == null) {

            // Shutdown runs before the exception, so a failed load stops the plugin and no partly
            // filled instance is returned.
            ShutdownUtils.shutdown();

            throw new NullPointerException("KickMethods class failed to load!");
        }
    }

    /**
     * Entry point for each connecting player.
     */
    public void handleCheckAntiVPN(ProxiedPlayer user) {

        String name = user.getName();

        //Validate name
        String username = NameValidation.getUsername(name, true);

        // The name is first normalised by NameValidation with its second argument true, and only
        // that form is checked and passed on, so later steps and stored entries use it rather than
        // the raw name.
        if (!uuidFetcher.isValidName(user, username, false)) {

            randomUtils.disconnect(user, INCORRECT_USERNAME);

            return;
        }

        // The UUID arrives through handleUuidTasks; a false return means the fetch never started.
        if (!CordUuidFetcher.getOnlineUuid(user, uuid -> handleUuidTasks(user, username, uuid))) {

            randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
        }
    }

    private void handleUuidTasks(ProxiedPlayer user, String username, String uuid) {

        //Validate UUID
        if (uuidFetcher.isUnresolved(uuid)) {

            randomUtils.disconnect(user, FAILED_TO_RETRIEVE_UUID);

            return;
        }

        // A false return from getHostAddress is treated as an address that cannot be resolved; it
        // is reported with UNKNOWN and the mode ADDRESS UNRESOLVED.
        if (!ipChecker.getHostAddress(user.getAddress(), address -> handleReconnectTasks(user, username, uuid, address), true)) {

            handleKick(user, username, uuid, UNKNOWN, UNKNOWN, NULL_ADDRESS_DETECTED, "ADDRESS UNRESOLVED", true);
        }
    }

    private void handleReconnectTasks(ProxiedPlayer user, String username, String uuid, String address) {

        // When the database is enabled, the connection is re-established first, and the checks go
        // on only if reconnect reports success; otherwise it is a database error kick.
        if (!sqlDatabase.isDatabaseDisabled()) {

            if (!sqlDatabase.reconnect(connect -> {

                if (connect) {

                    handleAddressTasks(user, username, uuid, address);
                } else {

                    handleKick(user, username, uuid, UNKNOWN, UNKNOWN, A_DATABASE_ERROR_OCCURRED, "DATABASE", true);
                }
            }, true)) {

                randomUtils.disconnect(user, "Called the 'reconnect()' method incorrectly!");
            }
        } else {

            handleAddressTasks(user, username, uuid, address);
        }
    }

    private void handleAddressTasks(ProxiedPlayer user, String username, String uuid, String address) {

        // The IP guard is read from SQL when checkDisconnection reports false and from the
        // userdata store when it reports true; both answer through handleIPGuardTasks.
        if (!sqlDatabase.checkDisconnection() ? !sqlDatabase.checkIPGuard(username, uuid, address, guardState -> handleIPGuardTasks(user, username, uuid, address, guardState), true)
                : !createUserdata.checkIPGuard(username, uuid, address, guardState -> handleIPGuardTasks(user, username, uuid, address, guardState))) {

            randomUtils.disconnect(user, "Called the 'checkIPGuard()' method incorrectly!");
        }
    }

    private void handleIPGuardTasks(ProxiedPlayer user, String username, String uuid, String address, Tristate guardState) {

        //Website string
        String apiurl = jsonFetcher.getWebsiteUrl(address);

        // The lookup URL is built from the address, and the second argument is passed as 1; the
        // JSON result and the guard state are carried on to handleJsonTasks.
        if (!jsonFetcher.getJson(address, 1, apiurl, json -> handleJsonTasks(user, username, uuid, address, json, guardState), true)) {

            randomUtils.disconnect(user, "Failed to initiate Json fetch!");
        }
    }
}
