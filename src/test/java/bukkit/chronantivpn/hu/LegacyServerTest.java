package bukkit.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.Test;

import stubs.bukkit.StubServer;

/** B17: on a 1.7.10 server the plugin finds its libraries present, lists players by reflection and keeps checking joins. */
class LegacyServerTest {

    @Test
    void runsOnA1710Server() {
        RunDir.web();
        // A Spigot server reporting 1.7.10.
        RunDir run = RunDir.create("version: 1.7.10\nflavour: spigot").config();
        StubServer server = StubServer.start(run.dir.toFile());
        assertTrue(server.output().contains("ChronAntiVPN has started successfully!"), server.output());
        // The libraries are found already present, so no download runs and no libs folder is made.
        assertFalse(server.output().contains("Downloading library") || Files.exists(run.pluginFolder().resolve("libs")));
        server.run("@perm Alex *");
        server.run("@join Alex 127.0.5.60");
        server.run("@as Alex blacklistmenu");
        // The menu is refused on 1.6 and 1.7 with its own message.
        assertTrue(server.player("Alex").messages().contains("§cError! §cFeature not available in versions 1.6.x - 1.7.x!"), server.player("Alex").messages().toString());
        server.run("@join Victor 127.0.1.60");
        assertTrue(String.valueOf(server.player("Victor").kickReason()).contains("Blocked on the server vpn!"));
        // the staff notice goes to the players RandomUtils.getOnlineUsers() finds by reflection on 1.6/1.7
        assertTrue(server.player("Alex").messages().stream().anyMatch(m -> m.contains("Victor") && m.contains("VPN")));
        server.stop();
    }
}
