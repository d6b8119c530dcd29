/*
 * Writes one database row per client connection, then stamps the row's end time or deletes it.
 * JDBCConnection reads the column names and SQL types in TABLE_PROPERTIES to create the table, so
 * a new column needs an entry there. Each method builds one statement with an SQL generator and
 * runs it on the shared connection, keyed by the communicator's ID.
 */
package entity.dao;

import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLUpdateGenerator;

import java.util.LinkedHashMap;

import network.net.Communicator;

/**
 * The server's log of client connections: who connected from where, and when the connection
 * started and ended.
 */
public class CommunicatorDAO {

	public static final String TABLE_NAME = "COMMUNICATORS";
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_USERNAME = "USERNAME";
	public static final String COLUMN_ADDRESS = "ADDRESS";
	public static final String COLUMN_PORT = "PORT";
	public static final String COLUMN_TIME_CONNECTED = "TIME_CONNECTED";
	public static final String COLUMN_TIME_DISCONNECTED = "TIME_DISCONNECTED";
	/**
	 * Insertion order becomes column order in CREATE TABLE; the bracketed key names the primary
	 * key column and is not itself a column.
	 */
	public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<String, String>();

	static {
		TABLE_PROPERTIES.put(COLUMN_ID, "VARCHAR(255)");
		TABLE_PROPERTIES.put(COLUMN_USERNAME, "VARCHAR(32)");
		TABLE_PROPERTIES.put(COLUMN_ADDRESS, "VARCHAR(255)");
		TABLE_PROPERTIES.put(COLUMN_PORT, "INTEGER");
		TABLE_PROPERTIES.put(COLUMN_TIME_CONNECTED, "BIGINT");
		// add never sets this column, so 0 marks a connection whose end has not been stamped.
		TABLE_PROPERTIES.put(COLUMN_TIME_DISCONNECTED, "BIGINT DEFAULT 0");
		TABLE_PROPERTIES.put("[PRIMARY_KEY]", COLUMN_ID);
	}

	public static void add(Communicator communicator) {
		SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
		sig.addColumnValuePair(COLUMN_ID, communicator.getID());
		// a certificate login has no user name; the column is then left unset
		if (communicator.getUserName() != null)
			sig.addColumnValuePair(COLUMN_USERNAME, communicator.getUserName());
		sig.addColumnValuePair(COLUMN_ADDRESS, communicator.getAddress());
		sig.addColumnValuePair(COLUMN_PORT, communicator.getPort());
		sig.addColumnValuePair(COLUMN_TIME_CONNECTED, communicator.getStartTime());
		JDBCConnection.getInstance().executeUpdate(sig);
	}

	public static void update_time_disconnected(Communicator communicator) {
		SQLUpdateGenerator sug = new SQLUpdateGenerator(TABLE_NAME);
		// Uses the time of this call, not a time kept by the communicator; the row is matched by
		// ID, so a row that was never added changes nothing.
		sug.addUpdate(COLUMN_TIME_DISCONNECTED, System.currentTimeMillis());
		sug.addCondition(COLUMN_ID, communicator.getID());
		JDBCConnection.getInstance().executeUpdate(sug);
	}

	public static void delete(Communicator communicator) {
		SQLDeleteGenerator sdg = new SQLDeleteGenerator(TABLE_NAME);
		// Matches the row by ID; when no row matches, nothing is deleted.
		sdg.addCondition(COLUMN_ID, communicator.getID());
		JDBCConnection.getInstance().executeUpdate(sdg);
	}
}
