package bukkit.chronantivpn.hu.kick;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import com.google.gson.JsonObject;

import geyser.chronantivpn.hu.NameValidation;

import mc.chronantivpn.hu.checker.AddressLimiterChecker;
import mc.chronantivpn.hu.checker.IPChecker;
import mc.chronantivpn.hu.checker.VPNChecker;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.fetcher.SocketFetcher;
import mc.chronantivpn.hu.fetcher.UuidFetcher;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import org.bukkit.entity.Player;

public class KickMethods {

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

    public KickMethods(Main main) {
        // Each getter result is assigned and null-checked in one chain, so any null dependency
        // stops the chain. Control then falls through to shut the plugin down before the
        // constructor throws.
        if (main != null && (createUserdata = main.getCreateUserdata()) != null && (addressLimiterChecker = main.getAddressLimiterChecker()) != null && (ipChecker = main.getIPChecker()) != null
                && (vpnChecker = main.getVPNChecker()) != null && (jsonFetcher = main.getJsonFetcher()) != null && (socketFetcher = main.getSocketFetcher()) != null && (uuidFetcher = main.getUuidFetcher()) != null
                && (randomUtils = main.getRandomUtils()) != null && (discordNotification = main.getDiscordNotification()) != null && (customKickMethods = main.getCustomKickMethods()) != null
                && (sqlDatabase = main.getSQLDatabase()) != null) return;
        ShutdownUtils.shutdown();
        throw new NullPointerException("KickMethods class failed to load!");
    }

    /**
     * Entry point of the login check. Each step starts an asynchronous lookup and continues in its
     * callback: UUID, host address, database reconnect, IP guard, JSON lookup, stored reason,
     * local checks, socket check, then custom kicks. A step that returns false could not start its
     * lookup, and the user is disconnected with an internal message.
     */
    public void handleCheckAntiVPN(Player user, String username, boolean isCord) {
        String mode = CacheConf.UUID_GENERATOR_MODE;
        // The UUID-generator mode is only validated when isCord is true; any value other than
        // CRACKED or PREMIUM rejects the login.
        if (isCord && (!mode.equals("CRACKED") && !mode.equals("PREMIUM"))) {
            // No lookup has been started yet, so the synchronous disconnect is used here and for
            // the invalid-name case below.
            this.randomUtils.disconnectSynchronously(user, "Invalid UUID-fetcher mode in antivpn.yml file!");
            return;
        }

        String name = NameValidation.getUsername(username, true);

        if (!uuidFetcher.isValidName(user, name, false)) {
            this.randomUtils.disconnectSynchronously(user, CacheConf.INCORRECT_USERNAME);
            return;
        }

        if (!BukkitUuidFetcher.getOnlineUuid(user, uuid -> handleUuidTasks(user, name, uuid), true)) {
            this.randomUtils.disconnect(user, "Failed to initiate UUID fetch!");
        }
    }

    private void handleUuidTasks(Player user, String username, String uuid) {
        if (this.uuidFetcher.isUnresolved(uuid)) {
            this.randomUtils.disconnect(user, CacheConf.FAILED_TO_RETRIEVE_UUID);
            return;
        }

        // Check the IP address of the user
        if (!this.ipChecker.getHostAddress(user.getAddress(), (address) -> handleReconnectTasks(user, username, uuid, address), true)) {
            // The address could not be resolved, so address and country are reported as UNKNOWN.
            handleKick(user, username, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN, CacheConf.NULL_ADDRESS_DETECTED, "ADDRESS UNRESOLVED", true);
        }
    }

    // This method handles IP checks and related tasks
    private void handleIPGuardTasks(Player user, String username, String uuid, String address, Tristate success) {
        // Get the URL for the address
        String url = this.jsonFetcher.getWebsiteUrl(address);
        if (!this.jsonFetcher.getJson(address, 1, url,
                json -> handleJsonTasks(user, username, uuid, address, json, success), true)) {
            this.randomUtils.disconnect(user, "Failed to initiate Json fetch!");
        }
    }

