package entity.dao.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import entity.dao.SessionDAO;
import entity.dao.sql.SQLInsertGenerator;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class JDBCConnectionTest {

    @BeforeClass
    public static void pointHomeAtTempFolder() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("entity-home").toString());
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
