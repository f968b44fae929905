/*
 * Posts a Discord webhook embed that carries a reason, a player name, an address and a country
 * code. The webhook address and every message text come from CacheConf. The constructor only
 * stores the PlatformUtils used for scheduling. sendDiscord first checks the address with
 * checkUrl, then builds and sends the webhook inside an async task, so the caller does not wait on
 * the network call.
 */
package mc.chronantivpn.hu.webhook;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class DiscordNotification {

    /**
     * The field has the same name as its type, so PlatformUtils inside this class means this
     * field.
     */
    private PlatformUtils PlatformUtils;

    /**
     * This constructor handles discord webhooks
     */
    public DiscordNotification(PlatformUtils PlatformUtils) {
        // The field is assigned before the null check, but a null argument still calls shutdown
        // and throws.
        this.PlatformUtils = PlatformUtils;
        if (PlatformUtils == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("DiscordNotification class failed to load!");
        }
    }

    public String getUrl() {
        return CacheConf.URL;
    }

    /**
     * Only the address syntax is checked and no connection is made; either caught exception gives
     * false.
     */
    public boolean checkUrl() {
        try {
            new URL(getUrl());
            return true;
        } catch (NullPointerException | MalformedURLException ex) {
            return false;
        }
    }

    public void sendDiscord(String reason, String name, String address, String isocode) {
        // If the address is invalid, nothing is sent and nothing is logged.
        if (checkUrl()) {
            PlatformUtils.runTaskAsynchronously(() -> {
                try {
                    DiscordWebhook webhook = new DiscordWebhook(getUrl());
                    webhook.setAvatarUrl("https://www.spigotmc.org/data/resource_icons/113/113659.jpg?1700573701");
                    webhook.setUsername("ChronAntiVPN");
                    // Indexes 0 to 4 are read, so the array needs at least five entries. Each
                    // entry's placeholder is replaced, e.g. "Reason: %reason%" with reason "VPN"
                    // becomes "Reason: VPN", and each line goes into its own md code block.
                    String[] DcNotification = CacheConf.NOTIFICATIONS;
                    webhook.addEmbed(new DiscordWebhook.Embed()
                            .setAuthor(CacheConf.HEADER, null, null)
                            .setDescription(
                                    "```md\n"
                                    + DcNotification[0].replace("%reason%", reason)
                                    + "\n```\n"
                                    + "```md\n"
                                    + DcNotification[1].replace("%user%", name)
                                    + "\n```\n"
                                    + "```md\n"
                                    + DcNotification[2].replace("%address%", address)
                                    + "\n```\n"
                                    + "```md\n"
                                    + DcNotification[3].replace("%isocode%", isocode)
                                    + "\n```\n"
                                    + "```md\n"
                                    + DcNotification[4].replace("%server%", CacheConf.SERVER)
                                    + "\n```\n"
                            )
                            .setThumbnail("https://minotar.net/avatar/" + name + "/64")
                            .setFooter(CacheConf.FOOTER, null));
                    // Only IOException is caught; it logs a warning to the console and the message
                    // is dropped.
                    webhook.execute();
                } catch (IOException ex) {
                    ConsoleUtils.sendWarn("&cError! &cDiscord webhook link not work!");
                }
            });
        }
    }
}
