/*
 * Checks that on an offline stub proxy with nLogin and Floodgate, the join check waits for
 * nLogin's login or register event instead of running on join. It also checks that Bedrock names
 * follow their own rules and that the PREMIUM UUID fetcher fails without throwing.
 */
package cord.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.bungeecord.StubPlayer;
import stubs.bungeecord.StubProxy;

/** C2 on an offline proxy with nLogin and Floodgate: the check runs on nLogin's login/register, Bedrock rules; PREMIUM UUIDs offline. */
class ProxyOfflineLoginTest {

    static RunDir run;
    static StubProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        RunDir.web();
        run = RunDir.create("online-mode: false\nplugins: [floodgate, nLogin]\nfloodgate-prefix: '.'\n")
            .config("Username-check.Bedrock.Enabled", true, "Username-check.Bedrock.Minimum-size", 5, "UUID-fetcher.Mode", "PREMIUM");
        proxy = StubProxy.start(run.dir.toFile());
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    static StubPlayer login(String name, String address, String verb) {
        proxy.run("@join " + name + " " + address);
        assertTrue(proxy.player(name).isConnected(), name + " checked before logging in");
        proxy.run(verb + " " + name);
        return proxy.player(name);
    }

    @Test
    void theCheckRunsOnNLoginsLoginAndRegister() {
        StubPlayer vic = login("Vic", "127.0.1.70", "@login");
        assertTrue(vic.kickReason().contains("You have been kicked from the server!") && vic.kickReason().contains("Blocked on the server vpn!"));
        assertTrue(login("Ivy", "127.0.1.71", "@register").kickReason().contains("Blocked on the server vpn!"));
        assertTrue(login("Ned", "127.0.0.72", "@register").isConnected());
    }

    @Test
    void bedrockPlayersGetBedrockRulesAndAPlainKick() {
        // Bedrock kicks carry the bare message, without the header that Vic's kick shows.
        assertEquals("Blocked on the server vpn!", login(".Bobby", "127.0.1.73", "@login").kickReason());
        assertEquals("Incorrect username!", login(".Bob", "127.0.0.74", "@login").kickReason());
        // Without the prefix, Bob is a Java player, so the Bedrock size rule does not apply.
        assertTrue(login("Bob", "127.0.0.75", "@login").isConnected());
    }

    @Test
    void premiumUuidsOnAnOfflineProxyFailCleanly() {
        assertFalse(Files.exists(run.pluginFolder().resolve("data/uuid.yml")));
        String out = proxy.run("blacklist add Notch 127.0.0.76 cheating");
        // Notch is not online, so the PREMIUM lookup fails, and the command reports it without an
        // exception.
        assertTrue(out.contains("The retrieval of the uuid was unsuccessful!") && !out.contains("Exception"), out);
        login("Olly", "127.0.0.77", "@login");
        // Olly is online, so adding him works and kicks him.
        assertTrue(proxy.run("blacklist add Olly 127.0.0.77 cheating").contains("Olly (127.0.0.77) has been added to the blacklist!"));
        assertTrue(proxy.player("Olly").isKicked());
        login("Robin", "127.0.0.78", "@login");
        assertTrue(proxy.run("protection add Robin 127.0.0.78").contains("protected successfully"));
        // Robin comes back from his protected address and is let in.
        assertTrue(login("Robin", "127.0.0.78", "@login").isConnected());
    }
}
