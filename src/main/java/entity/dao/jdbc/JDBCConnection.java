/*
 * getInstance builds the single object; its constructor opens the HSQLDB file connection, then
 * creates any missing tables from each DAO's static maps. Every later query, update and batch runs
 * on that one connection, through statements that SQL generators prepare. Result rows are copied
 * into cached row sets before the statement closes. shutdown, also run from a shutdown hook, sends
 * SHUTDOWN, closes the connection and clears the instance, so the next getInstance starts over.
 */
package entity.dao.jdbc;

import entity.dao.CommunicatorDAO;
import entity.dao.DependencyDAO;
import entity.dao.ExecutableRuntimeDAO;
import entity.dao.FileTransferDAO;
import entity.dao.InstanceDAO;
import entity.dao.KilledJobsDAO;
import entity.dao.NodeDAO;
import entity.dao.SessionDAO;
import entity.dao.UserActionDAO;
import entity.dao.UserConfigDAO;
import entity.dao.UserUsageDAO;
import entity.dao.sql.SQLGenerator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import pipeline.Constants;

/**
 * The one connection to the process's database: an embedded HSQLDB file database in the data
 * home, opened on first use, with the DAOs' tables created from their TABLE_PROPERTIES and
 * TABLE_INDEXES maps when missing. Queries return detached (cached) result sets, so nobody has to
 * close them; SQL errors are logged and give an empty result set, 0 or nothing.
 */
public class JDBCConnection {

    private static final Logger logger = Logger.getLogger(JDBCConnection.class.getName());

    /**
     * Database name under Constants.pipelineHome(); its files (.script, .properties, .log, ...)
     * match LoggingManager's clean-up pattern persistenceDB_v8N*.
     */
    public static final String DATABASE_NAME = "persistenceDB_v80";

    /**
     * Keys that start with [ are directives, not columns; createTable skips them when listing
     * columns.
     */
    private static final String KEY_PRIMARY_KEY = "[PRIMARY_KEY]";
    private static final String KEY_FOREIGN_KEYS = "[FOREIGN_KEYS]";

    /**
     * Guarded by the class lock, since getInstance and shutdown are both static synchronized.
     */
    private static JDBCConnection instance;
    /**
     * Created on the first call to the synchronized createCachedRowSet and reused afterwards.
     */
    private static RowSetFactory rowSetFactory;