    private void handleReconnectTasks(Player user, String username, String uuid, String address) {
        // With the database disabled the reconnect step is skipped entirely.
        if (!this.sqlDatabase.isDatabaseDisabled()) {
            if (!this.sqlDatabase.reconnect((connect) -> {
                // if the connection is successful, move on to the handleAddressTasks() method
                if (connect) handleAddressTasks(user, username, uuid, address);
                    // if not, then it kicks the user because the plugin can't check without the database
                else {
                    // Without a working connection the checks cannot run, so the user is kicked
                    // rather than let through.
                    handleKick(user, username, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN, CacheConf.A_DATABASE_ERROR_OCCURRED, "DATABASE", true);
                }
            }, true)) {
                this.randomUtils.disconnect(user, "Called the 'reconnect()' method incorrectly!");
            }
        } else handleAddressTasks(user, username, uuid, address);
    }

    private void handleAddressTasks(Player user, String username, String uuid, String address) {
        // While the database is disconnected, the file-based userdata answers the IP-guard lookup
        // with the same callback.
        if (!this.sqlDatabase.checkDisconnection()) {
            if (!this.sqlDatabase.checkIPGuard(username, uuid, address,
                    success -> handleIPGuardTasks(user, username, uuid, address, success), true)) {
                this.randomUtils.disconnect(user, "Called the 'checkIPGuard()' method incorrectly!");
            }
        } else {
            if (!this.createUserdata.checkIPGuard(username, uuid, address,
                    success -> handleIPGuardTasks(user, username, uuid, address, success), true)) {
                this.randomUtils.disconnect(user, "Called the 'checkIPGuard()' method incorrectly!");
            }
        }
    }

    private void handleJsonTasks(Player user, String username, String uuid, String address, JsonObject json, Tristate success) {
        // The ISO code and the VPN, proxy and country checks read the processed result. The raw
        // json is still passed on because checkStatus inspects it.
        JsonObject newJson = this.jsonFetcher.getJsonResult(json, address);

        String isocode = this.vpnChecker.getIsoCode(newJson);
        IPChecker.IPValidator unresolved = this.ipChecker.isUnresolved(user, address, false, false);

        if (unresolved == IPChecker.IPValidator.INVALID) {
            // A malformed address is reported as UNKNOWN instead of the value that was received.
            handleKick(user, username, uuid, CacheConf.UNKNOWN, CacheConf.UNKNOWN, CacheConf.ADDRESS_FORMAT_IS_INCORRECT, "FORMATTED", true);
            return;
        }

        if (unresolved == IPChecker.IPValidator.BLOCKED) {
            handleKick(user, username, uuid, address, isocode, CacheConf.IP_ADDRESS_IS_BLACKLISTED, "BLACKLIST", true);
            return;
        }

        // With LOCALHOST set, the IP-guard result is ignored.
        if (!CacheConf.LOCALHOST) {
            if (success == Tristate.UNSUCCESS) {
                // A failed IP guard records userdata before kicking. A guard error only kicks, so
                // nothing is stored.
                handleBlacklist(user, username, uuid, address, isocode, CacheConf.THE_USER_IS_UNDER_PROTECTION, "IPGUARD", true);
                return;
            } else if (success == Tristate.ERROR) {
                handleKick(user, username, uuid, address, isocode, CacheConf.A_DATABASE_ERROR_OCCURRED, "IPGUARD", true);
                return;
            }
        }

        // Same database-or-file fallback as for the IP guard.
        if (!this.sqlDatabase.checkDisconnection()) {
            if (!this.sqlDatabase.getReason(username, uuid, address,
                    reason -> handleUserdataTasks(user, username, uuid, address, isocode, reason, json, newJson), true)) {
                this.randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
            }
        } else {
            if (!this.createUserdata.getReason(username, uuid, address,
                    reason -> handleUserdataTasks(user, username, uuid, address, isocode, reason, json, newJson), true)) {
                this.randomUtils.disconnect(user, "Failed to initiate Reason fetch!");
            }
        }
    }

