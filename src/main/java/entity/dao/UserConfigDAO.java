/*
 * Reads and writes a user's email notification settings in the USER_CONFIG table, one row per
 * username. Each method builds SQL through the select, update or insert generators and runs it on
 * the shared JDBCConnection instance. The getter maps the first matching row into a
 * UserEmailConfig. The putter first selects by username, then updates the existing row or inserts
 * a new one.
 */
package entity.dao;

import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.dao.sql.SQLUpdateGenerator;

import java.sql.ResultSet;
import java.util.LinkedHashMap;

import server.util.UserEmailConfig;

/**
 * The data access object for the USER_CONFIG table
 */
public class UserConfigDAO {

    public static final String COLUMN_USERNAME = "USERNAME";
    public static final String COLUMN_EMAIL = "EMAIL";
    public static final String COLUMN_NOTIFY_DELETE = "NOTIFY_DELETE";
    public static final String COLUMN_NOTIFY_DONE = "NOTIFY_DONE";

    public static final String TABLE_NAME = "USER_CONFIG";

    /**
     * Maps each column to its SQL type, and LinkedHashMap keeps them in declaration order. The
     * last entry differs: its key is "[PRIMARY_KEY]" and its value is a column name rather than a
     * type.
     */
    public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<>();

    static {
        TABLE_PROPERTIES.put(COLUMN_USERNAME, "VARCHAR(32)");
        TABLE_PROPERTIES.put(COLUMN_EMAIL, "VARCHAR(128)");
        TABLE_PROPERTIES.put(COLUMN_NOTIFY_DELETE, "BOOLEAN");
        TABLE_PROPERTIES.put(COLUMN_NOTIFY_DONE, "BOOLEAN");
        TABLE_PROPERTIES.put("[PRIMARY_KEY]", COLUMN_USERNAME);
    }

    /**
     * Returns a default UserEmailConfig when no row matches the username, and null when reading
     * the result fails.
     */
    public static UserEmailConfig getUserEmailConfig(final String username) {
        final SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_EMAIL);
        ssg.addSelectColumn(COLUMN_NOTIFY_DELETE);
        ssg.addSelectColumn(COLUMN_NOTIFY_DONE);
        ssg.addCondition(COLUMN_USERNAME, username);

        final ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);

        try {
            if (rs.next()) {
                final String email = rs.getString(COLUMN_EMAIL);
                final boolean notifyDelete = rs.getBoolean(COLUMN_NOTIFY_DELETE);
                final boolean notifyDone = rs.getBoolean(COLUMN_NOTIFY_DONE);
                // The constructor takes notifyDone before notifyDelete, the reverse of the order
                // the columns are read above.
                return new UserEmailConfig(email, notifyDone, notifyDelete);
            } else {
                return new UserEmailConfig();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void putUserEmailConfig(final String username,
                                          final UserEmailConfig userEmailConfig)
    {
        // A null email is stored as an empty string, so the EMAIL column always receives a value.
        String email = userEmailConfig.getEmail() != null ? userEmailConfig.getEmail() : "";

        final SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_EMAIL);
        ssg.addCondition(COLUMN_USERNAME, username);
        // Any returned row means the username already exists, which selects the update branch; no
        // row selects the insert branch.
        final ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);

        try {
            if (rs.next()) {
                final SQLUpdateGenerator sug = new SQLUpdateGenerator(TABLE_NAME);
                sug.addUpdate(COLUMN_EMAIL, email);
                sug.addUpdate(COLUMN_NOTIFY_DONE, userEmailConfig.isNotifySessionDone());
                sug.addUpdate(COLUMN_NOTIFY_DELETE, userEmailConfig.isNotifySessionDelete());
                sug.addCondition(COLUMN_USERNAME, username);

                JDBCConnection.getInstance().executeUpdate(sug);
            } else {
                final SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
                sig.addColumnValuePair(COLUMN_USERNAME, username);
                sig.addColumnValuePair(COLUMN_EMAIL, email);
                sig.addColumnValuePair(COLUMN_NOTIFY_DONE, userEmailConfig.isNotifySessionDone());
                sig.addColumnValuePair(COLUMN_NOTIFY_DELETE, userEmailConfig.isNotifySessionDelete());

                JDBCConnection.getInstance().executeUpdate(sig);
            }
        } catch (Exception ex) {
            // Failures are only printed, so the caller gets no sign that nothing was saved.
            ex.printStackTrace();
        }
    }
}
