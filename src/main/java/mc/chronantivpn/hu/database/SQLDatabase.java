/*
 * Persists two player lists in a MySQL database over one shared JDBC connection:
 * PLAYER_BLACKLISTED holds banned names with their known UUIDs, addresses and a reason, and
 * PLAYER_GUARD ties a name and UUID to the addresses they may join from. Most operations come in
 * pairs. A blocking method runs the SQL, and an overload with a Consumer checks its arguments for
 * null, runs the blocking method through PlatformUtils.runTaskAsynchronously and hands the result
 * to PlatformUtils.callback. UUIDs and addresses are kept as comma-and-space separated text in a
 * single column, so writes read the current list, merge in the new value and upsert it back. Any
 * SQLException during a query prints the trace and starts reconnectDatabase in the background,
 * while the method returns its "not found" or error value.
 */
package mc.chronantivpn.hu.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.state.Reason;
import mc.chronantivpn.hu.state.Tristate;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class SQLDatabase {

	/**
	 * Instance field that shares its name with the PlatformUtils type, so every PlatformUtils.x
	 * call in this class goes through this instance rather than a static method.
	 */
	private final PlatformUtils PlatformUtils;
	/**
	 * True only when a connection setting is "none". Every query method checks it first and
	 * returns its empty or negative value without touching the connection.
	 */
	private volatile boolean disableDatabase;
	/**
	 * Volatile because initialize and reconnect replace it from background tasks while query
	 * methods read it from other threads.
	 */
	private volatile Connection connection;
	/**
	 * Kept after initialize so reconnect() can open a fresh connection without the configuration
	 * values.
	 */
	private String databaseUrl;
	private String databaseUsername;
	private String databasePassword;

	/**
	 * A null PlatformUtils triggers ShutdownUtils.shutdown() and then throws, so no instance ever
	 * exists without one. Otherwise the connection is opened right away on the calling thread,
	 * with console messages on.
	 */
	public SQLDatabase(PlatformUtils PlatformUtils, String dbHostname, String dbPort, String dbDatabase, String dbUsername, String dbPassword) {
		this.PlatformUtils = PlatformUtils;
		if (PlatformUtils != null) {
			initialize(dbHostname, dbPort, dbDatabase, dbUsername, dbPassword, true);
		} else {
			ShutdownUtils.shutdown();
			throw new NullPointerException("SQLDatabase class failed to load!");
		}
	}

	/**
	 * Any one of the five settings equal to "none" disables the database entirely. When connecting
	 * fails, disableDatabase is still set to false and only connection is left null. The console
	 * flag is false when this is re-run by reconnectDatabase, so repeated failures do not spam the
	 * console.
	 */
	private void initialize(String dbHostname, String dbPort, String dbDatabase, String dbUsername, String dbPassword, boolean console) {
		if (dbHostname.equals("none") || dbPort.equals("none") || dbDatabase.equals("none") || dbUsername.equals("none") || dbPassword.equals("none")) {
			disableDatabase = true;
			connection = null;
			sendConsole("&8[&cDatabase&8] &eChronAntiVPN database has been disabled!", null, console);
		} else {
			try {
				databaseUrl = "jdbc:mysql://" + dbHostname + ":" + dbPort + "/" + dbDatabase;
				databaseUsername = dbUsername;
				databasePassword = dbPassword;
				Connection connection = DriverManager.getConnection(databaseUrl, databaseUsername, databasePassword);
				if (connection == null || connection.isClosed()) {
					disableDatabase = false;
					this.connection = null;
					sendConsole("&8[&cDatabase&8] &6ChronAntiVPN database start unsuccessful!", null, console);
				} else {
					disableDatabase = false;
					this.connection = connection;
					sendConsole("&8[&cDatabase&8] &aChronAntiVPN database has been started successfully!", null, console);
				}
			} catch (SQLException ex) {
				disableDatabase = false;
				connection = null;
				sendConsole("&8[&cDatabase&8] &6ChronAntiVPN database start unsuccessful!", ex, console);
			}
		}
	}

	/**
	 * Static, so every SQLDatabase instance serialises its reconnect() calls on the same monitor.
	 */
	private static final Object CONNECTION_LOCK = new Object();

	/**
	 * Runs the blocking reconnect() on a background task and passes its true/false outcome to the
	 * consumer. The returned boolean is whatever runTaskAsynchronously reports, not the reconnect
	 * result.
	 */
	public boolean reconnect(Consumer<Boolean> consumer, boolean checkSynchronously) {
		return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, reconnect(), checkSynchronously));
	}

	/**
	 * Keeps the current connection if the driver confirms it is valid within 3 seconds. Otherwise
	 * it closes the old one, ignoring close errors, and opens a new one with the stored URL and
	 * credentials. Unlike initialize, it never changes disableDatabase and prints nothing.
	 */
	public boolean reconnect() {
		synchronized (CONNECTION_LOCK) {
			try {
				if (connection != null && !connection.isClosed() && connection.isValid(3))
					return true;
				// Reached when the connection is closed or failed isValid. Closing first frees the
				// old session before the field is overwritten.
				if (connection != null)
					connection.close();
			} catch (SQLException ignored) {
			}
			try {
				connection = DriverManager.getConnection(databaseUrl, databaseUsername, databasePassword);
				return true;
			} catch (SQLException ex) {
				return false;
			}
		}
	}

	/**
	 * The console flag lets initialize stay silent when called from reconnectDatabase.
	 */
	private void sendConsole(String message, Exception exception, boolean console) {
		if (console) {
			sendConsole(message, exception);
		}
	}

	private void sendConsole(String message, Exception exception) {
		ConsoleUtils.sendInfo(message);
		if (exception != null)
			exception.printStackTrace();
	}

	/**
	 * Re-reads the connection settings from CacheConf, so a changed configuration takes effect
	 * here. Called from every SQLException handler below.
	 */
	public boolean reconnectDatabase() {
		return PlatformUtils.runTaskAsynchronously(() -> initialize(CacheConf.DB_HOSTNAME, CacheConf.DB_PORT, CacheConf.DB_DATABASE, CacheConf.DB_USERNAME, CacheConf.DB_PASSWORD, false));
	}

	/**
	 * Returns a String array whose first element is "true" or "false". On "true" it is followed by
	 * name, UUID list, address list and reason, in that order. A disabled database, no row and an
	 * SQL error all give the single-element {"false"}.
	 */
	public String[] getUserdata(String username) {
		if (disableDatabase)
			return convertToArray("false");

		try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_NAME, PLAYER_UUID, PLAYER_ADDRESSES, PLAYER_REASON FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = ?")) {
			stmt.setString(1, username);
			ResultSet result = stmt.executeQuery();
			if (result.next())
				return convertToArray("true", result.getString("PLAYER_NAME"), result.getString("PLAYER_UUID"), result.getString("PLAYER_ADDRESSES"), result.getString("PLAYER_REASON"));
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
		}
		return convertToArray("false");
	}

	/**
	 * A null username schedules nothing and returns false, so the consumer is never called.
	 */
	public boolean getUserdata(String username, Consumer<String[]> consumer, boolean checkSynchronously) {
		if (username != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getUserdata(username), checkSynchronously));
		return false;
	}

	/**
	 * Same shape as getUserdata but for PLAYER_GUARD, so a hit has four elements: "true", name,
	 * UUID, addresses.
	 */
	public String[] getIPGuard(String username) {
		if (disableDatabase)
			return convertToArray("false");

		try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_NAME, PLAYER_UUID, PLAYER_ADDRESSES FROM PLAYER_GUARD WHERE PLAYER_NAME = ?")) {
			stmt.setString(1, username);
			ResultSet result = stmt.executeQuery();
			if (result.next())
				return convertToArray("true", result.getString("PLAYER_NAME"), result.getString("PLAYER_UUID"), result.getString("PLAYER_ADDRESSES"));
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
		}
		return convertToArray("false");
	}

	public boolean getIPGuard(String username, Consumer<String[]> consumer, boolean checkSynchronously) {
		if (username != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getIPGuard(username), checkSynchronously));
		return false;
	}

	/**
	 * Matches a blacklist row by exact name, by the UUID appearing anywhere in the UUID list, or
	 * by the address being one whole entry of the address list. A hit gives UNSUCCESS with the
	 * stored reason, no hit gives SUCCESS, and an SQL error gives ERROR.
	 */
	public Reason getReason(String username, String uuid, String address) {
		if (disableDatabase)
			return new Reason(Tristate.SUCCESS, CacheConf.NO_REASON);

		try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_REASON FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = ? OR PLAYER_UUID LIKE ? OR CONCAT(', ', PLAYER_ADDRESSES, ', ') LIKE ?")) {
			stmt.setString(1, username);
			stmt.setString(2, "%" + uuid + "%");
			stmt.setString(3, "%, " + address + ", %");
			ResultSet result = stmt.executeQuery();
			if (result.next())
				return new Reason(Tristate.UNSUCCESS, result.getString("PLAYER_REASON"));
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return new Reason(Tristate.ERROR, CacheConf.A_DATABASE_ERROR_OCCURRED);
		}
		return new Reason(Tristate.SUCCESS, CacheConf.NO_REASON);
	}

	public boolean getReason(String username, String uuid, String address, Consumer<Reason> consumer, boolean checkSynchronously) {
		if (username != null && uuid != null && address != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getReason(username, uuid, address), checkSynchronously));
		return false;
	}

	/**
	 * Same whole-entry address match as getReason, without the name and UUID conditions.
	 */
	public Reason getReasonForAddress(String address) {
		if (disableDatabase)
			return new Reason(Tristate.SUCCESS, CacheConf.NO_REASON);

		try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_REASON FROM PLAYER_BLACKLISTED WHERE CONCAT(', ', PLAYER_ADDRESSES, ', ') LIKE ?")) {
			stmt.setString(1, "%, " + address + ", %");
			ResultSet result = stmt.executeQuery();
			if (result.next())
				return new Reason(Tristate.UNSUCCESS, result.getString("PLAYER_REASON"));
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return new Reason(Tristate.ERROR, CacheConf.A_DATABASE_ERROR_OCCURRED);
		}
		return new Reason(Tristate.SUCCESS, CacheConf.NO_REASON);
	}

	public boolean getReasonForAddress(String address, Consumer<Reason> consumer, boolean checkSynchronously) {
		if (address != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getReasonForAddress(address), checkSynchronously));
		return false;
	}

	/**
	 * Adds or updates a blacklist row and merges the given UUID, and the address if
	 * checkAddressBlocked is true, into the lists already stored for that player. The existing row
	 * is looked for by UUID first and by name second. The write is an upsert that fires on the
	 * unique PLAYER_NAME. Returns true once the statement runs, and false when the database is
	 * disabled or SQL fails.
	 */
	public boolean setBlacklist(String username, String uuid, String address, String reason, boolean checkAddressBlocked) {
		if (disableDatabase)
			return false;

		try {
			String currentAddresses = "";
			String currentUuids = "";
			try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_ADDRESSES, PLAYER_UUID FROM PLAYER_BLACKLISTED WHERE PLAYER_UUID LIKE ?")) {
				stmt.setString(1, "%" + uuid + "%");
				ResultSet resultSet = stmt.executeQuery();
				if (resultSet.next()) {
					currentAddresses = resultSet.getString("PLAYER_ADDRESSES");
					currentUuids = resultSet.getString("PLAYER_UUID");
				}
			}

			// The name lookup runs only when the UUID lookup found nothing. Both columns are NOT
			// NULL, so a found row never leaves these values null.
			if (currentAddresses.isEmpty() || currentUuids.isEmpty()) {
				try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_ADDRESSES, PLAYER_UUID FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = ?")) {
					stmt.setString(1, username);
					ResultSet resultSet = stmt.executeQuery();
					if (resultSet.next()) {
						currentAddresses = resultSet.getString("PLAYER_ADDRESSES");
						currentUuids = resultSet.getString("PLAYER_UUID");
					}
				}
			}

			// With checkAddressBlocked false the stored addresses are written back unchanged. Only
			// the reason and UUIDs are refreshed.
			if (checkAddressBlocked && !addressExists(currentAddresses, address)) {
				if (!currentAddresses.isEmpty())
					currentAddresses += ", ";
				currentAddresses += address;
			}

			// Example: stored UUIDs "u1" and a new uuid "u2" give "u1, u2". If "u2" is already
			// listed, the string is left as it is.
			if (!addressExists(currentUuids, uuid)) {
				if (!currentUuids.isEmpty())
					currentUuids += ", ";
				currentUuids += uuid;
			}

			// Parameters 5 to 7 repeat 2 to 4 for the ON DUPLICATE KEY UPDATE clause, which
			// overwrites the UUID list, address list and reason of an existing row with the merged
			// values.
			try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO PLAYER_BLACKLISTED (PLAYER_NAME, PLAYER_UUID, PLAYER_ADDRESSES, PLAYER_REASON) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE PLAYER_UUID = ?, PLAYER_ADDRESSES = ?, PLAYER_REASON = ?")) {
				stmt.setString(1, username);
				stmt.setString(2, currentUuids);
				stmt.setString(3, currentAddresses);
				stmt.setString(4, reason);
				stmt.setString(5, currentUuids);
				stmt.setString(6, currentAddresses);
				stmt.setString(7, reason);
				stmt.executeUpdate();
				return true;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return false;
		}
	}

	public boolean setBlacklist(String username, String uuid, String address, String reason, boolean checkAddressBlocked, Consumer<Boolean> consumer, boolean checkSynchronously) {
		if (username != null && uuid != null && address != null && reason != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, setBlacklist(username, uuid, address, reason, checkAddressBlocked), checkSynchronously));
		return false;
	}

	/**
	 * Looks up a guard row by name and then by UUID. Either row fails the check if the address is
	 * not in its list, or if its other identity field differs from the one given. No matching row
	 * at all gives SUCCESS, and a disabled database or SQL error gives ERROR.
	 */
	public Tristate checkIPGuard(String username, String uuid, String address) {
		if (disableDatabase)
			return Tristate.ERROR;

		try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_ADDRESSES, PLAYER_UUID FROM PLAYER_GUARD WHERE PLAYER_NAME = ?")) {
			stmt.setString(1, username);
			ResultSet resultSet = stmt.executeQuery();
			if (resultSet.next()) {
				String currentAddresses = resultSet.getString("PLAYER_ADDRESSES");
				if (currentAddresses != null && !addressExists(currentAddresses, address))
					return Tristate.UNSUCCESS;

				String currentUuid = resultSet.getString("PLAYER_UUID");
				// A guard row fixes one UUID per name, so the same name arriving with another UUID
				// fails even from an allowed address.
				if (currentUuid != null && !currentUuid.equals(uuid))
					return Tristate.UNSUCCESS;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return Tristate.ERROR;
		}

		// The second lookup catches the reverse case, where a guarded UUID arrives under a
		// different name or from an unlisted address.
		try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_ADDRESSES, PLAYER_NAME FROM PLAYER_GUARD WHERE PLAYER_UUID = ?")) {
			stmt.setString(1, uuid);
			ResultSet resultSet = stmt.executeQuery();
			if (resultSet.next()) {
				String currentAddresses = resultSet.getString("PLAYER_ADDRESSES");
				if (currentAddresses != null && !addressExists(currentAddresses, address))
					return Tristate.UNSUCCESS;

				String currentUsername = resultSet.getString("PLAYER_NAME");
				if (currentUsername != null && !currentUsername.equals(username))
					return Tristate.UNSUCCESS;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return Tristate.ERROR;
		}

		return Tristate.SUCCESS;
	}

	public boolean checkIPGuard(String username, String uuid, String address, Consumer<Tristate> consumer, boolean checkSynchronously) {
		if (username != null && uuid != null && address != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, checkIPGuard(username, uuid, address), checkSynchronously));
		return false;
	}

	/**
	 * Adds the address to the guard row for this player, creating the row if none exists. Existing
	 * addresses are found by UUID first and by name second. The upsert fires on PLAYER_UUID, the
	 * table's primary key, and on a duplicate only the address list is rewritten; the stored name
	 * stays.
	 */
	public boolean setGuard(String username, String uuid, String address) {
		if (disableDatabase)
			return false;

		try {
			String currentAddresses = "";
			try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_ADDRESSES FROM PLAYER_GUARD WHERE PLAYER_UUID = ?")) {
				stmt.setString(1, uuid);
				ResultSet resultSet = stmt.executeQuery();
				if (resultSet.next())
					currentAddresses = resultSet.getString("PLAYER_ADDRESSES");
			}

			if (currentAddresses.isEmpty()) {
				try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_ADDRESSES FROM PLAYER_GUARD WHERE PLAYER_NAME = ?")) {
					stmt.setString(1, username);
					ResultSet resultSet = stmt.executeQuery();
					if (resultSet.next())
						currentAddresses = resultSet.getString("PLAYER_ADDRESSES");
				}
			}

			if (!addressExists(currentAddresses, address)) {
				if (!currentAddresses.isEmpty())
					currentAddresses += ", ";
				currentAddresses += address;
			}

			try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO PLAYER_GUARD (PLAYER_NAME, PLAYER_UUID, PLAYER_ADDRESSES) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE PLAYER_ADDRESSES = ?")) {
				stmt.setString(1, username);
				stmt.setString(2, uuid);
				stmt.setString(3, currentAddresses);
				stmt.setString(4, currentAddresses);
				stmt.executeUpdate();
				return true;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return false;
		}
	}

	public boolean setGuard(String username, String uuid, String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
		if (username != null && uuid != null && address != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, setGuard(username, uuid, address), checkSynchronously));
		return false;
	}

	/**
	 * Returns whether a blacklist row exists for the exact name. An SQL error is reported as
	 * false, the same as "not present".
	 */
	public boolean availableUserdata(String username) {
		if (disableDatabase)
			return false;

		try (PreparedStatement stmt = connection.prepareStatement("SELECT 1 FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = ?")) {
			stmt.setString(1, username);
			ResultSet result = stmt.executeQuery();
			return result.next();
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return false;
		}
	}

	public boolean availableUsernameGuard(String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
		if (username != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, availableUsernameGuard(username), checkSynchronously));
		return false;
	}

	/**
	 * Checks whether a guard row exists for the name. As with the other existence checks, an error
	 * also returns false.
	 */
	public boolean availableUsernameGuard(String username) {
		if (disableDatabase)
			return false;

		try (PreparedStatement stmt = connection.prepareStatement("SELECT 1 FROM PLAYER_GUARD WHERE PLAYER_NAME = ?")) {
			stmt.setString(1, username);
			ResultSet result = stmt.executeQuery();
			return result.next();
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return false;
		}
	}

	public boolean availableUuidGuard(String uuid, Consumer<Boolean> consumer, boolean checkSynchronously) {
		if (uuid != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, availableUuidGuard(uuid), checkSynchronously));
		return false;
	}

	public boolean availableUuidGuard(String uuid) {
		if (disableDatabase)
			return false;

		try (PreparedStatement stmt = connection.prepareStatement("SELECT 1 FROM PLAYER_GUARD WHERE PLAYER_UUID = ?")) {
			stmt.setString(1, uuid);
			ResultSet result = stmt.executeQuery();
			return result.next();
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return false;
		}
	}

	public boolean availableUserdata(String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
		if (username != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, availableUserdata(username), checkSynchronously));
		return false;
	}

	/**
	 * Names come back in result-set order, and the LinkedHashSet keeps that order while dropping
	 * duplicates. A disabled database or an SQL error yields an empty set, or whatever was read
	 * before the error.
	 */
	public LinkedHashSet<String> getNameBlacklists() {
		LinkedHashSet<String> blacklisted = new LinkedHashSet<>();
		if (disableDatabase)
			return blacklisted;
		try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_NAME FROM PLAYER_BLACKLISTED")) {
			ResultSet resultSet = stmt.executeQuery();
			while (resultSet.next())
				blacklisted.add(resultSet.getString("PLAYER_NAME"));
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
		}
		return blacklisted;
	}

	public boolean getNameBlacklists(Consumer<LinkedHashSet<String>> consumer, boolean checkSynchronously) {
		return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getNameBlacklists(), checkSynchronously));
	}

	/**
	 * Builds one Blacklist per row from its four columns. On an SQL error mid-scan, the rows read
	 * so far are still returned.
	 */
	public LinkedHashSet<Blacklist> getBlacklists() {
		LinkedHashSet<Blacklist> blacklisted = new LinkedHashSet<>();
		if (disableDatabase)
			return blacklisted;
		try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_NAME, PLAYER_UUID, PLAYER_ADDRESSES, PLAYER_REASON FROM PLAYER_BLACKLISTED")) {
			ResultSet resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				blacklisted.add(new Blacklist(resultSet.getString("PLAYER_NAME"), resultSet.getString("PLAYER_UUID"), resultSet.getString("PLAYER_ADDRESSES"), resultSet.getString("PLAYER_REASON")));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
		}
		return blacklisted;
	}

	public boolean getBlacklists(Consumer<LinkedHashSet<Blacklist>> consumer, boolean checkSynchronously) {
		return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getBlacklists(), checkSynchronously));
	}

	/**
	 * Example: names PlayerA and PlayerB give "§3PlayerA§f, §3PlayerB§f.", using Minecraft §
	 * colour codes. An empty set, including the disabled or error case, gives the configured "no
	 * one" message instead.
	 */
	public String getFormatBlacklist() {
		LinkedHashSet<String> blacklisted = getNameBlacklists();
		return blacklisted.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_BLACKLIST : "§3" + String.join("§f, §3", blacklisted) + "§f.";
	}

	public boolean getFormatBlacklist(Consumer<String> consumer, boolean checkSynchronously) {
		return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getFormatBlacklist(), checkSynchronously));
	}

	public LinkedHashSet<String> getNameIPGuards() {
		LinkedHashSet<String> whitelisted = new LinkedHashSet<>();
		if (disableDatabase)
			return whitelisted;
		try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_NAME FROM PLAYER_GUARD")) {
			ResultSet resultSet = stmt.executeQuery();
			while (resultSet.next())
				whitelisted.add(resultSet.getString("PLAYER_NAME"));
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
		}
		return whitelisted;
	}

	public boolean getNameIPGuards(Consumer<LinkedHashSet<String>> consumer, boolean checkSynchronously) {
		return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getNameIPGuards(), checkSynchronously));
	}

	/**
	 * Same formatting as getFormatBlacklist, applied to guarded names with the guard-specific
	 * empty message.
	 */
	public String getFormatIPGuard() {
		LinkedHashSet<String> whitelisted = getNameIPGuards();
		return whitelisted.isEmpty() ? CacheConf.NO_ONE_IS_ON_THE_PROTECTION : "§3" + String.join("§f, §3", whitelisted) + "§f.";
	}

	public boolean getFormatIPGuard(Consumer<String> consumer, boolean checkSynchronously) {
		return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getFormatIPGuard(), checkSynchronously));
	}

	/**
	 * True only when a row was actually deleted, so an unknown name returns false.
	 */
	public boolean removeBlacklist(String username) {
		if (disableDatabase)
			return false;

		try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM PLAYER_BLACKLISTED WHERE PLAYER_NAME = ?")) {
			stmt.setString(1, username);
			int rowsAffected = stmt.executeUpdate();
			return rowsAffected > 0;
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return false;
		}
	}

	public boolean removeBlacklist(String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
		if (username != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, removeBlacklist(username), checkSynchronously));
		return false;
	}

	public boolean removeUsernameGuard(String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
		if (username != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, removeUsernameGuard(username), checkSynchronously));
		return false;
	}

	/**
	 * Removes the whole guard row for the name. The result is true only if a row was deleted.
	 */
	public boolean removeUsernameGuard(String username) {
		if (disableDatabase)
			return false;

		try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM PLAYER_GUARD WHERE PLAYER_NAME = ?")) {
			stmt.setString(1, username);
			int rowsAffected = stmt.executeUpdate();
			return rowsAffected > 0;
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return false;
		}
	}

	/**
	 * Both sender and username must be non-null to schedule. address may be null, which selects
	 * whole-row removal in the blocking overload.
	 */
	public boolean removeUsernameGuard(Object sender, String username, String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
		if (sender != null && username != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, removeUsernameGuard(sender, username, address), checkSynchronously));
		return false;
	}

	/**
	 * With a null address, the player's entire guard row is dropped. Otherwise only that one
	 * address is removed from the row, and the row is deleted once its list becomes empty. In each
	 * outcome a message is sent to sender through PlatformUtils.sendError.
	 */
	public boolean removeUsernameGuard(Object sender, String username, String address) {
		if (address == null) {
            boolean checkRemoved = removeUsernameGuard(username);
			PlatformUtils.sendError(sender, checkRemoved ? CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username) : CacheConf.PLAYER_NOT_UNDER_PROTECTION.replace("%username%", username));
			return checkRemoved;
		}

		// Placed after the null-address branch because that branch relies on
		// removeUsernameGuard(String) to do its own disabled check.
		if (disableDatabase)
			return false;

		try {
			String currentAddresses = "";
			try (PreparedStatement stmt = connection.prepareStatement("SELECT PLAYER_ADDRESSES FROM PLAYER_GUARD WHERE PLAYER_NAME = ?")) {
				stmt.setString(1, username);
				ResultSet resultSet = stmt.executeQuery();
				if (resultSet.next())
					currentAddresses = resultSet.getString("PLAYER_ADDRESSES");
				else {
					PlatformUtils.sendError(sender, CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address));
					return false;
				}
			}

			List<String> addressList = new ArrayList<>();
            boolean addressRemoved = false;
			// The split accepts a comma followed by any whitespace, and the match ignores case.
			// This is looser than addressExists, which splits on exactly ", ".
			for (String addr : currentAddresses.split(",\\s*")) {
				if (!addr.equalsIgnoreCase(address))
					addressList.add(addr);
				else
                    addressRemoved = true;
			}

			// A listed player whose list lacks the address gets the same "address not protected"
			// message as an unlisted player.
			if (!addressRemoved) {
				PlatformUtils.sendError(sender, CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address));
				return false;
			}

			currentAddresses = String.join(", ", addressList);
			if (currentAddresses.isEmpty()) {
				try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM PLAYER_GUARD WHERE PLAYER_NAME = ?")) {
					stmt.setString(1, username);
					stmt.executeUpdate();
				}
			} else {
				try (PreparedStatement stmt = connection.prepareStatement("UPDATE PLAYER_GUARD SET PLAYER_ADDRESSES = ? WHERE PLAYER_NAME = ?")) {
					stmt.setString(1, currentAddresses);
					stmt.setString(2, username);
					stmt.executeUpdate();
				}
			}

			PlatformUtils.sendError(sender, CacheConf.USER_REMOVED_FROM_PROTECTION_SUCCESSFULLY.replace("%username%", username));
			return true;
		} catch (SQLException ex) {
			PlatformUtils.sendError(sender, CacheConf.IP_ADDRESS_NOT_UNDER_PROTECTION.replace("%address%", address));
			ex.printStackTrace();
			reconnectDatabase();
			return false;
		}
	}

	public boolean removeUuidGuard(String uuid, Consumer<Boolean> consumer, boolean checkSynchronously) {
		if (uuid != null)
			return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, removeUuidGuard(uuid), checkSynchronously));
		return false;
	}

	/**
	 * Deletes by PLAYER_UUID, the primary key, so at most one row is affected.
	 */
	public boolean removeUuidGuard(String uuid) {
		if (disableDatabase)
			return false;

		try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM PLAYER_GUARD WHERE PLAYER_UUID = ?")) {
			stmt.setString(1, uuid);
			int rowsAffected = stmt.executeUpdate();
			return rowsAffected > 0;
		} catch (SQLException ex) {
			ex.printStackTrace();
			reconnectDatabase();
			return false;
		}
	}

	/**
	 * Treats currentAddresses as a list separated by ", " and compares trimmed entries exactly.
	 * Null or empty input holds no entries. Used both for addresses and for the UUID list in
	 * setBlacklist.
	 */
	private boolean addressExists(String currentAddresses, String newAddress) {
		if (currentAddresses == null || currentAddresses.isEmpty())
			return false;

		String[] addressArray = currentAddresses.split(", ");
		for (String address : addressArray) {
			if (address.trim().equals(newAddress.trim()))
				return true;
		}
		return false;
	}

	/**
	 * Only logs and closes. It does not null the field or set disableDatabase, so
	 * checkDisconnection still reports false afterwards.
	 */
	public void closeConnection() {
		if (!disableDatabase) {
			try {
				if (connection != null && !connection.isClosed()) {
					ConsoleUtils.sendInfo("&8[&cDatabase&8] &aChronAntiVPN database has been shutdown successfully!");
					connection.close();
				} else
					ConsoleUtils.sendInfo("&8[&cDatabase&8] &6ChronAntiVPN database shutdown was unsuccessful!");
			} catch (SQLException ex) {
				ConsoleUtils.sendInfo("&8[&cDatabase&8] &6ChronAntiVPN database shutdown was unsuccessful!");
				ex.printStackTrace();
			}
		} else
			ConsoleUtils.sendInfo("&8[&cDatabase&8] &eChronAntiVPN database has been disabled!");
	}

	/**
	 * Runs a statement that returns no rows on the current connection. Errors are passed to the
	 * caller.
	 */
	private void executeUpdate(String sql) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql)) {
			stmt.executeUpdate();
		}
	}

	/**
	 * Creates both tables if they are absent. In PLAYER_BLACKLISTED the unique PLAYER_NAME is what
	 * the setBlacklist upsert collides on. In PLAYER_GUARD the primary key PLAYER_UUID is the key
	 * for the setGuard upsert. A failure on the first table skips the second, because both share
	 * one try block.
	 */
	public void initializeDatabaseTables() {
		try {
			String createTableSQL1 = "CREATE TABLE IF NOT EXISTS PLAYER_BLACKLISTED (" +
					"ID INT AUTO_INCREMENT PRIMARY KEY," +
					"PLAYER_NAME VARCHAR(16) NOT NULL UNIQUE," +
					"PLAYER_UUID TEXT NOT NULL," +
					"PLAYER_ADDRESSES TEXT NOT NULL," +
					"PLAYER_REASON TEXT" +
					");";
			executeUpdate(createTableSQL1);
			String createTableSQL2 = "CREATE TABLE IF NOT EXISTS PLAYER_GUARD (" +
					"PLAYER_NAME VARCHAR(16) NOT NULL," +
					"PLAYER_UUID VARCHAR(36) NOT NULL," +
					"PLAYER_ADDRESSES TEXT NOT NULL," +
					"PRIMARY KEY (PLAYER_UUID)" +
					");";
			executeUpdate(createTableSQL2);
		} catch (SQLException ex) {
			ConsoleUtils.sendInfo("&8[&cDatabase&8] &6ChronAntiVPN table creation unsuccessful!");
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the live connection, which may be null and may be replaced at any time by initialize
	 * or reconnect.
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Reports only whether the field is null. A closed or broken connection that is not null still
	 * counts as connected.
	 */
	public boolean checkDisconnection() {
		if (connection == null) {
			return true;
		}
		return false;
	}

	/**
	 * True only when a setting was "none". A failed connection leaves this false.
	 */
	public boolean isDatabaseDisabled() {
		return disableDatabase;
	}

	/**
	 * Returns the varargs array itself, so getUserdata and getIPGuard can build their result
	 * arrays inline.
	 */
	private String[] convertToArray(String... data) {
		return data;
	}
}