    private void handleUserdataTasks(Player user, String username, String uuid, String address, String isocode, Reason reason, JsonObject json, JsonObject newJson) {
        // Stored reasons are applied before the LOCALHOST exit and before the exceptions below. An
        // exception therefore never overrides an earlier blacklist or error.
        Tristate state = reason.getState();
        if (state == Tristate.UNSUCCESS) {
            this.randomUtils.broadcast(user, CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", username), false);
            handleBlacklist(user, username, uuid, address, isocode, reason.getReason(), "BLACKLIST", true);
            return;
        } else if (state == Tristate.ERROR) {
            this.randomUtils.broadcast(user, CacheConf.CONNECTION_UNSUCCESSFUL.replace("%name%", username), false);
            handleKick(user, username, uuid, address, isocode, reason.getReason(), "BLACKLIST", true);
            return;
        }

        // Exit if localhost is enabled
        if (CacheConf.LOCALHOST) return;

        // The permission, username and address exceptions skip the limiter, change, VPN, proxy,
        // country, socket and custom-kick checks.
        if (CacheConf.PERMISSION_EXCEPTION_ENABLED && this.randomUtils.hasPermission(user, CacheConf.PERMISSION_EXCEPTION)) {
            ConsoleUtils.sendInfo("&8[&3»&8] &fYour &b" + username + " &8(&a" + address + "&8) &fis treated as an exception: &a" + CacheConf.PERMISSION_EXCEPTION);
            return;
        }

        if (this.vpnChecker.checkUsernamesException(username)) {
            ConsoleUtils.sendInfo("&8[&3»&8] &fYour username &b" + username + " &fis treated as an exception!");
            return;
        }

        if (this.vpnChecker.checkAddressesException(address)) {
            ConsoleUtils.sendInfo("&8[&3»&8] &fYour address &b" + address + " &fis treated as an exception!");
            return;
        }

        if (this.addressLimiterChecker.checkAddressCount(address, username)) {
            // The only kick sent with checkNotification false, so it produces the address-limiter
            // notification. It kicks without recording userdata.
            handleKick(user, username, uuid, address, isocode, CacheConf.EXCESSIVE_CONNECTIONS_DETECTED_FROM_THIS_ADDRESS, "LIMITER", false);
            return;
        }

        // Address and country changes only kick; VPN, proxy, country and socket hits also record
        // userdata through handleBlacklist.
        if (this.ipChecker.checkCHANGE(address, username, uuid)) {
            handleKick(user, username, uuid, address, isocode, CacheConf.FAILED_TO_DECEIVE_THE_ADDRESS, "ADDRESS CHANGE", true);
            return;
        }

        // The country-change, VPN, proxy and country checks run only when checkStatus accepts the
        // raw JSON; otherwise they are skipped and the socket check still runs.
        if (this.jsonFetcher.checkStatus(json)) {
            if (this.vpnChecker.checkCHANGE(isocode, username, uuid)) {
                handleKick(user, username, uuid, address, isocode, CacheConf.FAILED_TO_DECEIVE_THE_ISOCODE, "COUNTRY CHANGE", true);
                return;
            }

            if (CacheConf.ANTIVPN_ENABLED && this.vpnChecker.checkUseVPN(newJson, address)) {
                handleBlacklist(user, username, uuid, address, isocode, CacheConf.BLOCKED_ON_THE_SERVER_VPN, "VPN", true);
                return;
            }

            if (CacheConf.ANTIPROXY_ENABLED && this.vpnChecker.checkUsePROXY(newJson, address)) {
                handleBlacklist(user, username, uuid, address, isocode, CacheConf.BLOCKED_ON_THE_SERVER_PROXY, "PROXY", true);
                return;
            }

            if (this.vpnChecker.checkCOUNTRY(isocode)) {
                handleBlacklist(user, username, uuid, address, isocode, CacheConf.BLOCKED_ON_THE_SERVER_ISOCODE, "COUNTRY", true);
                return;
            }
        }

        // The socket check is the last step and runs only after every earlier check has passed.
        if (!this.socketFetcher.checkSocket(address, (checkSocket) -> handleSocketTasks(user, username, uuid, address, isocode, checkSocket), true)) {
            this.randomUtils.disconnect(user, "Failed to initiate Socket fetch!");
        }
    }

    private void handleSocketTasks(Player user, String username, String uuid, String address, String isocode, boolean checkSocket) {
        if (checkSocket) {
            handleBlacklist(user, username, uuid, address, isocode, CacheConf.IP_ADDRESS_SOCKET_IS_BLOCKED, "SOCKET", true);
        } else {
            // Custom kicks are evaluated only when the socket check did not block the address.
            this.customKickMethods.handleCheckCustomKick(user, username, uuid, address, isocode);
        }
    }

    /**
     * Disconnects the user and, if that succeeded, sends the notifications.
     *
     * @param user              The user to kick.
     * @param username          The username of the user.
     * @param uuid              The UUID of the user.
     * @param address           The address of the user.
     * @param iso               The isocode of the user.
     * @param reason            The message to send to the user.
     * @param mode              checks what was causing the kick.
     * @param checkNotification If true, the anti-VPN notification is sent, otherwise the address limiter one.
     */
    private void handleKick(Player user, String username, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        // If the disconnection was successful, send a notification
        if (this.randomUtils.disconnect(user, reason)) {
            // Notifications are sent only when the disconnect reports success, and the Discord
            // message goes out before the in-game broadcast.
            this.discordNotification.sendDiscord(mode, username, address, iso);
            sendNotification(user, username, iso, address, mode, checkNotification);
        }
    }

    /**
     * Creates a userdata record for the disconnected user and then calls the handleKick() method.
     *
     * @param user              The user to process.
     * @param username          The username of the user.
     * @param uuid              The UUID of the user.
     * @param address           The address of the user.
     * @param iso               The isocode of the user.
     * @param reason            The message to send to the user.
     * @param mode              checks what was causing the kick.
     * @param checkNotification If true, the anti-VPN notification is sent, otherwise the address limiter one.
     */
    private void handleBlacklist(Player user, String username, String uuid, String address, String iso, String reason, String mode, Boolean checkNotification) {
        // Call the automaticUserdataCreate method from the createUserdata object and pass in the necessary parameters
        this.createUserdata.automaticUserdataCreate(this.createUserdata.getUserdata(), username, uuid, address, reason, !CacheConf.LOCALHOST);

        // Call the handleKick method to kick the user
        handleKick(user, username, uuid, address, iso, reason, mode, checkNotification);
    }

    /**
     * Broadcasts a notification about a disconnected user and logs it to the console.
     * @param user               The user passed on to the broadcast.
     * @param username           The username of the disconnected user.
     * @param iso                The ISO code of the disconnected user.
     * @param address            The address of the disconnected user.
     * @param mode               The mode of the plugin that triggered the kick.
     * @param checkNotification  If true, sends the anti-VPN notification, otherwise the address limiter notification.
     */
    private void sendNotification(Player user, String username, String iso, String address, String mode, Boolean checkNotification) {
        // The anti-VPN text fills user, ISO code and mode. The limiter text fills the address and
        // the name list from the limiter instead. Callers pass checkNotification only as a
        // literal, so unboxing it here does not see null.
        String notification = checkNotification
                ? CacheConf.ANTI_VPN_NOTIFICATION.replace("%user%", username)
                .replace("%isocode%", iso)
                .replace("%mode%", mode)
                : CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address)
                .replace("%list%", this.addressLimiterChecker.getName(address));
        this.randomUtils.broadcast(user, notification, false);
        // The same text that was broadcast is also written to the console.
        ConsoleUtils.sendInfo(notification);
    }
}
