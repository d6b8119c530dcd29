package entity.dao.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import entity.dao.SessionDAO;
import entity.dao.sql.SQLInsertGenerator;
import entity.ram.SessionRAM;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import pipeline.Constants;

public class JDBCConnectionTest {

    @BeforeClass
    public static void pointHomeAtTempFolder() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("entity-home").toString());
    }

    private static Set<String> names(ResultSet rs) throws Exception {
        Set<String> ret = new HashSet<>();
        while (rs.next()) {
            ret.add(rs.getString(1));
        }
        return ret;
    }

    @Test
    public void theDatabaseFileHoldsTheTablesAndIndexesOfTheDAOMaps() throws Exception {
        Set<String> tables = names(JDBCConnection.getInstance().executeQuery(
                "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC'"));
        assertEquals(19, tables.size());
        assertTrue(tables.contains("USER_USAGE") && tables.contains("COMMUNICATORS"));
        Set<String> indexes = names(JDBCConnection.getInstance().executeQuery(
                "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO WHERE TABLE_SCHEM='PUBLIC'"));
        assertTrue(indexes.contains("IDX_CONCRETE_JOBID") && indexes.contains("IDX_USERNAME_QUEUE"));
        File properties = new File(Constants.pipelineHome(), JDBCConnection.DATABASE_NAME + ".properties");
        assertTrue(properties.exists());
        // LoggingManager's clean-up of old files recognises the database's files by this pattern
        assertTrue(properties.getName().matches("persistenceDB_v8[0-9]+.*"));
    }

    @Test
    public void sessionsWrittenBeforeAReopenAreListedAfterIt() {
        String id = SessionDAO.createNew();
        SessionRAM session = new SessionRAM(id);
        session.setUsername("reopen-user");
        session.setTime_started(1000);
        session.setPipe_xml("<pipeline version=\".2\"/>");
        SessionDAO.update(session);

        JDBCConnection.shutdown();

        boolean listed = false;
        for (SessionRAM s : SessionDAO.getSessionsByUser("reopen-user", false)) {
            listed |= s.getId().equals(id) && s.getTime_started() == 1000;
        }
        assertTrue(listed);
        assertEquals("reopen-user", SessionDAO.getSessionIDs(null, true, true).get(id));
    }

    @Test
    public void aFailedStatementIsLoggedAndGivesAnEmptyResultOrZero() throws Exception {
        assertTrue(!JDBCConnection.getInstance().executeQuery("SELECT * FROM NO_SUCH_TABLE").next());
        // a second history row for the same session violates the primary key
        Integer id = Integer.valueOf(SessionDAO.createNew());
        for (int expected = 1; expected >= 0; expected--) {
            SQLInsertGenerator sig = new SQLInsertGenerator(SessionDAO.TABLE_NAME_HISTORY);
            sig.addColumnValuePair(SessionDAO.COLUMN_EXTERNAL_SESSION_ID, id);
            assertEquals(expected, JDBCConnection.getInstance().executeUpdate(sig));
        }
    }
}
