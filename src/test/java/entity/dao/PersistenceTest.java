/*
 * Exercises the persistence DAOs against the JDBC store, end to end. Each test first makes its own
 * session with newSession, then adds nodes with newNode, which also inserts one instance row per
 * unit of cardinality. It then writes state through SessionDAO, NodeDAO and InstanceDAO and reads
 * it back through the same classes, or counts raw rows with SQL. Every call addresses its rows by
 * session id, node name and type, so the helpers must run before anything that names those rows.
 * Because each test gets a fresh session id, the tests do not see one another's rows, although
 * they share one store.
 */
package entity.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import entity.EntityRequest;
import entity.dao.jdbc.JDBCConnection;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;
import entity.ram.WebServiceInstanceRAM;

import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class PersistenceTest {

    /**
     * Runs once before any test, so code that reads user.home sees an empty temporary directory
     * instead of the real home.
     */
    @BeforeClass
    public static void pointHomeAtTempFolder() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("entity-home").toString());
    }

    /**
     * Creates the session row, fills a SessionRAM with it and writes it back with update, storing
     * the user, a base path of /work/<id>/ and a minimal pipeline XML. The returned id is the key
     * that every later DAO call in a test uses.
     */
    private static String newSession(String user) {
        String id = SessionDAO.createNew();
        SessionRAM s = new SessionRAM(id);
        s.setUsername(user);
        s.setBasepath("/work/" + id + "/");
        s.setPipe_xml("<pipeline version=\".2\"/>");
        SessionDAO.update(s);
        return id;
    }

    /**
     * Writes the node row and then inserts cardinality instance rows for the same session, name
     * and type. A cardinality of 2 gives two instances, which the tests address as 1 and 2 through
     * the fourth EntityRequest argument.
     */
    private static void newNode(String sessionId, String name, byte type, int cardinality) {
        NodeRAM node = new NodeRAM();
        node.setSessionId(sessionId);
        node.setName(name);
        node.setType(type);
        node.setCardinality(cardinality);
        NodeDAO.update(node);
        InstanceDAO.insertInstances(new EntityRequest(sessionId, name, type), cardinality);
    }

    /**
     * Counts a table's rows for one session. Integer.valueOf turns a non-numeric id into a
     * NumberFormatException before any SQL runs, so the query text holds only digits there. The
     * table name is pasted in as given and comes from the fixed names in the tests.
     */
    private static int count(String table, String sessionId) throws Exception {
        ResultSet rs = JDBCConnection.getInstance().executeQuery(
                "SELECT COUNT(*) FROM " + table + " WHERE SESSION_ID=" + Integer.valueOf(sessionId));
        // COUNT(*) always yields exactly one row, so next() is called once and column 1 holds the
        // count.
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void aSessionWithNodesAndInstancesIsReadBack() {
        String id = newSession("alice");
        newNode(id, "Align", NodeRAM.TYPE_CONCRETE, 2);
        newNode(id, "Fetch", NodeRAM.TYPE_WEBSERVICE, 1);
        // A fourth argument narrows the request from the whole node to one instance, here instance
        // 1 of Align.
        EntityRequest first = new EntityRequest(id, "Align", NodeRAM.TYPE_CONCRETE, 1);
        InstanceDAO.setCommand(first, "align -i a.img");
        InstanceDAO.setTime_started(first, 50);
        // After this call instance 1 reads back as STATE_SUCCESS and counts as completed, while
        // instance 2, which nothing touches, stays STATE_WAITING.
        InstanceDAO.setComplete(first, 0, 100);
        // outputs without a parameter id are replaced, not added to (PARAMETER_ID IS NULL)
        InstanceDAO.setOutputStrings(first, null, Arrays.asList("/w/a_1.tmp"));
        InstanceDAO.setOutputStrings(first, null, Arrays.asList("/w/a_1.out"));
        // Only the web-service node's instance 1 gets an initialization time, and it is checked as
        // 40 at the end.
        InstanceDAO.setTime_initialized(new EntityRequest(id, "Fetch", NodeRAM.TYPE_WEBSERVICE, 1), 40);

        assertEquals("alice", SessionDAO.getUsername(id));
        assertEquals(2, NodeDAO.getNumNodes(id));
        NodeRAM align = NodeDAO.get(new EntityRequest(id, "Align", NodeRAM.TYPE_CONCRETE), false, true, true);
        assertEquals(2, align.getCardinality());
        List<InstanceRAM> instances = align.getInstances();
        assertEquals(2, instances.size());
        // The test expects instances to be listed by number, so index 0 is instance 1, the
        // completed one.
        ConcreteInstanceRAM done = (ConcreteInstanceRAM) instances.get(0);
        assertEquals(InstanceRAM.STATE_SUCCESS, done.getStatus());
        assertEquals("align -i a.img", done.getCommand());
        assertEquals(InstanceRAM.STATE_WAITING, instances.get(1).getStatus());
        // One of the two instances completed, so the node's execution status reports 1.
        assertEquals(1, align.getExecStatus().getNumCompleted());
        // A single element shows that the second setOutputStrings call replaced the first output
        // rather than being appended to it.
        assertEquals("[/w/a_1.out]", InstanceDAO.getOutputStrings(first).toString());
        // web-service instances are read with their initialization time
        List<InstanceRAM> ws = InstanceDAO.getInstances(new EntityRequest(id, "Fetch", NodeRAM.TYPE_WEBSERVICE), false);
        assertEquals(40, ((WebServiceInstanceRAM) ws.get(0)).getTime_initialized());
    }

    @Test
    public void removingASessionDeletesItsRowsInTheOtherTables() throws Exception {
        String id = newSession("bob");
        newNode(id, "Align", NodeRAM.TYPE_CONCRETE, 2);
        EntityRequest first = new EntityRequest(id, "Align", NodeRAM.TYPE_CONCRETE, 1);
        // Unlike the first test, this output carries a parameter id, so the INSTANCE_OUTPUTS row
        // is keyed to that parameter.
        InstanceDAO.setOutputStrings(first, "out", Arrays.asList("/w/a_1.out"));
        InstanceDAO.addError(first, "failed", "trace");
        NodeDAO.addError(new EntityRequest(id, "Align", NodeRAM.TYPE_CONCRETE), "node failed", "trace");

        SessionDAO.remove(id);

        assertFalse(SessionDAO.exists(id));
        // Each table that got a row above must be empty for this session after remove. The table
        // name is the assertion message, so a failure names the table that kept its rows.
        for (String table : new String[] {"PIPES", "NODES", "NODE_ERRORS", "INSTANCES_CONCRETE",
                "INSTANCE_OUTPUTS", "INSTANCE_ERRORS"}) {
            assertEquals(table, 0, count(table, id));
        }
    }

    @Test
    public void anUpdateWithAnIsNotNullConditionChangesOnlyTheMatchingRows() {
        String id = newSession("carol");
        newNode(id, "Align", NodeRAM.TYPE_CONCRETE, 2);
        // Only instance 2 gets a command, which makes it the only row matching the condition used
        // below.
        InstanceDAO.setCommand(new EntityRequest(id, "Align", NodeRAM.TYPE_CONCRETE, 2), "align");
        // state 55: instances that have a command (COMMAND IS NOT NULL)
        EntityRequest translated = new EntityRequest(id, "Align", NodeRAM.TYPE_CONCRETE);
        translated.setState(InstanceRAM.STATE_TRANSLATED);
        // A node-level request with a state set updates only the instances in that state. Instance
        // 2 gets 77 here, and instance 1 keeps 0.
        InstanceDAO.setTime_started(translated, 77);

        List<InstanceRAM> instances = InstanceDAO.getInstances(new EntityRequest(id, "Align", NodeRAM.TYPE_CONCRETE), false);
        assertEquals(0, instances.get(0).getTime_started());
        assertEquals(77, instances.get(1).getTime_started());
        assertNull(instances.get(0).getCommand());
        assertTrue(instances.get(1).isState(InstanceRAM.STATE_TRANSLATED));
    }

    @Test
    public void aNodeOfOneLoopIterationIsWrittenWithoutTheOthers() {
        String id = newSession("erin");
        // Both node rows share the name Loop and type and differ only in the iteration string, so
        // each write has to stay on its own iteration.
        for (String iteration : new String[] {"1", "2"}) {
            NodeRAM node = new NodeRAM();
            node.setSessionId(id);
            node.setName("Loop");
            node.setType(NodeRAM.TYPE_CONCRETE);
            node.setIteration(iteration);
            node.setCardinality(3);
            NodeDAO.update(node);
        }
        // A String fourth argument names an iteration, where an int names an instance number. Only
        // iteration "1" is cancelled.
        NodeDAO.setCancelled(new EntityRequest(id, "Loop", NodeRAM.TYPE_CONCRETE, "1"), true);

        EntityRequest second = new EntityRequest(id, "Loop", NodeRAM.TYPE_CONCRETE, "2");
        assertEquals("[1, 2]", NodeDAO.getIterations(id, "Loop").toString());
        // Iteration 2 must still be uncancelled and keep its cardinality of 3, which shows the
        // update above stayed on its own row.
        assertFalse(NodeDAO.isCancelled(second));
        assertEquals(3, NodeDAO.getCardinality(second));
    }

    @Test
    public void aLiveSessionIsAddedToTheHistory() {
        String id = newSession("dave");
        SessionRAM session = SessionDAO.get(id);
        // The reset time is set only on the in-memory object and never written to the live row
        // with update. The archived copy is expected to carry this object's value of 500.
        session.setTime_reset(500);
        SessionDAO.addToHistory(session);

        SessionRAM archived = SessionDAO.getFromHistory(id);
        assertEquals("dave", archived.getUsername());
        assertEquals(500, archived.getTime_reset());
    }
}
