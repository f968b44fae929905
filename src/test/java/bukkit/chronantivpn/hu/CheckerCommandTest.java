package bukkit.chronantivpn.hu;

import static mc.chronantivpn.hu.RunDir.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.bukkit.StubServer;

/** B6: /checker asks proxycheck (the web stand-in) about an address and shows the answer to the player. */
class CheckerCommandTest {

    static StubServer server;

    @BeforeAll
    static void start() {
        RunDir.web();
        server = StubServer.start(RunDir.create("").config().dir.toFile());
        // The permission is granted before Staff joins; Pleb is never given it.
        server.run("@perm Staff chronantivpn.checker");
        server.run("@join Staff 127.0.0.5");
        server.run("@join Pleb 127.0.0.6");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void showsStatusCountryProxyVpnAndSocketOfTheAddress() {
        has(server.run("@as Staff checker 127.0.1.5"), "User check successful: (127.0.1.5)", "STATUS (✔)", "[NL]",
                "PROXY (✔)", "VPN (✔)", "SOCKET (✘)");
        has(server.run("@as Staff checker 127.0.0.10"), "User check successful: (127.0.0.10)", "STATUS (✔)", "[HU]",
                "PROXY (✘)", "VPN (✘)");
    }

    @Test
    void refusalsAndMistypes() {
        // Without @as the command comes from the console, which /checker refuses.
        has(server.run("checker 127.0.1.5"), "You cannot send commands from the console!");
        has(server.run("@as Pleb checker 127.0.1.5"), "You do not have access to this command! (chronantivpn.checker)");
        has(server.run("@as Staff checker"), "/checker (address) - IP address check!");
        has(server.run("@as Staff checker 127.0.1.5 x"), "Error! You entered the command incorrectly!");
        has(server.run("@as Staff checker notanip"), "IP address format is incorrect!");
        // Tab completion of the address argument offers the addresses of the online players, here
        // the two joined in start().
        has(server.run("@tab Staff checker "), "127.0.0.5", "127.0.0.6");
        // Without the permission the completion is empty, so only the bracketed prefix comes back.
        assertEquals("[Pleb tab] ", server.run("@tab Pleb checker "));
    }
}
