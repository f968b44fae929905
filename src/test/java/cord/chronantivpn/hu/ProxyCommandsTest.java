/*
 * Exercises the blacklist, protection, checker and address limiter commands on one shared stub
 * BungeeCord proxy, run from the console and from Admin, and uses their short aliases. The proxy
 * starts in offline mode, with Floodgate using a "." prefix and with the address limiter and the
 * Bedrock name check turned on. Because the proxy and its data persist between tests, each test
 * uses its own names and addresses. Results are read from command replies, from the kicks the stub
 * records and from data files read back from the plugin folder. The tab helper drives completion
 * straight through the plugin manager.
 */
package cord.chronantivpn.hu;

import static mc.chronantivpn.hu.RunDir.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.RunDir;

import net.md_5.bungee.api.CommandSender;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.bungeecord.StubProxy;

/** C3 /blacklist, C4 /protection, C5 /checker, C6 /addresslimiter from the console and from a player, with aliases and tab completion. */
class ProxyCommandsTest {

    static RunDir run;
    static StubProxy proxy;

    @BeforeAll
    static void start() throws Exception {
        RunDir.web();
        run = RunDir.create("online-mode: false\nplugins: [floodgate]\nfloodgate-prefix: '.'")
            .config("Address-limiter.Check", true, "Username-check.Bedrock.Enabled", true);
        proxy = StubProxy.start(run.dir.toFile());
        // "*" gives Admin every permission, so commands he runs pass all checks, and messages sent
        // to him show up in the output as "[Admin <- ]" lines.
        proxy.run("@perm Admin *");
        proxy.run("@join Admin 127.0.6.1");
    }

    @AfterAll
    static void stop() {
        proxy.stop();
    }

    /**
     * Collects completions for a line as the console (null name) or as a named player, then sorts
     * and comma-joins them so the assertions don't depend on order. A trailing space in the line
     * asks for the next argument.
     */
    static String tab(String name, String line) {
        CommandSender sender = name == null ? proxy.proxy().getConsole() : proxy.proxy().getPlayer(name);
        List<String> results = new ArrayList<>();
        proxy.proxy().getPluginManager().dispatchCommand(sender, line, results);
        return String.join(", ", results.stream().sorted().toList());
    }

    @Test
    void blacklistAddCheckRefuseOnJoinAndRemove() {
        proxy.run("@join Dave 127.0.6.3");
        // Blacklisting an online player kicks him at once, and the notice echoes his name, address
        // and reason.
        has(proxy.run("@as Admin bl add Dave 127.0.6.3 testing reason"), "[Dave kicked]",
                "[Admin <- ] [AntiVPN] Dave (127.0.6.3) has been added to the blacklist! [testing reason]");
        has(run.read("data/user.yml"), "Dave:", "- 127.0.6.3", "Reason: testing reason");
        has(proxy.run("blist check Dave"), "Address (127.0.6.3)", "Reason (testing reason)");
        // Dave comes back from a new address and is still kicked by name with the stored reason.
        proxy.run("@join Dave 127.0.6.4");
        assertTrue(proxy.player("Dave").kickReason().contains("testing reason"));
        // The console runs this remove, so the notice names Console as the one who removed him.
        has(proxy.run("blacklist remove Dave"), "[Admin <- ] [AntiVPN] Dave has been removed from the blacklist due to Console!");
        assertFalse(run.read("data/user.yml").contains("Dave"));
        proxy.run("@join Dave 127.0.6.4");
        assertTrue(proxy.player("Dave").isConnected());
    }

    @Test
    void removingOneUserKeepsTheOthersRows() {
        proxy.run("blacklist add Ann same");
        proxy.run("blacklist add Ben own");
        proxy.run("blacklist add Cid same");
        proxy.run("blacklist remove Cid");
        has(proxy.run("blacklist check Ann"), "Reason (same)");
        has(proxy.run("blacklist check Ben"), "Reason (own)");
        has(proxy.run("blacklist list"), "Blacklisted: Ann, Ben.");
    }

