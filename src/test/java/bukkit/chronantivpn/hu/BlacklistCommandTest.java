/*
 * Exercises /blacklist on one stub server in offline mode that all test methods share. Each method
 * therefore uses its own names and 127.0.5.x addresses, so that no method depends on data left by
 * another. The tests cover adding, checking, listing and removing entries. They also check the
 * refused rejoin, that removing one row keeps the other rows, permission refusals, mistyped forms
 * and tab completion.
 */
package bukkit.chronantivpn.hu;

import static mc.chronantivpn.hu.RunDir.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.bukkit.StubServer;

/** B3: /blacklist from the console and from players, with its tab completion. */
class BlacklistCommandTest {

    static RunDir run;
    static StubServer server;

    @BeforeAll
    static void start() {
        RunDir.web();
        run = RunDir.create("online-mode: false").config();
        server = StubServer.start(run.dir.toFile());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Keeps only the text after the "tab] " marker: "[console tab] add, remove" gives "add,
     * remove".
     */
    static String tab(String line) {
        String out = server.run("@tab " + line);
        return out.substring(out.indexOf("tab] ") + 5);
    }

    @Test
    void addCheckListRefuseOnJoinAndRemove() {
        // Staff gets the notification node before joining, so the blacklist broadcast reaches that
        // player.
        server.run("@perm Staff chronantivpn.notification");
        server.run("@join Staff 127.0.5.1");
        server.run("@join Target 127.0.5.2");
        // Adding a player who is online kicks them at once, and also writes the entry to
        // data/user.yml with the address as a list item.
        has(server.run("blacklist add Target 127.0.5.2 bad boy"), "Target (127.0.5.2) has been added to the blacklist! [bad boy]",
                "[Target kicked]", "[Staff <- ] [AntiVPN] Target has been blacklisted due to Console!");
        has(run.read("data/user.yml"), "Target:", "- 127.0.5.2", "Reason: bad boy");
        has(server.run("blacklist check Target"), "Address (127.0.5.2)", "Reason (bad boy)");
        has(server.run("blacklist list"), "Blacklisted: ", "Target");
        // Rejoining from a different address is still refused with the stored reason.
        server.run("@join Target 127.0.5.3");
        assertTrue(server.player("Target").isKicked() && server.player("Target").kickReason().contains("bad boy"));
        has(server.run("blacklist remove Target"), "Target has been removed from the blacklist!");
        assertFalse(run.read("data/user.yml").contains("Target"));
        // After removal, the same name and address join normally.
        server.run("@join Target 127.0.5.3");
        assertTrue(server.player("Target").isOnline());
    }

    @Test
    void removingOneUserKeepsTheOthersRows() {
        // Ann and Cid share both the address and the reason, so removing Cid checks that only
        // Cid's row goes.
        server.run("blacklist add Ann 127.0.5.11 same");
        server.run("blacklist add Ben 127.0.5.12 own reason");
        server.run("blacklist add Cid 127.0.5.11 same");
        server.run("blacklist remove Cid");
        has(server.run("blacklist check Ann"), "Address (127.0.5.11)", "Reason (same)");
        has(server.run("blacklist check Ben"), "Address (127.0.5.12)", "Reason (own reason)");
        has(server.run("blacklist check Cid"), "Cid is not on the blacklist!");
        // Adding "Ste" must not kick the online "Steven", so names match whole and not by prefix.
        server.run("@join Steven 127.0.5.13");
        server.run("blacklist add Ste 127.0.5.14 prefix");
        assertTrue(server.player("Steven").isOnline());
    }

    @Test
    void refusalsAndMistypes() {
        server.run("@join Pleb 127.0.5.20");
        has(server.run("@as Pleb blacklist list"), "You do not have access to this command! (chronantivpn.blacklist.help)");
        server.run("@perm Pleb chronantivpn.blacklist.help");
        has(server.run("@as Pleb blacklist"), "/blacklist add (user) (address) (reason)");
        has(server.run("@as Pleb blacklist list"), "(chronantivpn.blacklist.list)");
        // Covers an unknown subcommand, missing arguments and extra arguments, which all produce
        // the same error.
        for (String line : new String[] {"blacklist foo", "blacklist add", "blacklist remove", "blacklist check a b", "blacklist list x"}) {
            has(server.run(line), "Error! You entered the command incorrectly!");
        }
        // The username is validated before lookup, so the hyphen is reported instead of "not on
        // the blacklist".
        has(server.run("blacklist check bad-name"), "Username bad-name cannot contain special characters!");
        // Both menu forms need a player, and the console is refused.
        has(server.run("blacklist menu"), "You cannot send commands from the console!");
        has(server.run("blacklistmenu"), "You cannot send commands from the console!");
    }

    @Test
    void tabCompletion() {
        server.run("blacklist add Dora 127.0.5.30 x");
        server.run("@join Eve 127.0.5.31");
        assertEquals("add, remove, check, list, menu", tab("console blacklist "));
        has(tab("console blacklist check "), "Dora", "Eve");
        has(tab("console blacklist add Eve "), "127.0.5.30", "127.0.5.31");
        // list takes no argument, so nothing is offered after it.
        assertEquals("", tab("console blacklist list "));
        // Eve has no sub-permissions and sees nothing. With only the check node she sees "check",
        // and remove still offers nothing.
        assertEquals("", tab("Eve blacklist "));
        server.run("@perm Eve chronantivpn.blacklist.check");
        assertEquals("check", tab("Eve blacklist "));
        assertEquals("", tab("Eve blacklist remove "));
    }
}
