package bukkit.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.Test;

import stubs.bukkit.StubServer;

/**
 * B16: on Folia the stand-in's Bukkit scheduler refuses work and a player may only be kicked from its entity scheduler,
 * so enabling, the join check, commands and kicks work only through Folia's schedulers.
 */
class FoliaTest {

    @Test
    void enablesChecksJoinsAndKicksOnFolia() {
        RunDir.web();
        // Under "flavour: folia" any work sent to the Bukkit scheduler is refused, which would
        // surface as an Exception in the output checked at the end.
        StubServer server = StubServer.start(RunDir.create("flavour: folia").config().dir.toFile());
        assertTrue(server.output().contains("ChronAntiVPN has started successfully!"), server.output());
        server.run("@perm Alex *");
        server.run("@join Alex 127.0.5.50");
        server.run("@as Alex blacklistmenu");
        // The menu is reported as unavailable on Folia instead of being opened.
        assertTrue(server.player("Alex").messages().contains("§cError! §cFolia server is not functional!"), server.player("Alex").messages().toString());
        server.run("@join Victor 127.0.1.50");
        assertTrue(String.valueOf(server.player("Victor").kickReason()).contains("Blocked on the server vpn!"));
        assertTrue(server.player("Alex").messages().stream().anyMatch(m -> m.contains("Victor") && m.contains("VPN")));
        // This kick comes from the console, yet it must still run on Alex's entity scheduler.
        server.run("blacklist add Alex cheating");
        assertTrue(String.valueOf(server.player("Alex").kickReason()).contains("cheating"));
        server.run("stop");
        assertTrue(server.isStopped());
        assertFalse(server.output().contains("Exception"), server.output());
    }
}
