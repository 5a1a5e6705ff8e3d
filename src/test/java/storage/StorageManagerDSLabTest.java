/*
 * Integration tests that drive StorageManagerDSLab.sendResult against a live MySQL server and then
 * query its tables directly with JDBC. Before each call, send rewrites database.properties with
 * the chosen getCurrentDatabase mode. newExperiment resets an experiment to RUNNING with no result
 * rows. After the call, state and direct selects check what was written. The third test fills the
 * default database's lookup tables so that the enabled mode is expected to redirect writes to a
 * second database.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import lsim.storage.StorageManager;

import org.junit.Test;

/**
 * Runs sendResult against the server that db/start.sh starts, writing its own database.properties in the working directory.
 */
public class StorageManagerDSLabTest {

	private final Properties prop = new Properties();
	private final String db;

	public StorageManagerDSLabTest() throws Exception {
		// JUnit 4 builds a new instance for each test, so every test starts from the file as
		// loaded here, not from what an earlier send stored.
		prop.load(new FileInputStream(System.getProperty("basedir") + "/database.properties"));
		db = prop.getProperty("database");
	}

	@Test
	public void directConnectionStoresResultsAndFinishesExperiment() throws Exception {
		newExperiment(db, 7);
		send("disabled", 7, "ph'1", true);
		send("disabled", 7, "ph'1", false);
		// Rows come back in insertion order, so the first holds success 1 and the second success
		// 0, matching the loop below.
		try (Connection c = connect(db); ResultSet rs = sql(c, "select * from result where exp_id=? order by id", 7).executeQuery()) {
			for (int success = 1; success >= 0; success--) {
				rs.next();
				// The test expects the quotes in "ph'1", "r'es" and "s'um" to be stripped. It also
				// expects seq to equal the experiment id, 7, on both rows.
				assertEquals("ph1 res sum 7 " + success, rs.getString("phase") + " " + rs.getString("result") + " "
						+ rs.getString("result_summary") + " " + rs.getInt("seq") + " " + rs.getInt("success"));
				assertNotNull(rs.getTimestamp("result_date"));
			}
			assertFalse(rs.next());
		}
		assertEquals("FINISHED", state(db, 7));
	}

	@Test
	public void failedInsertIsRaisedAndLeavesExperimentUnfinished() throws Exception {
		newExperiment(db, 9);
		// A 300-character phase is expected to make the insert fail. The state check then shows
		// the experiment is not marked FINISHED after that failure.
		assertThrows(RuntimeException.class, () -> send("disabled", 9, "p".repeat(300), true));
		assertEquals("RUNNING", state(db, 9));
	}

	@Test
	public void currentDatabaseIsLookedUpThroughTheDefaultOne() throws Exception {
		String current = db + "_current";
		try (Connection c = connect(db)) {
			sql(c, "create database if not exists " + current).execute();
			for (String table : new String[] {"currentDB", "dslabDatabase", "databaseAddress", "user"}) {
				sql(c, "delete from " + table).execute();
			}
			for (String table : new String[] {"result", "exp"}) {
				// The like clause copies each table's structure from the default database, so the
				// current database accepts the same rows.
				sql(c, "create table if not exists " + current + "." + table + " like " + table).execute();
			}
			sql(c, "insert into currentDB values (?)", 1).execute();
			sql(c, "insert into dslabDatabase values (?,?,?,?)", 1, current, 1, 1).execute();
			sql(c, "insert into databaseAddress values (?,inet_aton(?),?)", 1, "127.0.0.1", prop.getProperty("port")).execute();
			sql(c, "insert into user values (?,?,?)", 1, prop.getProperty("user"), prop.getProperty("pass")).execute();
		}
		newExperiment(db, 8);
		newExperiment(current, 8);
		send("enabled", 8, "p", true);
		assertEquals("FINISHED", state(current, 8));
		// The default database must stay untouched: no state change and, below, no result rows.
		assertEquals("RUNNING", state(db, 8));
		try (Connection c = connect(db)) {
			assertFalse(sql(c, "select * from result where exp_id=?", 8).executeQuery().next());
		}
	}

	private void send(String getCurrentDatabase, int exp, String phase, boolean success) throws Exception {
		prop.setProperty("getCurrentDatabase", getCurrentDatabase);
		// Stores every loaded property plus the mode, so the manager built next reads the full
		// connection settings.
		prop.store(new FileOutputStream("database.properties"), null);
		ResultStorage res = new ResultStorage();
		res.setExpIdGrails(exp);
		res.setPhase(phase);
		res.setSuccess(success);
		res.setResult("r'es");
		StorageManager manager = new StorageManagerDSLab();
		manager.sendResult("id", "s'um", res);
	}

	private void newExperiment(String database, int exp) throws Exception {
		try (Connection c = connect(database)) {
			sql(c, "delete from result where exp_id=?", exp).execute();
			// Replace either inserts the row or overwrites an existing one with that id, so the
			// tests can be rerun.
			sql(c, "replace into exp (id, state) values (?, 'RUNNING')", exp).execute();
		}
	}

	private String state(String database, int exp) throws Exception {
		try (Connection c = connect(database); ResultSet rs = sql(c, "select state from exp where id=?", exp).executeQuery()) {
			// The result of next is not checked, so a missing experiment fails in getString.
			rs.next();
			return rs.getString(1);
		}
	}

	private Connection connect(String database) throws Exception {
		return DriverManager.getConnection("jdbc:mysql://" + prop.getProperty("host") + ":" + prop.getProperty("port") + "/"
				+ database, prop.getProperty("user"), prop.getProperty("pass"));
	}

	private static PreparedStatement sql(Connection c, String sql, Object... values) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			// JDBC parameters are numbered from 1, hence i + 1.
			ps.setObject(i + 1, values[i]);
		}
		return ps;
	}
}