    @Test
    void protectionAddCheckRefuseOnJoinListAndRemove() {
        proxy.run("@join Pam 127.0.6.40");
        // Protecting an online player kicks him with a reconnect notice.
        has(proxy.run("@as Admin prot add Pam 127.0.6.40"), "[Pam kicked]", "The character is protected, reconnect!",
                "[Admin <- ] [IPGuard] User Pam protected successfully! (127.0.6.40)");
        has(proxy.run("protect check Pam"), "Address (127.0.6.40)");
        proxy.run("@join Pam 127.0.6.41");
        assertTrue(proxy.player("Pam").kickReason().contains("The user is under protection!"));
        has(proxy.run("protection list"), "Protected: Pam.");
        // Removing by an address that isn't stored for Pam is refused and leaves her protected, so
        // the next line still has her to remove.
        has(proxy.run("protection remove Pam 127.0.6.49"), "The IP address 127.0.6.49 is not under protection!");
        has(proxy.run("protection remove Pam"), "User Pam removed from protection successfully!");
        has(proxy.run("protection check Pam"), "The user Pam is not under protection!");
        assertFalse(proxy.run("protection list").contains("Pam"));
    }

    @Test
    void aBedrockPlayerIsProtectedUnderHisNameWithoutThePrefix() {
        proxy.run("@join .Bob 127.0.6.44");
        has(proxy.run("protection add .Bob 127.0.6.44"), "User Bob protected successfully! (127.0.6.44)");
        has(proxy.run("protection check .Bob"), "(Bob)", "Uuid (" + proxy.player(".Bob").uuid() + ")");
        proxy.run("@join .Bob 127.0.6.45");
        // Joining from another address is refused; joining from the stored one is let in.
        assertTrue(proxy.player(".Bob").kickReason().contains("The user is under protection!"));
        proxy.run("@join .Bob 127.0.6.44");
        assertTrue(proxy.player(".Bob").isConnected());
        has(proxy.run("protection remove .Bob"), "User Bob removed from protection successfully!");
    }

    @Test
    void checkerReadsTheAddresssAnswerAndRefusesTheConsole() {
        // checker looks the address up through the web stub; the ✔ and ✘ marks show whether PROXY
        // and VPN were flagged, and the bracketed code is the country.
        has(proxy.run("@as Admin checker 127.0.1.5"), "User check successful: (127.0.1.5)", "[NL]", "PROXY (✔)", "VPN (✔)");
        has(proxy.run("@as Admin checker 127.0.6.5"), "[HU]", "PROXY (✘)", "VPN (✘)");
        has(proxy.run("checker 127.0.6.5"), "You cannot send commands from the console!");
    }

    @Test
    void addressLimiterListAndClear() {
        proxy.run("@join Lim1 127.0.6.50");
        proxy.run("@join Lim2 127.0.6.50");
        // Both players joined from the same address, so both are listed under it.
        has(proxy.run("alimiter list 127.0.6.50"), "Connected from 127.0.6.50 address: Lim1, Lim2.");
        has(proxy.run("@as Admin limiter clear 127.0.6.50"), "[Admin <- ] [AntiVPN] Data related to 127.0.6.50 address cleared!");
        has(proxy.run("addresslimiter list 127.0.6.50"), "Address 127.0.6.50 not found!");
    }

    @Test
    void permissionsAndTabCompletion() {
        proxy.run("blacklist add Dora 127.0.6.30 x");
        proxy.run("@join Eve 127.0.6.31");
        // Each entry reads "command line:permission suffix". Eve holds no permissions, so every
        // command is refused, naming the permission it lacks.
        for (String line : new String[] {"blacklist:blacklist.help", "protection list:protection.list", "checker 127.0.6.5:checker", "limiter:addresslimiter.help"}) {
            has(proxy.run("@as Eve " + line.split(":")[0]), "You do not have access to this command! (chronantivpn." + line.split(":")[1] + ")");
        }
        assertEquals("add, check, list, remove", tab(null, "blacklist "));
        // For the name argument, blacklisted (Dora) and online (Eve) players are both offered.
        has(tab(null, "bl check "), "Dora", "Eve");
        // After a name, addresses are offered: Dora's stored one and Eve's current one.
        has(tab(null, "blacklist add Eve "), "127.0.6.30", "127.0.6.31");
        assertEquals("add, check, list, remove", tab(null, "prot "));
        has(tab(null, "protection add Eve "), "127.0.6.31");
        has(tab("Admin", "checker "), "127.0.6.30", "127.0.6.31");
        assertEquals("clear, list", tab(null, "limiter "));
        has(tab(null, "alimiter list "), "127.0.6.31");
        // Without permissions, Eve gets no completions from any of the four commands.
        assertEquals("", tab("Eve", "blacklist ") + tab("Eve", "protection ") + tab("Eve", "checker ") + tab("Eve", "addresslimiter "));
        proxy.run("@perm Eve chronantivpn.blacklist.check");
        // Granting only the check permission offers only check.
        assertEquals("check", tab("Eve", "blacklist "));
    }
}
