/*
 * Runs /addresslimiter against a stub server with the address limiter enabled and a maximum count
 * of 3. One test records two names from one address, then lists them, clears them and sees "not
 * found". The other covers help output, mistyped forms, an invalid address, unknown IPv4 and IPv6
 * addresses, the two permission levels and tab completion.
 */
package bukkit.chronantivpn.hu;

import static mc.chronantivpn.hu.RunDir.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.bukkit.StubServer;

/** B7: /addresslimiter lists and clears the names Address-limiter recorded for an address. */
class AddressLimiterCommandTest {

    static StubServer server;

    @BeforeAll
    static void start() {
        RunDir.web();
        server = StubServer.start(RunDir.create("").config("Address-limiter.Check", true, "Address-limiter.Max-count", 3).dir.toFile());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void listsAndClearsTheNamesOfAnAddress() {
        // Both joins use the same address, so the limiter records both names under it for the list
        // check.
        server.run("@join Limo1 127.0.7.1");
        server.run("@join Limo2 127.0.7.1");
        has(server.run("addresslimiter list 127.0.7.1"), "Connected from 127.0.7.1 address: Limo1, Limo2.");
        has(server.run("addresslimiter clear 127.0.7.1"), "Data related to 127.0.7.1 address cleared!");
        has(server.run("addresslimiter list 127.0.7.1"), "Error! Address 127.0.7.1 not found!");
    }

    @Test
    void refusalsMistypesAndTabCompletion() {
        has(server.run("addresslimiter"), "/addresslimiter list (address)", "/addresslimiter clear (address)");
        has(server.run("addresslimiter foo 127.0.7.1"), "Error! You entered the command incorrectly!");
        has(server.run("addresslimiter list"), "Error! You entered the command incorrectly!");
        has(server.run("addresslimiter clear notanip"), "IP address format is incorrect!");
        has(server.run("addresslimiter clear 127.0.7.9"), "Error! Address 127.0.7.9 not found!");
        has(server.run("addresslimiter clear fd00::9"), "Error! Address fd00::9 not found!");
        server.run("@join Pleb 127.0.7.20");
        // Pleb lacks even the help node, so the refusal comes from the base check in onCommand.
        has(server.run("@as Pleb addresslimiter list 127.0.7.20"), "You do not have access to this command! (chronantivpn.addresslimiter.help)");
        server.run("@perm Pleb chronantivpn.addresslimiter.help");
        // With the help node granted, the refusal moves on to the list sub-permission.
        has(server.run("@as Pleb addresslimiter list 127.0.7.20"), "(chronantivpn.addresslimiter.list)");
        // A player without sub-permissions gets an empty completion, while the console sees both
        // subcommands and known addresses.
        assertEquals("[Pleb tab] ", server.run("@tab Pleb addresslimiter "));
        has(server.run("@tab console addresslimiter "), "[console tab] list, clear");
        has(server.run("@tab console addresslimiter clear "), "127.0.7.20");
    }
}
