/*
 * Checks that the reload subcommand re-reads antivpn.yml, the locale, customkick.yml and user.yml
 * after they are edited on disk while a stub Bukkit server keeps running, and checks its refusals
 * and tab completion. One server is shared by both tests: start() gives it Ivan as an exempt name,
 * the address limiter on and two blacklist entries. The reload test then rewrites every file and
 * asserts that each change takes effect after a single reload. join() reports either a player's
 * kick reason or "online".
 */
package bukkit.chronantivpn.hu;

import static mc.chronantivpn.hu.RunDir.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.bukkit.StubPlayer;
import stubs.bukkit.StubServer;

/** B8: /chronantivpn reload applies files edited by hand while the server runs. */
class ReloadCommandTest {

    /**
     * Blacklist entry for Gary with the Reason value left open, so each write appends its own
     * reason and the kick message shows which version of user.yml was loaded.
     */
    static final String GARY = "Gary:\n  Username: Gary\n  Uuid: []\n  Address: ['127.0.8.1']\n  Reason: ";
    static RunDir run;
    static StubServer server;

    @BeforeAll
    static void start() {
        RunDir.web();
        // Ivan is exempt only in this first config; the rewrite swaps the exemption to Kim, so
        // after reload Ivan must be refused and Kim let in.
        run = RunDir.create("online-mode: false").config("Userdata-exception.Usernames", List.of("Ivan"), "Address-limiter.Check", true)
                .write("data/user.yml", GARY + "old\nHank:\n  Username: Hank\n  Uuid: []\n  Address: ['127.0.8.2']\n  Reason: hank\n");
        server = StubServer.start(run.dir.toFile());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static String join(String name, String address) {
        server.run("@join " + name + " " + address);
        StubPlayer player = server.player(name);
        return player.isKicked() ? player.kickReason() : "online";
    }

    @Test
    void reloadAppliesConfigLocaleCustomKickAndUserdata() {
        // The limiter is still on before the edits, so an unknown address gives "not found" rather
        // than "disabled".
        has(server.run("addresslimiter list 127.0.8.5"), "Address 127.0.8.5 not found!");
        // Every edit lands on disk while the server runs; none of them applies until the reload
        // command below.
        run.config("Userdata-exception.Usernames", List.of("Kim"), "Address-limiter.Check", false)
                .file("locale/en_US.yml", "Reload-successfully", "&aRELOADED v%version%")
                .file("customkick.yml", "Enabled", true, "CustomKick.Example.checks.1.Json-List", List.of("US"),
                        "CustomKick.Example.checks.1.Json-Whitelist", false)
                .write("data/user.yml", GARY + "new\n");
        has(server.run("chronantivpn reload"), "RELOADED v4.5");
        has(server.run("addresslimiter list 127.0.8.5"), "Address limiter disabled!");
        // Gary's reason was "old" at start, so "new" in the kick shows that user.yml was re-read.
        has(join("Gary", "127.0.8.9"), "new");
        // Hank is gone from the rewritten user.yml, so he now gets in.
        assertEquals("online", join("Hank", "127.0.8.2"));
        has(join("Ivan", "127.0.1.9"), "Blocked on the server vpn!");
        assertEquals("online", join("Kim", "127.0.1.10"));
        // Ned has no exemption, and only the reloaded customkick rule lists US, so this message
        // shows the new file took effect.
        has(join("Ned", "127.0.3.5"), "Your country (US) is not allowed on this server!");
    }

    @Test
    void refusalsMistypesAndTabCompletion() {
        has(server.run("chronantivpn"), "/chronantivpn reload - Reloads all files!");
        has(server.run("chronantivpn foo"), "Error! You entered the command incorrectly!");
        has(server.run("chronantivpn reload x"), "Error! You entered the command incorrectly!");
        server.run("@join Pleb 127.0.0.20");
        has(server.run("@as Pleb chronantivpn"), "You do not have access to this command! (chronantivpn.help)");
        // Without chronantivpn.help no subcommand is offered, so nothing follows the prefix.
        assertEquals("[Pleb tab] ", server.run("@tab Pleb chronantivpn "));
        server.run("@perm Pleb chronantivpn.help");
        has(server.run("@as Pleb chronantivpn reload"), "(chronantivpn.reload)");
        server.run("@perm Pleb chronantivpn.reload");
        assertEquals("[Pleb tab] reload", server.run("@tab Pleb chronantivpn "));
        // Nothing is offered after reload, because it takes no arguments.
        assertEquals("[Pleb tab] ", server.run("@tab Pleb chronantivpn reload "));
    }
}
