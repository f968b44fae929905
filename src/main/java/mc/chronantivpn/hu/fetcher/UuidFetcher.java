package mc.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.fetcher.BukkitUuidFetcher;

import cord.chronantivpn.hu.fetcher.CordUuidFetcher;

import geyser.chronantivpn.hu.NameValidation;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;
import mc.chronantivpn.hu.utils.StartUtils;

/**
 * Resolves a username to a UUID: the online player's own, a premium lookup, or the offline-mode
 * name UUID.
 */
public class UuidFetcher {

    private final PlatformUtils PlatformUtils;
    private final Boolean onlineMode;
    /**
     * Checked once per instance; it picks the Bukkit or the proxy fetcher below.
     */
    private final boolean CHECK_BUKKIT = StartUtils.checkPlatform("org.bukkit.Bukkit");

    public UuidFetcher(PlatformUtils PlatformUtils, Boolean onlineMode) {
        this.PlatformUtils = PlatformUtils;
        this.onlineMode = onlineMode;
        if (PlatformUtils == null || onlineMode == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("UuidFetcher class failed to load!");
        }
    }

    public String getWebsiteUrl(String username) {
        return "https://api.mojang.com/users/profiles/minecraft/" + username;
    }

    /**
     * True for null, blank, or the UNKNOWN placeholder (any case), which getOfflineUuid returns
     * when it has no UUID.
     */
    public boolean isUnresolved(String uuid) {
        return uuid == null || uuid.trim().isEmpty() || uuid.equalsIgnoreCase(CacheConf.UNKNOWN);
    }

    /**
     * Checks the username against the Java or Bedrock username rules.
     *
     * @param sender   the joining player, or the command sender
     * @param username the username to check
     * @param command  true if the sender gets the error message
     * @return true if the username is valid
     */
    public boolean isValidName(Object sender, String username, boolean command) {
        if (username == null || username.isEmpty()) {
            return sendInvalid(sender, CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY, command);
        }
        // A command judges the name itself; a joining player is judged by
        // NameValidation.checkBedrock on the sender.
        boolean bedrock = command ? isBedrockName(username) : NameValidation.checkBedrock(sender);
        // With the check for that client turned off, any non-empty name passes.
        if (!(bedrock ? CacheConf.BEDROCK_USERNAME_CHECK : CacheConf.JAVA_USERNAME_CHECK)) {
            return true;
        }
        String client = bedrock ? "Bedrock" : "Java";
        int minimum = bedrock ? CacheConf.BEDROCK_USERNAME_ALLOWED_MINIMUM : CacheConf.JAVA_USERNAME_ALLOWED_MINIMUM;
        int maximum = bedrock ? CacheConf.BEDROCK_USERNAME_ALLOWED_MAXIMUM : CacheConf.JAVA_USERNAME_ALLOWED_MAXIMUM;
        // Both bounds are inclusive: with 3 and 16, lengths 3 and 16 pass, while 2 and 17 fail.
        if (username.length() < minimum || username.length() > maximum) {
            return sendInvalid(sender, CacheConf.YOUR_USERNAME_SIZE_IS_INVALID.replace("%username%", username)
                    .replace("%minimum%", String.valueOf(minimum)).replace("%maximum%", String.valueOf(maximum))
                    .replace("%client%", client), command);
        }
        // String.matches needs the whole name to fit the configured pattern, not just a part of
        // it.
        if (!username.matches(bedrock ? CacheConf.BEDROCK_USERNAME_ALLOWED_CHARACTERS : CacheConf.JAVA_USERNAME_ALLOWED_CHARACTERS)) {
            return sendInvalid(sender, CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS.replace("%username%", username)
                    .replace("%client%", client), command);
        }
        return true;
    }

    // A command names a Bedrock user by the Floodgate prefix, or by the online Bedrock player whose prefix was cut
    private boolean isBedrockName(String username) {
        String prefix = NameValidation.getUsernamePrefix();
        return prefix != null && (username.startsWith(prefix) || !NameValidation.getUsername(prefix + username, true).equals(prefix + username));
    }

    private boolean sendInvalid(Object sender, String message, boolean command) {
        if (command) {
            PlatformUtils.sendError(sender, message);
        }
        return false;
    }

    /**
     * Gets the UUID of the username asynchronously.
     *
     * @param user               the online player of the username, if any
     * @param username           the username
     * @param checkName          true to check the username first
     * @param consumer           receives the dashed UUID or CacheConf.UNKNOWN
     * @param checkSynchronously true to call the consumer on the main thread
     * @return true if the task was started
     */
    public boolean getOfflineUuid(Object user, String username, boolean checkName, Consumer<String> consumer, boolean checkSynchronously) {
        // A null name, or an invalid one when checkName is set, starts no task and never calls the
        // consumer. No message is sent, since command is false.
        if (username == null || (checkName && !isValidName(user, username, false))) {
            return false;
        }
        // The lookup runs as an async task; the consumer is called on the main thread only when
        // checkSynchronously is set.
        return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getOfflineUuid(username), checkSynchronously));
    }

    private String getOfflineUuid(String username) {
        String onlineUuid = getOnlineUserUuid(username);
        if (onlineUuid != null) {
            return onlineUuid;
        }
        String mode = CacheConf.UUID_GENERATOR_MODE;
        // PREMIUM always looks the name up, and AUTO does so only in online mode. Any other mode
        // gives the offline UUID.
        if (mode.equals("PREMIUM") || (mode.equals("AUTO") && onlineMode)) {
            // the proxy keeps data/uuid.yml, the cache of the premium lookup, only in online mode (cord Main)
            if (!CHECK_BUKKIT && !onlineMode) {
                return CacheConf.UNKNOWN;
            }
            String uuid = CHECK_BUKKIT ? BukkitUuidFetcher.handleGenerateOnlineUuid(username) : CordUuidFetcher.handleGenerateOnlineUuid(username);
            // Adds dashes to a 32-hex-digit string as 8-4-4-4-12. Any other string, including one
            // already dashed, is returned unchanged.
            return uuid.replaceFirst("^(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})$", "$1-$2-$3-$4-$5");
        }
        // Name-based (type 3) UUID of "OfflinePlayer:" plus the name. It is case-sensitive, so
        // "Steve" and "steve" differ.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();
    }

    // the online player of that exact name, if any, keeps his own UUID
    private String getOnlineUserUuid(String username) {
        UUID uuid = NameValidation.getUuid(NameValidation.getUser(username));
        return uuid == null ? null : uuid.toString();
    }
}