    static {
        // The database is written to disk cleanly when the process ends.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                JDBCConnection.shutdown();
            }
        }, "JDBCConnection shutdown"));
    }

    /**
     * Null when opening failed; table creation is then skipped, and shutdown treats the instance
     * as already closed.
     */
    private final Connection connection;

    public static synchronized JDBCConnection getInstance() {
        // The database files go in the pipeline home under DATABASE_NAME.
        if (instance == null) {
            instance = new JDBCConnection("jdbc:hsqldb:file:" + Constants.pipelineHome() + DATABASE_NAME);
        }
        return instance;
    }

    /**
     * Writes and closes the database. The next getInstance opens it again.
     */
    public static synchronized void shutdown() {
        // Nothing is open, so this only clears the instance and the next getInstance tries again.
        if (instance == null || instance.connection == null) {
            instance = null;
            return;
        }
        try (Statement st = instance.connection.createStatement()) {
            // SHUTDOWN is sent over the connection itself, so it has to run before close.
            st.execute("SHUTDOWN");
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Unable to shut down the database", ex);
        }
        try {
            instance.connection.close();
        } catch (SQLException ex) {
            // already closed by SHUTDOWN
        }
        // Cleared even when SHUTDOWN failed, so getInstance always builds a new connection
        // afterwards.
        instance = null;
    }

    private JDBCConnection(String url) {
        Connection c = null;
        try {
            c = DriverManager.getConnection(url, "SA", "");
            // With auto-commit each statement takes effect on its own; no method here commits.
            c.setAutoCommit(true);
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Unable to open the database " + url, ex);
        }
        connection = c;
        if (connection != null) {
            // Tables are created in the constructor, before getInstance hands out the object.
            createTables();
        }
    }

    /**
     * Tables are listed so that every table comes after the tables its foreign keys refer to.
     */
    private void createTables() {
        // Referenced tables are created before the tables that refer to them, so a new table with
        // foreign keys goes after its targets.
        createTable(SessionDAO.TABLE_NAME, SessionDAO.TABLE_PROPERTIES, null);
        createTable(SessionDAO.TABLE_NAME_PIPES, SessionDAO.TABLE_PROPERTIES_PIPES, null);
        createTable(SessionDAO.TABLE_NAME_HISTORY, SessionDAO.TABLE_PROPERTIES_HISTORY, null);
        createTable(NodeDAO.TABLE_NAME, NodeDAO.TABLE_PROPERTIES, null);
        createTable(NodeDAO.TABLE_NAME_ERRORS, NodeDAO.TABLE_PROPERTIES_ERRORS, null);
        createTable(InstanceDAO.TABLE_NAME_CONCRETE, InstanceDAO.TABLE_PROPERTIES_CONCRETE, InstanceDAO.TABLE_INDEXES_CONCRETE);
        createTable(InstanceDAO.TABLE_NAME_OUTPUTS, InstanceDAO.TABLE_PROPERTIES_OUTPUTS, InstanceDAO.TABLE_INDEXES_OUTPUTS_CONCRETE);
        createTable(InstanceDAO.TABLE_NAME_ERRORS, InstanceDAO.TABLE_PROPERTIES_ERRORS, null);
        createTable(InstanceDAO.TABLE_NAME_CONDITIONAL, InstanceDAO.TABLE_PROPERTIES_CONDITIONAL, InstanceDAO.TABLE_INDEXES_CONDITIONAL);
        createTable(InstanceDAO.TABLE_NAME_TRANSFORMER, InstanceDAO.TABLE_PROPERTIES_TRANSFORMER, InstanceDAO.TABLE_INDEXES_TRANSFORMER);
        createTable(InstanceDAO.TABLE_NAME_WEBSERVICE, InstanceDAO.TABLE_PROPERTIES_WEBSERVICE, InstanceDAO.TABLE_INDEXES_WEBSERVICE);
        createTable(DependencyDAO.TABLE_NAME, DependencyDAO.TABLE_PROPERTIES, DependencyDAO.TABLE_INDEXES);
        createTable(FileTransferDAO.TABLE_NAME, FileTransferDAO.TABLE_PROPERTIES, FileTransferDAO.TABLE_INDEXES);
        createTable(ExecutableRuntimeDAO.TABLE_NAME, ExecutableRuntimeDAO.TABLE_PROPERTIES, null);
        createTable(KilledJobsDAO.TABLE_NAME, KilledJobsDAO.TABLE_PROPERTIES, null);
        createTable(UserActionDAO.TABLE_NAME, UserActionDAO.TABLE_PROPERTIES, null);
        createTable(UserConfigDAO.TABLE_NAME, UserConfigDAO.TABLE_PROPERTIES, null);
        createTable(UserUsageDAO.TABLE_NAME, UserUsageDAO.TABLE_PROPERTIES, UserUsageDAO.TABLE_INDEXES);
        createTable(CommunicatorDAO.TABLE_NAME, CommunicatorDAO.TABLE_PROPERTIES, null);
    }

    /**
     * Creates the table and its indexes unless the table exists. In the properties map each
     * column maps to its SQL type; "[PRIMARY_KEY]" holds the key columns ("A,B") and
     * "[FOREIGN_KEYS]" the references ("COL:TABLE:REFCOL[,...]"), which delete along with the row
     * they refer to.
     */
    private void createTable(String tableName, Map<String, ?> properties, Map<String, List<String>> indexes) {
        // An existing table is left unchanged, so columns added to TABLE_PROPERTIES later do not
        // reach a database that already has the table.
        try (ResultSet rs = connection.getMetaData().getTables(null, null, tableName, null)) {
            if (rs.next()) {
                return;
            }
        } catch (SQLException ex) {
            // A failed lookup skips only this table; createTables still tries the rest.
            logger.log(Level.SEVERE, "Unable to look up table " + tableName, ex);
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
        // Tracks whether a comma is needed, since directive entries can sit anywhere in the map.
        boolean first = true;
        for (Map.Entry<String, ?> e : properties.entrySet()) {
            if (e.getKey().startsWith("[")) {
                continue;
            }
            if (!first) {
                sql.append(", ");
            }
            sql.append(e.getKey()).append(" ").append(e.getValue());
            first = false;
        }
        Object primaryKey = properties.get(KEY_PRIMARY_KEY);
        if (primaryKey != null) {
            sql.append(", PRIMARY KEY (").append(primaryKey).append(")");
        }
        Object foreignKeys = properties.get(KEY_FOREIGN_KEYS);
        if (foreignKeys != null) {
            // Example: A:T:ID,B:U:ID adds FOREIGN KEY (A) REFERENCES T (ID) ON DELETE CASCADE and
            // the same clause for B referencing U.
            for (String fk : foreignKeys.toString().split(",")) {
                String[] parts = fk.trim().split(":");
                sql.append(", FOREIGN KEY (").append(parts[0]).append(") REFERENCES ").append(parts[1])
                        .append(" (").append(parts[2]).append(") ON DELETE CASCADE");
            }
        }
        sql.append(")");
        // A failed CREATE is only logged, and the indexes are still attempted.
        execute(sql.toString());
        if (indexes != null) {
            for (Map.Entry<String, List<String>> e : indexes.entrySet()) {
                // Example: the entry IDX_X to [A, B] gives CREATE INDEX IDX_X ON the table (A, B);
                // indexes are only made along with a new table.
                execute("CREATE INDEX " + e.getKey() + " ON " + tableName + " (" + String.join(", ", e.getValue()) + ")");
            }
        }
    }

    private void execute(String sql) {
        try (Statement st = connection.createStatement()) {
            st.execute(sql);
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "SQL error: " + sql, ex);
        }
    }

    /**
     * Runs the generator's query and returns its rows detached from the database; on error an
     * empty result set.
     */
    public ResultSet executeQuery(SQLGenerator generator) {
        // Statement and result set both close when the try ends, which is why the rows are copied
        // out first.
        try (PreparedStatement ps = generator.getPreparedStatement(connection);
                ResultSet rs = ps.executeQuery()) {
            return detach(rs);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "SQL error: " + generator.getSQLString(), ex);
        }
        // An empty cached row set instead of null, so callers can loop on next() without a check.
        return emptyResultSet();
    }

    /**
     * Runs a query given as SQL text; as {@link #executeQuery(SQLGenerator)}.
     */
    public ResultSet executeQuery(String sql) {
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            return detach(rs);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "SQL error: " + sql, ex);
        }
        return emptyResultSet();
    }

    /**
     * Runs an INSERT, UPDATE or DELETE and returns the number of rows it changed (0 on error).
     */
    public int executeUpdate(SQLGenerator generator) {
        // With false the long is always a row count, so the cast to int loses nothing.
        return (int) executeUpdate(generator, false);
    }

    /**
     * Runs an INSERT, UPDATE or DELETE. With returnGeneratedKey, returns the identity value the
     * insert generated, or the row count when the table has none; 0 on error.
     */
    public long executeUpdate(SQLGenerator generator, boolean returnGeneratedKey) {
        try (PreparedStatement ps = generator.getPreparedStatement(connection)) {
            // A generator that yields no statement counts as zero rows changed.
            if (ps == null) {
                return 0;
            }
            int count = ps.executeUpdate();
            if (returnGeneratedKey) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) {
                        // Example: an insert into a table with an identity column returns the new
                        // key, such as 42, instead of the row count 1.
                        return keys.getLong(1);
                    }
                } catch (SQLException noKeys) {
                    // HSQLDB hands back a closed result for a table without an identity column.
                }
            }
            // Reached without returnGeneratedKey, or when no key row came back.
            return count;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "SQL error: " + generator.getSQLString(), ex);
        }
        return 0;
    }

    /**
     * Runs the rows that were queued with the generator's addBatch; an empty batch runs nothing.
     */
    public void executeBatch(SQLGenerator generator) {
        try (PreparedStatement ps = generator.getPreparedStatement(connection)) {
            if (ps != null) {
                // Per-row counts are discarded, and failures show only in the log.
                ps.executeBatch();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "SQL error: " + generator.getSQLString(), ex);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one factory.
     */
    private static synchronized CachedRowSet createCachedRowSet() throws SQLException {
        if (rowSetFactory == null) {
            rowSetFactory = RowSetProvider.newFactory();
        }
        return rowSetFactory.createCachedRowSet();
    }

    private static ResultSet detach(ResultSet rs) throws SQLException {
        CachedRowSet crs = createCachedRowSet();
        // populate copies every row into memory, so a large result is held in full.
        crs.populate(rs);
        return crs;
    }

    private static ResultSet emptyResultSet() {
        try {
            return createCachedRowSet();
        } catch (SQLException ex) {
            // No fallback result exists here, so the failure is rethrown unchecked instead of
            // logged.
            throw new IllegalStateException(ex);
        }
    }
}
