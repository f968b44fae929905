/*
 * Checks on a Spigot server that the blacklist MOTD still works. It then loops over the four
 * Server-hostname.Check modes in WHITELIST mode for play.example.com, rewriting the config and
 * reloading before each pair of joins. In each case the In player's hostname must pass and the Out
 * player's must be refused. The final assertion shows that with Hide-address off the console log
 * keeps the address.
 */
package bukkit.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.Test;

import stubs.bukkit.StubServer;

/** B9 on Spigot (BukkitMOTD), B10 in WHITELIST mode under each Check, B12 with Hide-address off. */
class ListenersSpigotTest {

    @Test
    void spigotMotdHostnameWhitelistAndVisibleAddresses() {
        RunDir.web();
        RunDir run = RunDir.create("flavour: spigot").config("Blacklist-motd.Enabled", true)
                .write("data/user.yml", "Cheater:\n  Username: Cheater\n  Uuid: []\n  Address: ['127.0.9.1']\n  Reason: x-ray\n");
        StubServer server = StubServer.start(run.dir.toFile());
        assertTrue(server.run("@ping 127.0.9.1").endsWith("[MOTD 127.0.9.1] ChronAntiVPN » Blacklist\n ▪︎ Reason: x-ray"));
        assertTrue(server.run("@ping 127.0.0.9").endsWith("[MOTD 127.0.0.9] A Minecraft Server"));

        // Each row holds a Check mode, a hostname it must accept and one it must refuse. For
        // EQUALS, mixed case, a trailing dot and a port are still accepted.
        String[][] cases = {{"STARTS_WITH", "play.example.com.au", "mc.play.example.com"}, {"ENDS_WITH", "mc.play.example.com", "play.example.com.au"},
            {"EQUALS", "Play.Example.com.:25565", "mc.play.example.com"}, {"CONTAINS", "mc.play.example.com.au", "example.com"}};
        int n = 0;
        for (String[] check : cases) {
            run.config("Server-hostname.Hostname", List.of("play.example.com"), "Server-hostname.Mode", "WHITELIST", "Server-hostname.Check", check[0]);
            // The reload makes the plugin read the config just rewritten, so each case runs under
            // its own Check mode.
            server.run("chronantivpn reload");
            server.run("@join In" + n + " 127.0.0.5 " + check[1]);
            server.run("@join Out" + n + " 127.0.0.5 " + check[2]);
            assertEquals(null, server.player("In" + n).kickReason(), check[0]);
            // n numbers the players so every case uses new names; it is incremented here, after
            // both players of the case are checked.
            assertTrue(server.player("Out" + n++).kickReason().contains("Hostname " + check[2] + " is blocked!"), check[0]);
        }
        // In0 is the first accepted player, and its address appears in the log followed by a port.
        assertTrue(server.output().contains("In0[/127.0.0.5:"));
    }
}
