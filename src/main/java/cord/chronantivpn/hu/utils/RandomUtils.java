/*
 * Message, permission and kick helpers for the BungeeCord side. They send legacy-coloured text,
 * broadcast notifications, join command arguments into a reason and report errors to the console
 * or a sender.
 */
package cord.chronantivpn.hu.utils;

import geyser.chronantivpn.hu.NameValidation;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.command.ConsoleCommandSender;

public class RandomUtils {
    private final ProxyServer server;

    public RandomUtils() {
        if ((this.server = ProxyServer.getInstance()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("RandomUtils class failed to load!");
        }
    }

    public void sendUser(CommandSender sender, String s) {
        sender.sendMessage(TextComponent.fromLegacy(s));
    }

    /**
     * Sends to every online player holding chronantivpn.notification except the user itself; with
     * a null user nothing is sent.
     */
    public void broadcast(CommandSender user, String reason) {
        for (ProxiedPlayer online : server.getPlayers()) {
            if (user != null && !user.equals(online) && hasPermission(online, "chronantivpn.notification")) {
                sendUser(online, reason);
            }
        }
    }

    /**
     * Accepts any object but casts it to CommandSender, so callers must pass one; chronantivpn.*
     * grants every permission checked through here.
     */
    public boolean hasPermission(Object sender, String perm) {
        CommandSender user = (CommandSender) sender;
        return user.hasPermission(perm) || user.hasPermission("chronantivpn.*");
    }

    /**
     * Joins the arguments from index onward with single spaces, e.g. index 1 of ["add", "using",
     * "a", "vpn"] gives "using a vpn"; if the argument at index is missing or empty, NO_REASON is
     * returned.
     */
    public String getReason(int index, String... split) {
        int reasonSize;
        String reason;
        if ((reasonSize = split.length) > index && (reason = split[index]) != null && !reason.isEmpty()) {
            StringBuilder reasons = new StringBuilder();
            for (int i = index; i < reasonSize; i++) {
                reasons.append(split[i]).append(" ");
            }

            return reasons.toString().trim();
        }

        return CacheConf.NO_REASON;
    }

    public String getName(CommandSender sender) {
        return sender instanceof ConsoleCommandSender ? CacheConf.CONSOLE : sender.getName();
    }

    public ProxiedPlayer getUser(String name) {
        return server.getPlayer(name);
    }

    /**
     * Null maps to a third, neutral symbol, so an unknown state can be told apart from true and
     * false.
     */
    public String getBoolean(Boolean check) {
        return check != null ? (check ? "§2✔" : "§4✘") : "§6●";
    }

    /**
     * Does nothing while SEND_CONSOLE_ERROR is off, so checkShutdown has no effect then either.
     */
    public void sendConsoleError(String reason, Exception exception, boolean checkShutdown) {
        if (CacheConf.SEND_CONSOLE_ERROR) sendError(reason, exception, checkShutdown);
    }

    public void sendError(String reason, Exception exception, boolean checkShutdown) {
        ConsoleUtils.sendError(reason);
        if (exception != null) exception.printStackTrace();
        if (checkShutdown) ShutdownUtils.shutdown();
    }

    /**
     * A null user or the console gets the message as console info; any other value must be a
     * CommandSender.
     */
    public void sendError(Object user, String message) {
        if (user == null || user instanceof ConsoleCommandSender) {
            ConsoleUtils.sendInfo(message);
            return;
        }

        sendUser((CommandSender) user, message);
    }

    /**
     * Returns false without acting when the player is null or already disconnected, so callers can
     * tell whether a kick happened.
     */
    public boolean disconnect(ProxiedPlayer user, String reason) {
        if (user == null || !user.isConnected()) return false;
        user.disconnect(TextComponent.fromLegacy(getKickReason(user, reason)));
        return true;
    }

    // The reason in the Custom-kick text; Bedrock players get it plain
    public String getKickReason(ProxiedPlayer user, String reason) {
        // A null user is never Bedrock, so the Custom-kick text is used for it whenever that text
        // contains %reason%.
        return NameValidation.checkBedrock(user) || !CacheConf.CUSTOM_KICK.contains("%reason%") ? reason : CacheConf.CUSTOM_KICK.replace("%reason%", reason);
    }
}
