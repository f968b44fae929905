/*
 * Uses one Paper server set up in start() with PlugMan listed, the blacklist MOTD on and addresses
 * hidden in the console. Hostnames are matched with EQUALS against a blacklist of
 * Play.Example.com, and Cheater is already blacklisted at 127.0.9.1. Staff is opped and online to
 * receive notices. The four tests cover the ping MOTD, refused hostnames, refused PlugMan commands
 * naming the plugin and address hiding, sharing the server with distinct names and addresses.
 */
package bukkit.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.bukkit.StubServer;

/** B9 on Paper, B10 in BLACKLIST mode, B11 with PlugMan installed, B12 with Hide-address on. */
class ListenersPaperTest {

    static RunDir run;
    static StubServer server;

    @BeforeAll
    static void start() {
        RunDir.web();
        run = RunDir.create("plugins: [PlugMan]").config("Blacklist-motd.Enabled", true, "Console-filter.Hide-address", true,
                "Server-hostname.Hostname", List.of("Play.Example.com"), "Server-hostname.Mode", "BLACKLIST", "Server-hostname.Check", "EQUALS")
                .write("data/user.yml", "Cheater:\n  Username: Cheater\n  Uuid: []\n  Address: ['127.0.9.1']\n  Reason: x-ray\n");
        server = StubServer.start(run.dir.toFile());
        server.run("@perm Staff op");
        server.run("@join Staff 127.0.0.6");
    }

    @Test
    void blacklistedAddressGetsTheBlacklistMotd() {
        // A ping from a blacklisted address gets the blacklist MOTD with its reason; any other
        // address keeps the server's default MOTD.
        assertTrue(server.run("@ping 127.0.9.1").endsWith("[MOTD 127.0.9.1] ChronAntiVPN » Blacklist\n ▪︎ Reason: x-ray"));
        assertTrue(server.run("@ping 127.0.0.9").endsWith("[MOTD 127.0.0.9] A Minecraft Server"));
    }

    @Test
    void blacklistedAndEmptyHostnamesAreRefused() {
        // The hostname is lower-cased and its trailing dot and port are dropped, so
        // PLAY.example.com.:25565 becomes play.example.com and equals the blacklisted entry.
        server.run("@join Bad 127.0.0.7 PLAY.example.com.:25565");
        assertTrue(server.player("Bad").kickReason().contains("Hostname play.example.com is blocked!"));
        String notification = "§8[§5Notification§8] §eBad §ferror §7(§cBLACKLIST§7) §fconnect here! §7[§cplay.example.com§7]";
        assertTrue(server.player("Staff").messages().contains(notification));
        assertTrue(server.output().contains("Bad error (BLACKLIST) connect here! [play.example.com]"));
        // An empty quoted hostname is refused with its own message rather than the
        // blocked-hostname one.
        server.run("@join Empty 127.0.0.8 \"\"");
        assertTrue(server.player("Empty").kickReason().contains("Hostname cannot be null!"));
        // mc.example.com is not equal to the entry, so under EQUALS Fine stays.
        server.run("@join Fine 127.0.0.9 mc.example.com");
        assertFalse(server.player("Fine").isKicked());
    }

    @Test
    void plugmanCommandsNamingThePluginAreRefused() {
        server.run("@join Hacker 127.0.0.10");
        // A PlugMan command naming this plugin is answered "Command disabled!" and reported to
        // staff in lower case. It ends in a kick, adds Hacker to data/user.yml and never reaches
        // the server as an unknown command.
        server.run("@as Hacker plugman unload ChronAntiVPN");
        assertTrue(server.player("Hacker").messages().contains("§8[§4AntiVPN§8] §eCommand disabled!"));
        assertTrue(server.player("Staff").messages().contains("§8[§5Notification§8] §eHacker §fused a disabled command: §e/plugman unload chronantivpn"));
        assertTrue(server.player("Hacker").kickReason().contains("Command disabled!"));
        assertTrue(run.read("data/user.yml").contains("Hacker:"));
        assertFalse(server.output().contains("Unknown command"));
        // "disable all" and "reload *" are refused as well, though they name no plugin; the second
        // also tests a differently cased command name.
        String[] commands = {"plugman disable all", "PlugMan reload *"};
        for (int i = 0; i < 2; i++) {
            server.run("@join Other" + i + " 127.0.0.2" + i);
            server.run("@as Other" + i + " " + commands[i]);
            assertTrue(server.player("Other" + i).kickReason().contains("Command disabled!"), commands[i]);
        }
        server.run("@join Fine2 127.0.0.12");
        // PlugMan commands aimed at another plugin are passed on, so the stub answers Unknown
        // command and Fine2 stays online.
        assertTrue(server.run("@as Fine2 plugman unload Essentials").contains("Unknown command"));
        assertTrue(server.run("@as Fine2 plugman install Essentials").contains("Unknown command"));
        assertFalse(server.player("Fine2").isKicked());
    }

    @Test
    void consoleHidesAddressLines() {
        // With Hide-address on, the join line is logged without the address, and blacklist check
        // output omits the stored address too.
        server.run("@join Quiet 127.0.0.13");
        assertTrue(server.output().contains("Quiet joined the game"));
        assertFalse(server.output().contains("127.0.0.13"));
        assertFalse(server.run("blacklist check Cheater").contains("127.0.9.1"));
    }
}
