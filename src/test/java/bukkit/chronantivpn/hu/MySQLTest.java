package bukkit.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.bukkit.StubPlayer;
import stubs.bukkit.StubServer;

/** S1: with Database.* set, blacklist and protection live in MariaDB (127.0.0.1:3306, chronantivpn/chronantivpn). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MySQLTest {

    static StubServer server;

    /**
     * Every start uses an offline-mode server with PlugMan and the blacklist MOTD; only the
     * database password varies.
     */
    static StubServer start(String password) {
        RunDir.web();
        return StubServer.start(RunDir.create("online-mode: false\nplugins: [PlugMan]").config("Database.Hostname", "127.0.0.1", "Database.Port", "3306",
                "Database.Database", "chronantivpn", "Database.Username", "chronantivpn", "Database.Password", password,
                "Blacklist-motd.Enabled", true).dir.toFile());
    }

    /**
     * Statements not starting with SELECT are executed and return null. A SELECT returns each
     * row's first column followed by ';', so "a;b;" means two rows and "" means none.
     */
    static String query(String sql) throws SQLException {
        try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/chronantivpn", "chronantivpn", "chronantivpn");
             Statement stmt = db.createStatement()) {
            if (!sql.startsWith("SELECT")) {
                stmt.execute(sql);
                return null;
            }
            ResultSet rows = stmt.executeQuery(sql);
            StringBuilder text = new StringBuilder();
            while (rows.next()) text.append(rows.getString(1)).append(';');
            return text.toString();
        }
    }

    @BeforeAll
    static void startServer() throws SQLException {
        // Dropping the tables first keeps rows from earlier runs out of the assertions.
        query("DROP TABLE IF EXISTS PLAYER_BLACKLISTED, PLAYER_GUARD");
        server = start("chronantivpn");
        assertTrue(server.output().contains("database has been started successfully"), server.output());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static StubPlayer join(String name, String address) {
        server.run("@join " + name + " " + address);
        return server.player(name);
    }

    @Test
    @Order(1)
    void blacklistInTheDatabaseRefusesTheJoinUntilRemoved() throws SQLException {
        assertTrue(server.run("blacklist add Notch 127.0.5.55 griefing").contains("Notch (127.0.5.55) has been added to the blacklist! [griefing]"));
        // Adding Notch writes one row whose address column holds exactly the given address.
        assertEquals("127.0.5.55;", query("SELECT PLAYER_ADDRESSES FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = 'Notch'"));
        assertTrue(server.run("blacklist check Notch").contains("Reason (griefing)"));
        assertTrue(server.run("blacklist list").contains("Blacklisted: Notch."));
        StubPlayer notch = join("Notch", "127.0.5.55");
        assertTrue(notch.isKicked() && notch.kickReason().contains("griefing"), String.valueOf(notch.kickReason()));
        assertTrue(server.run("@ping 127.0.5.55").contains("Reason: griefing"));
        assertTrue(join("Bob", "127.0.5.5").isOnline());
        assertFalse(server.run("@ping 127.0.5.5").contains("Reason"));
        assertTrue(server.run("blacklist remove Notch").contains("Notch"));
        // After removal the table is empty, and Notch can join from another address.
        assertEquals("", query("SELECT PLAYER_NAME FROM PLAYER_BLACKLISTED"));
        assertTrue(join("Notch", "127.0.5.5").isOnline());
    }

    @Test
    @Order(2)
    void reBlacklistUpdatesOneRowMenuUnblacklistsUuidMatchesAndProtectionIsStored() throws SQLException {
        server.run("blacklist add jeb_ 127.0.5.6 first");
        server.run("blacklist add jeb_ 127.0.5.6 second");
        // Adding jeb_ twice leaves a single row, so only the second reason comes back.
        assertEquals("second;", query("SELECT PLAYER_REASON FROM PLAYER_BLACKLISTED"));
        server.run("@perm Alex *");
        join("Alex", "127.0.5.20");
        server.run("@as Alex blacklistmenu");
        server.run("@click Alex 0");
        server.run("@click Alex 2");
        // Alex's clicks in the blacklist menu, slot 0 then slot 2, leave the table empty.
        assertEquals("", query("SELECT PLAYER_NAME FROM PLAYER_BLACKLISTED"));
        // a row found by one of its UUIDs (a renamed player)
        query("INSERT INTO PLAYER_BLACKLISTED (PLAYER_NAME, PLAYER_UUID, PLAYER_ADDRESSES, PLAYER_REASON) VALUES ('Carlo', '"
                + UUID.randomUUID() + ", " + UUID.nameUUIDFromBytes("OfflinePlayer:Carl".getBytes()) + "', '', 'renamed')");
        assertTrue(String.valueOf(join("Carl", "127.0.5.7").kickReason()).contains("renamed"));

        join("Steve", "127.0.5.90");
        server.run("protection add Steve 127.0.5.90");
        assertEquals("127.0.5.90;", query("SELECT PLAYER_ADDRESSES FROM PLAYER_GUARD WHERE PLAYER_NAME = 'Steve'"));
        assertTrue(server.run("protection list").contains("Protected: Steve."));
        StubPlayer other = join("Steve", "127.0.5.9");
        assertTrue(other.isKicked() && other.kickReason().contains("The user is under protection!"), String.valueOf(other.kickReason()));
        assertTrue(join("Steve", "127.0.5.90").isOnline());
        server.run("protection remove Steve");
        assertEquals("", query("SELECT PLAYER_NAME FROM PLAYER_GUARD"));

        join("Plug", "127.0.5.30");
        server.run("@as Plug plugman unload ChronAntiVPN");
        // The PlugMan command naming the plugin blacklists Plug in the database, so his rejoin
        // from the same address is refused.
        assertTrue(join("Plug", "127.0.5.30").isKicked());
    }

    @Test
    @Order(3)
    void wrongPasswordKicksWithADatabaseError() {
        // With the wrong password the database start fails, and any later join is refused with a
        // database error.
        server.stop();
        server = start("wrong");
        assertTrue(server.output().contains("database start unsuccessful"));
        StubPlayer player = join("Alex", "127.0.5.21");
        assertTrue(player.isKicked() && player.kickReason().contains("A database error occurred!"), String.valueOf(player.kickReason()));
    }
}
