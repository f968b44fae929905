/*
 * Exercises /protection on one online-mode server with floodgate listed, Bedrock username checks
 * on and "." as the Bedrock prefix. Commands run from the console unless @as names a player. The
 * tab helper keeps only what follows "tab] " in the reply. Tests share the server and
 * data/protection.yml, so each uses its own players and addresses.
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

/** B5: /protection on an online-mode server (premium UUIDs from the web stand-in), with its tab completion. */
class ProtectionCommandTest {

    static RunDir run;
    static StubServer server;

    @BeforeAll
    static void start() {
        RunDir.web();
        run = RunDir.create("plugins: [floodgate]\nfloodgate-prefix: '.'").config("Username-check.Bedrock.Enabled", true);
        server = StubServer.start(run.dir.toFile());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Cuts the reply after "tab] ", five characters, leaving just the comma-separated suggestions
     * or an empty string.
     */
    static String tab(String line) {
        String out = server.run("@tab " + line);
        return out.substring(out.indexOf("tab] ") + 5);
    }

    @Test
    void addCheckListEnforceOnJoinAndRemove() {
        has(server.run("protection add Notch 127.0.6.1"), "User Notch protected successfully! (127.0.6.1)");
        has(run.read("data/protection.yml"), "Notch", "127.0.6.1");
        // Notch has not joined yet, so the UUID shown comes from the online-mode lookup of the
        // name.
        has(server.run("protection check Notch"), "Uuid (069a79f4-44e9-4726-a5be-fca90e38aaf5)", "Address (127.0.6.1)");
        has(server.run("protection list"), "Protected: ", "Notch");
        // A join from an address missing from Notch's list is refused, while one from the listed
        // address succeeds.
        server.run("@join Notch 127.0.6.2");
        assertTrue(server.player("Notch").isKicked() && server.player("Notch").kickReason().contains("The user is under protection!"));
        server.run("@join Notch 127.0.6.1");
        assertTrue(server.player("Notch").isOnline());
        has(server.run("protection remove Notch"), "User Notch removed from protection successfully!");
        // Removal deletes the user from the file, so a join from any address then succeeds.
        assertFalse(run.read("data/protection.yml").contains("Notch"));
        server.run("@join Notch 127.0.6.3");
        assertTrue(server.player("Notch").isOnline());
        server.run("@join Nomad 127.0.6.4");
        // Nomad is online at the address being protected, and adding him still succeeds.
        has(server.run("protection add Nomad 127.0.6.4"), "User Nomad protected successfully! (127.0.6.4)");
    }

    @Test
    void aBedrockPlayerIsProtectedUnderHisNameWithoutThePrefix() {
        // The bedrock argument makes Bob known as .Bob. Protection stores him as Bob without the
        // prefix but with that player's UUID, and the check accepts the prefixed name.
        server.run("@join Bob 127.0.6.41 bedrock");
        has(server.run("protection add .Bob 127.0.6.41"), "User Bob protected successfully! (127.0.6.41)");
        has(server.run("protection check .Bob"), "(Bob)", "Uuid (" + server.player(".Bob").getUniqueId() + ")");
        server.run("@join Bob 127.0.6.42 bedrock");
        assertTrue(server.player(".Bob").kickReason().contains("The user is under protection!"));
        server.run("@join Bob 127.0.6.41 bedrock");
        assertTrue(server.player(".Bob").isOnline());
        has(server.run("protection remove .Bob"), "User Bob removed from protection successfully!");
    }

    @Test
    void removingOneOfTwoAddressesKeepsTheOther() {
        server.run("protection add jeb_ 127.0.6.10");
        server.run("protection add jeb_ 127.0.6.11");
        server.run("protection remove jeb_ 127.0.6.10");
        // Removing an address that was never added is reported. The check below shows that
        // removing .10 kept .11.
        has(server.run("protection remove jeb_ 127.0.6.99"), "The IP address 127.0.6.99 is not under protection!");
        String check = server.run("protection check jeb_");
        has(check, "Address (127.0.6.11)");
        assertFalse(check.contains("127.0.6.10"), check);
    }

    @Test
    void refusalsAndMistypes() {
        // With no subcommand or a wrong argument count, the console gets the usage line of the
        // subcommand involved.
        has(server.run("protection"), "/protection add (user) (address)");
        has(server.run("protection foo"), "Error! You entered the command incorrectly!");
        has(server.run("protection add Notch"), "/protection add (username) (address) - You can add");
        has(server.run("protection remove"), "/protection remove (username) - User removal");
        has(server.run("protection check"), "/protection check (username) - User's protection");
        has(server.run("protection list x"), "/protection list - Users who");
        has(server.run("protection add Notch notanip"), "IP address format is incorrect!");
        has(server.run("protection check Steve"), "The user Steve is not under protection!");
        server.run("@join Pleb 127.0.6.20");
        // Pleb has no permissions, and each refusal names that subcommand's own permission node.
        has(server.run("@as Pleb protection list"), "You do not have access to this command! (chronantivpn.protection.list)");
        has(server.run("@as Pleb protection add Alex 127.0.6.20"), "(chronantivpn.protection.add)");
    }

    @Test
    void tabCompletion() {
        server.run("@join Tabby 127.0.6.30");
        // From the console all four subcommands are offered. add suggests online names, and remove
        // after a name suggests the address Tabby joined from.
        assertEquals("add, remove, check, list", tab("console protection "));
        has(tab("console protection add "), "Tabby");
        has(tab("console protection remove Tabby "), "127.0.6.30");
        // check offers nothing after the user name.
        assertEquals("", tab("console protection check Tabby "));
        server.run("@perm Tabby chronantivpn.protection.check");
        // Holding only chronantivpn.protection.check, Tabby is offered just check, and add
        // completes to nothing.
        assertEquals("check", tab("Tabby protection "));
        assertEquals("", tab("Tabby protection add "));
    }
}
