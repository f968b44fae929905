/*
 * Runs the plugin's join checks on one shared stub proxy set up by config(): VPN and proxy
 * refusal, country and hostname blacklists, socket probing, custom kicks, the address limiter, the
 * address-switch check, exceptions, protection and the blacklist MOTD. Each test joins players
 * through @join and checks kicks, Admin's messages, the console, the web stub's received requests
 * and the data files. Tests share the blacklist, the limiter counts and connected players, so each
 * uses its own names and addresses. Only the reload test carries an @Order, and its maximal value
 * runs it last, because it rewrites the settings the others depend on.
 */
package cord.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.bungeecord.StubPlayer;
import stubs.bungeecord.StubProxy;

/** C2 join check on post-login, C8 blacklist MOTD, C9 hostname check, C10 webhook and update notice, C7 reload taking effect. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProxyJoinTest {

    static RunDir run;
    static StubProxy proxy;

    /**
     * A customkick.yml section with one check against the Mojang profile URL, using the JSON path,
     * name list and colour-coded kick text given here; the tests expect holders of vip.bypass to
     * be let in.
     */
    static Map<String, Object> customKick(String... names) {
        return Map.of("Mojang", Map.of("Url", "https://api.mojang.com/users/profiles/minecraft/%name%", "checks", Map.of("1", Map.of(
                "Permission", "vip.bypass", "Json-Path", List.of("name"), "Json-List", List.of(names), "Json-Whitelist", false, "Kick", "&cNo %name% here"))));
    }

    /**
     * Settings shared by start() and the reload test; only the exempt username changes between
     * them, so the reload test can prove the exception list was re-read.
     */
    static Object[] config(String exceptionName) {
        return new Object[] {"Blacklist-mode.Automatic", true, "Blacklist-mode.Sockets", List.of(25998), "Blacklist-motd.Enabled", true,
            "Discord-webhook.Url", "https://discord.com/api/webhooks/1/token", "AntiVPN.AntiVPN.Whitelist", List.of("residential", "SOCKS5"),
            "Isocode-check.Mode", "BLACKLIST", "Isocode-check.Isocode", List.of("US"), "Address-limiter.Check", true, "Address-limiter.Max-count", 1,
            "Switch-check.Address", true, "Userdata-exception.Usernames", List.of(exceptionName), "Userdata-exception.Addresses", List.of("127.0.1.41"),
            "Permission-exception.Enabled", true, "Permission-exception.Permission", "vpn.trusted",
            "Server-hostname.Mode", "BLACKLIST", "Server-hostname.Check", "ENDS_WITH", "Server-hostname.Hostname", List.of("blocked.example")};
    }

    @BeforeAll
    static void start() throws Exception {
        RunDir.web();
        run = RunDir.create("").config(config("Una")).file("customkick.yml", "Enabled", true, "CustomKick", customKick("Notch", "jeb_"))
            .write("data/user.yml", "Blake:\n  Username: Blake\n  Uuid: []\n  Address: []\n  Reason: Griefing\n"
                + "Mal:\n  Username: Mal\n  Uuid: []\n  Address: ['127.0.0.66']\n  Reason: Spam\n")
            .write("data/protection.yml", "Pat:\n  username: Pat\n  address: ['127.0.0.100']\n");
        proxy = StubProxy.start(run.dir.toFile());
        proxy.run("@perm Admin *");
        proxy.run("@join Admin 127.0.0.9");
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    static StubPlayer join(String name, String address) {
        proxy.run("@join " + name + " " + address);
        return proxy.player(name);
    }

    static void assertKicked(StubPlayer player, String text) {
        // The player's name and actual kick reason go into the failure message.
        assertTrue(player.isKicked() && player.kickReason().contains(text), player.name() + ": " + player.kickReason());
    }

    static boolean staffGot(String text) {
        // True when Admin, who holds every permission, got any message containing the text.
        return proxy.player("Admin").messages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void vpnIsRefusedReportedAndBlacklistedCleanPlayerStaysStaffGetsTheUpdate() {
        StubPlayer vpn = join("Victor", "127.0.1.5");
        assertKicked(vpn, "You have been kicked from the server!");
        assertKicked(vpn, "Blocked on the server vpn!");
        // The refusal is reported to staff, the console and the Discord webhook, and the address
        // is written to user.yml because automatic blacklist mode is on.
        assertTrue(staffGot("Victor error (VPN) connect here! [NL]"));
        assertTrue(proxy.output().contains("[Notification] Victor error (VPN) connect here! [NL]"));
        assertTrue(RunDir.web().received().stream().anyMatch(r -> r.startsWith("[web] discord:") && r.contains("Victor")), RunDir.web().received().toString());
        assertTrue(run.read("data/user.yml").contains("127.0.1.5"));
        assertTrue(staffGot("ChronAntiVPN new version found!"));
        StubPlayer dave = join("Dave", "127.0.0.3");
        // A clean player connects and gets no messages, not even the update notice that Admin
        // received.
        assertTrue(dave.isConnected() && dave.messages().isEmpty(), dave.messages().toString());
    }

    @Test
    void nameRulesBlacklistAndProtection() {
        assertKicked(join("ab", "127.0.0.20"), "Incorrect username!");
        assertKicked(join("Blake", "127.0.0.22"), "Griefing");
        assertTrue(staffGot("Blake is on the blacklist"));
        // Pat gets in from his protected address; from another address he is refused, and that
        // address ends up in user.yml.
        assertTrue(join("Pat", "127.0.0.100").isConnected());
        proxy.run("@quit Pat");
        assertKicked(join("Pat", "127.0.0.101"), "The user is under protection!");
        assertTrue(run.read("data/user.yml").contains("127.0.0.101"));
    }

    @Test
    void proxyCountryOpenSocketAndCustomKick() throws IOException {
        assertKicked(join("Carl", "127.0.2.5"), "Blocked on the server proxy!");
        assertKicked(join("Yank", "127.0.3.5"), "Blocked on the server isocode!");
        // A listening socket on the configured port at the player's address makes the socket check
        // flag him. The try block closes it, so later joins from that address are unaffected.
        try (ServerSocket open = new ServerSocket(25998, 1, InetAddress.getByName("127.0.0.90"))) {
            assertKicked(join("Sock", "127.0.0.90"), "IP address socket is blocked!");
        }
        assertKicked(join("Notch", "127.0.0.110"), "No Notch here");
        // Colour codes are translated, so the raw "&c" must not remain in the reason.
        assertFalse(proxy.player("Notch").kickReason().contains("&c"));
        proxy.run("@perm Steve vip.bypass");
        proxy.run("addresslimiter clear 127.0.0.110");
        assertTrue(join("Steve", "127.0.0.110").isConnected());
        proxy.run("addresslimiter clear 127.0.0.110");
        assertKicked(join("Kai", "127.0.0.110"), "No Kai here");
        proxy.run("@perm jeb_ vip.bypass");
        // jeb_ is on the rule's list but holds vip.bypass, so he gets in.
        assertTrue(join("jeb_", "127.0.0.111").isConnected());
    }

    @Test
    void limiterAddressSwitchAndExceptions() {
        join("Lim1", "127.0.0.50");
        // With Max-count 1, the second player on one address is kicked, and staff are told who
        // already uses it.
        assertKicked(join("Lim2", "127.0.0.50"), "Excessive connections detected from this address!");
        assertTrue(staffGot("Connected from 127.0.0.50 address: Lim1."));
        proxy.run("@quit Lim1");
        // Once Lim1 quits, the address has a free slot again.
        assertTrue(join("Lim1", "127.0.0.50").isConnected());
        join("Sam", "127.0.0.60");
        proxy.run("@quit Sam");
        // Switch-check.Address is on, so Sam coming back from a different address is refused.
        assertKicked(join("Sam", "127.0.0.61"), "Failed to deceive the address!");
        // Una is exempt by name and Xavier by address, so both pass on addresses that are
        // otherwise refused as VPN, as Hank's join and the reload test show.
        assertTrue(join("Una", "127.0.1.40").isConnected());
        assertTrue(join("Xavier", "127.0.1.41").isConnected());
        proxy.run("@perm Pete vpn.trusted");
        proxy.run("@perm Hank chronantivpn.exception");
        // Pete holds the configured exception permission, vpn.trusted, and passes; Hank's
        // chronantivpn.exception is not the configured one, so he is refused.
        assertTrue(join("Pete", "127.0.1.42").isConnected());
        assertKicked(join("Hank", "127.0.1.43"), "Blocked on the server vpn!");
    }

    @Test
    void hostnameCheckOnPreLogin() {
        // The @join argument carries the hostname after the address. The message shows the check
        // lower-cases the hostname and drops the trailing dot and the port before the ENDS_WITH
        // match.
        assertKicked(join("Host1", "127.0.0.130 play.Blocked.Example.:25565"), "You have been kicked from the server!");
        assertKicked(proxy.player("Host1"), "Hostname play.blocked.example is blocked!");
        // The refusal happens on pre-login, so the proxy never lists the player.
        assertNull(proxy.proxy().getPlayer("Host1"));
        assertTrue(staffGot("Host1 error (BLACKLIST) connect here! [play.blocked.example]"));
        assertKicked(join("Host2", "127.0.0.131 :25565"), "Hostname cannot be null!");
        // blocked.example.org does not end with blocked.example, so it passes.
        assertTrue(join("Host3", "127.0.0.132 blocked.example.org:25565").isConnected());
    }

    @Test
    void blacklistedAddressesGetTheBlacklistMotd() {
        // Mal's blacklisted address gets the blacklist MOTD with his reason; any other address
        // gets the default MOTD.
        assertTrue(proxy.run("@ping 127.0.0.66").contains("[MOTD 127.0.0.66] ChronAntiVPN » Blacklist\n ▪︎ Reason: Spam"));
        assertTrue(proxy.run("@ping 127.0.0.67").contains("[MOTD 127.0.0.67] Another Bungee server"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void reloadRereadsTheSettingsAndCustomKicks() {
        assertTrue(join("Nina", "127.0.0.120").isConnected());
        assertTrue(proxy.run("@as Nina antivpn reload").contains("You do not have access to this command! (chronantivpn.help)"));
        List<String> tab = new ArrayList<>();
        // Both results go into one list: Nina lacks help and adds nothing, and Admin, through the
        // alias, adds reload, so the list must be exactly that.
        proxy.proxy().getPluginManager().dispatchCommand(proxy.proxy().getPlayer("Nina"), "chronantivpn ", tab);
        proxy.proxy().getPluginManager().dispatchCommand(proxy.proxy().getPlayer("Admin"), "cantivpn ", tab);
        assertEquals(List.of("reload"), tab);
        // Rewrites the files with Rita exempt instead of Una and a custom kick list holding only
        // Alex; nothing changes until the reload.
        run.config(config("Rita")).file("customkick.yml", "Enabled", true, "CustomKick", customKick("Alex"));
        assertTrue(proxy.run("@as Admin cantivpn reload").contains("[Admin <- ] [AntiVPN] Reload successfully! (v4.5)"));
        assertTrue(join("Rita", "127.0.1.44").isConnected());
        proxy.run("@quit Una");
        // Una is no longer exempt, so she is now refused as VPN, and Alex is kicked by the new
        // rule.
        assertKicked(join("Una", "127.0.1.40"), "Blocked on the server vpn!");
        assertKicked(join("Alex", "127.0.0.112"), "No Alex here");
    }
}
