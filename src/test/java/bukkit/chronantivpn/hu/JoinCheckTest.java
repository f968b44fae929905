/*
 * Runs many joins against one server that start() configures with nearly every join rule on:
 * automatic blacklisting, a watched socket port, a Discord webhook, a US isocode blacklist, a
 * limit of one player per address and address-switch checks. It also sets exceptions by name,
 * address and permission, a custom kick rule fed by a Mojang profile lookup, a pre-blacklisted
 * Blake and a protected Pat. The helpers join a player, then read its kick reason or Admin's
 * messages with colour codes stripped. Tests share the server's state, so each uses its own names
 * and addresses, and the AuthMe test is ordered last because it replaces the server.
 */
package bukkit.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.bukkit.StubPlayer;
import stubs.bukkit.StubServer;

/** B2 join check with B13 (Discord webhook) and B14 (update notice): players joined with @join go through KickMethods. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JoinCheckTest {

    static RunDir run;
    static StubServer server;

    @BeforeAll
    static void start() {
        RunDir.web();
        // Address-limiter.Max-count 1 means a second online player on one address is refused. The
        // doubled backslash in the webhook Header is one backslash in the value. Blake and Pat
        // come from the data files written below, Pat being protected only on 127.0.0.100.
        run = RunDir.create("").config("Blacklist-mode.Automatic", true, "Blacklist-mode.Sockets", List.of(25999),
                "Discord-webhook.Url", "https://discord.com/api/webhooks/1/token", "Discord-webhook.Header", "Alert \\ VPN", "AntiVPN.AntiVPN.Whitelist", List.of("residential", "SOCKS5"),
                "Isocode-check.Mode", "BLACKLIST", "Isocode-check.Isocode", List.of("US"), "Address-limiter.Check", true,
                "Address-limiter.Max-count", 1, "Switch-check.Address", true, "Userdata-exception.Usernames", List.of("Una"),
                "Userdata-exception.Addresses", List.of("127.0.1.41"), "Permission-exception.Enabled", true, "Permission-exception.Permission", "vpn.trusted")
            .file("customkick.yml", "Enabled", true, "CustomKick", Map.of("Mojang", Map.of("Url", "https://api.mojang.com/users/profiles/minecraft/%name%",
                "checks", Map.of("1", Map.of("Permission", "vip.bypass", "Json-Path", List.of("name"), "Json-List", List.of("Notch", "jeb_"),
                    "Json-Whitelist", false, "Kick", "&cNo %name% here")))))
            .write("data/user.yml", "Blake:\n  Username: Blake\n  Uuid: []\n  Address: []\n  Reason: Griefing\n")
            .write("data/protection.yml", "Pat:\n  username: Pat\n  address: ['127.0.0.100']\n");
        server = StubServer.start(run.dir.toFile());
        server.run("@perm Admin *");
        // Admin holds every permission, so the staff notices that staffGot searches arrive in his
        // messages.
        server.run("@join Admin 127.0.0.9");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static StubPlayer join(String name, String address) {
        server.run("@join " + name + " " + address);
        return server.player(name);
    }

    static void assertKicked(StubPlayer player, String text) {
        // String.valueOf turns a missing reason into the text "null", so the check fails instead
        // of throwing. replaceAll drops each § and the character after it, the colour codes.
        String reason = String.valueOf(player.kickReason()).replaceAll("§.", "");
        assertTrue(player.isKicked() && reason.contains(text), player.getName() + ": " + reason);
    }

    static boolean staffGot(String text) {
        // Searches Admin's messages with the same colour-code stripping, so callers can match
        // plain text.
        return server.player("Admin").messages().stream().anyMatch(m -> m.replaceAll("§.", "").contains(text));
    }

    @Test
    void vpnIsRefusedReportedAndBlacklistedCleanAddressStays() {
        StubPlayer vpn = join("Victor", "127.0.1.5");
        assertKicked(vpn, "You have been kicked from the server!");
        assertKicked(vpn, "Blocked on the server vpn!");
        assertTrue(staffGot("Victor error (VPN) connect here! [NL]"));
        assertTrue(server.output().contains("[Notification] Victor error (VPN) connect here! [NL]"));
        // The Discord alert must appear among the requests recorded by RunDir.web(), and the
        // webhook failure message must be absent.
        assertTrue(RunDir.web().received().stream().anyMatch(r -> r.startsWith("[web] discord:") && r.contains("Victor")), RunDir.web().received().toString());
        assertFalse(server.output().contains("Discord webhook link not work"), server.output());
        // With Blacklist-mode.Automatic on, the refused address is written to data/user.yml.
        assertTrue(run.read("data/user.yml").contains("127.0.1.5"));
        assertTrue(join("Dave", "127.0.0.3").isOnline());
    }

    @Test
    void nameRulesBlacklistAndProtection() {
        // A two-letter name and a name with a hyphen both fail the username rule.
        assertKicked(join("ab", "127.0.0.20"), "Incorrect username!");
        assertKicked(join("bad-name", "127.0.0.21"), "Incorrect username!");
        // Blake's stored Reason from data/user.yml becomes his kick text, and staff are told he is
        // blacklisted.
        assertKicked(join("Blake", "127.0.0.22"), "Griefing");
        assertTrue(staffGot("Blake is on the blacklist"));
        assertTrue(join("Pat", "127.0.0.100").isOnline());
        server.run("@quit Pat");
        assertKicked(join("Pat", "127.0.0.101"), "The user is under protection!");
        assertTrue(run.read("data/user.yml").contains("127.0.0.101"));
    }

    @Test
    void proxyCountryOpenSocketAndCustomKick() throws IOException {
        assertKicked(join("Carl", "127.0.2.5"), "Blocked on the server proxy!");
        assertKicked(join("Yank", "127.0.3.5"), "Blocked on the server isocode!");
        try (ServerSocket open = new ServerSocket(25999, 1, InetAddress.getByName("127.0.0.90"))) {
            assertKicked(join("Sock", "127.0.0.90"), "IP address socket is blocked!");
        }
        // In this test the custom kick refuses Notch and Alex with the configured text, while
        // Steve and jeb_, given vip.bypass, get in.
        assertTrue(join("Notch", "127.0.0.110").kickReason().contains("§cNo Notch here"));
        server.run("@perm Steve vip.bypass");
        server.run("addresslimiter clear 127.0.0.110");
        assertTrue(join("Steve", "127.0.0.110").isOnline());
        server.run("addresslimiter clear 127.0.0.110");
        assertTrue(join("Alex", "127.0.0.110").kickReason().contains("§cNo Alex here"));
        server.run("@perm jeb_ vip.bypass");
        assertTrue(join("jeb_", "127.0.0.111").isOnline());
    }

    @Test
    void limiterAddressSwitchAndExceptions() {
        join("Lim1", "127.0.0.50");
        assertKicked(join("Lim2", "127.0.0.50"), "Excessive connections detected from this address!");
        assertTrue(staffGot("Connected from 127.0.0.50 address: Lim1."));
        server.run("@quit Lim1");
        assertTrue(join("Lim1", "127.0.0.50").isOnline());
        join("Sam", "127.0.0.60");
        server.run("@quit Sam");
        // Sam first joined from .60, so returning from .61 is refused by Switch-check.Address.
        assertKicked(join("Sam", "127.0.0.61"), "Failed to deceive the address!");
        assertTrue(join("Una", "127.0.1.40").isOnline());
        assertTrue(join("Xavier", "127.0.1.41").isOnline());
        server.run("@perm Pete vpn.trusted");
        server.run("@perm Hank chronantivpn.exception");
        assertTrue(join("Pete", "127.0.1.42").isOnline());
        // Only the configured vpn.trusted permission exempts a player. Hank's
        // chronantivpn.exception does not, so he is refused as a VPN.
        assertKicked(join("Hank", "127.0.1.43"), "Blocked on the server vpn!");
    }

    @Test
    void onlyStaffGetTheUpdateNotice() {
        // Admin got the update notice when joining in start(); Nina, holding no permissions,
        // receives no messages at all.
        assertTrue(staffGot("ChronAntiVPN new version found!"));
        assertTrue(join("Nina", "127.0.0.120").messages().isEmpty());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void authMeLoginRunsTheCheckAndLocalhostSkipsIt() {
        // Stops the shared server and assigns a new one; @AfterAll then stops whichever server is
        // current.
        server.stop();
        server = StubServer.start(RunDir.create("plugins: [AuthMe]").config().dir.toFile());
        // With AuthMe present, Vic is still online after @join and is refused only once he logs
        // in.
        assertTrue(join("Vic", "127.0.1.70").isOnline());
        server.run("@login Vic");
        assertKicked(server.player("Vic"), "Blocked on the server vpn!");
        join("Ivy", "127.0.0.70");
        server.run("@register Ivy");
        server.run("@quit Ivy");
        join("Ivy", "127.0.3.70");
        server.run("@login Ivy");
        assertKicked(server.player("Ivy"), "Failed to deceive the isocode!");
        server.stop();
        // A third server has Localhost on and "127." as a local prefix, so Lou gets in from a
        // 127.0.1.x address, the range refused as VPN above.
        server = StubServer.start(RunDir.create("").config("Localhost", true, "Address-check.Local-IP-address", List.of("127.")).dir.toFile());
        assertTrue(join("Lou", "127.0.1.71").isOnline());
    }
}
