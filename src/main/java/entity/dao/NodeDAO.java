/*
 * Persists workflow nodes as rows of a NODES table, and their error messages as rows of
 * NODE_ERRORS, with an LRU cache of NodeRAM objects in front of both. Cache keys are built from
 * session id, node name and an optional iteration. Reads try the cache first and otherwise build a
 * select through the SQL generators and run it on the shared JDBC connection. Writes change the
 * cached copy when one exists and then issue the SQL, so cache and table move together. Only the
 * four-argument get puts nodes into the cache, after loading the row and its errors. Per-instance
 * data such as commands, outputs and failed states is handed to InstanceDAO by setting the
 * instance and iteration on the request before each call.
 */
package entity.dao;

import data.LoopIterator;
import data.URL;

import entity.EntityRequest;
import entity.ExecutionStatus;
import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.dao.sql.SQLUpdateGenerator;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;

import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.status.ExecutionError;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class NodeDAO {
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_SESSION_ID = "SESSION_ID";
    public static final String COLUMN_TYPE = "TYPE";
    public static final String COLUMN_IS_STAGING = "IS_STAGING";
    public static final String COLUMN_IS_CANCELLED = "IS_CANCELLED";
    public static final String COLUMN_IS_LINKED = "IS_LINKED";
    public static final String COLUMN_TRANSFERRED_SIZE = "TRANSFERRED_SIZE";
    public static final String COLUMN_TRANSFER_TOTAL_SIZE = "TRANSFER_TOTAL_SIZE";
    public static final String COLUMN_CARDINALITY = "CARDINALITY";
    public static final String COLUMN_QUEUE = "QUEUE";
    public static final String COLUMN_ITERATION = "ITERATION";
    public static final String COLUMN_ERT = "ERT";
    /**
     * Error rows use the same SESSION_ID column name as node rows; the separate constant keeps the
     * two tables' column sets independent.
     */
    public static final String COLUMN_ERRORS_SESSION_ID = "SESSION_ID";
    public static final String COLUMN_ERRORS_NODE_NAME = "NODE_NAME";
    public static final String COLUMN_ERRORS_MSG = "MSG";
    public static final String COLUMN_ERRORS_STACK_TRACE = "STACK_TRACE";
    public static final String TABLE_NAME = "NODES";
    public static final String TABLE_NAME_ERRORS = "NODE_ERRORS";
    /**
     * Column name to SQL type declaration for table creation; LinkedHashMap keeps columns in the
     * order they are put in the static block.
     */
    public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<>();
    public static final LinkedHashMap<String, String> TABLE_PROPERTIES_ERRORS = new LinkedHashMap<>();
    /**
     * Keyed by the strings built in cacheId; a hit stands in for the row, so every setter below
     * must also change the cached object or reads would return stale values.
     */
    private static final LRUCache<NodeRAM> cache = new LRUCache<>(5000);
    
    static {
        TABLE_PROPERTIES.put(COLUMN_NAME, "VARCHAR(64)");
        TABLE_PROPERTIES.put(COLUMN_SESSION_ID, "INTEGER");
        TABLE_PROPERTIES.put(COLUMN_ITERATION, "VARCHAR(255)");
        TABLE_PROPERTIES.put(COLUMN_TYPE, "TINYINT");
        TABLE_PROPERTIES.put(COLUMN_CARDINALITY, "INTEGER");
        TABLE_PROPERTIES.put(COLUMN_QUEUE, "VARCHAR(32)");
        TABLE_PROPERTIES.put(COLUMN_ERT, "BIGINT");
        TABLE_PROPERTIES.put(COLUMN_IS_STAGING, "BOOLEAN DEFAULT false");
        TABLE_PROPERTIES.put(COLUMN_IS_CANCELLED, "BOOLEAN DEFAULT false");
        TABLE_PROPERTIES.put(COLUMN_IS_LINKED, "BOOLEAN DEFAULT false");
        TABLE_PROPERTIES.put(COLUMN_TRANSFERRED_SIZE, "BIGINT DEFAULT 0");
        TABLE_PROPERTIES.put(COLUMN_TRANSFER_TOTAL_SIZE, "BIGINT DEFAULT 0");
        // Not a column: the "[FOREIGN_KEYS]" key carries a colon-separated column, referenced
        // table and referenced column, here SESSION_ID referring to SESSIONS.ID.
        TABLE_PROPERTIES.put("[FOREIGN_KEYS]", COLUMN_SESSION_ID + ":SESSIONS:ID");
        TABLE_PROPERTIES_ERRORS.put(COLUMN_ERRORS_NODE_NAME, "VARCHAR(64)");
        TABLE_PROPERTIES_ERRORS.put(COLUMN_ERRORS_SESSION_ID, "INTEGER");
        TABLE_PROPERTIES_ERRORS.put(COLUMN_ITERATION, "VARCHAR(255)");
        TABLE_PROPERTIES_ERRORS.put(COLUMN_ERRORS_MSG, "LONGVARCHAR");
        TABLE_PROPERTIES_ERRORS.put(COLUMN_ERRORS_STACK_TRACE, "LONGVARCHAR");
        TABLE_PROPERTIES_ERRORS.put("[FOREIGN_KEYS]", COLUMN_ERRORS_SESSION_ID + ":SESSIONS:ID");
        
    }
    
    /**
     * Counts the node rows of a session, so a node stored under three iterations counts three
     * times; setCount makes the generator return a count that is read from column "C1", and 0 is
     * returned when no row comes back or reading fails.
     */
    public static int getNumNodes(String sessionId) {
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_NAME);
        // Integer.valueOf throws NumberFormatException for a session id that is not a decimal
        // integer; the same holds for every query below that converts the session id.
        ssg.addCondition(COLUMN_SESSION_ID, Integer.valueOf(sessionId));
        ssg.setCount(true);
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        int ret = 0;
        try {
            if (rs.next()) {
                ret = rs.getInt("C1");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return ret;
    }
    
    
    /**
     * Inserts the row first when it is missing so the update has a row to match, then copies every
     * field into the cached copy and the table. Session, name and iteration act only as match keys.
     */
    public static void update(NodeRAM node) {

        EntityRequest eReq = EntityRequest.create(node);
        if (!exists(eReq)) {
            insert(eReq);
        }
        
        // Only an already-cached node is refreshed; an uncached node is not added here, since only
        // get fills the cache.
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            cached.setType(node.getType());
            cached.setCardinality(node.getCardinality());
            cached.setIteration(node.getIteration());
            cached.setQueue(node.getQueue());
            cached.setERT(node.getERT());
            cached.setStaging(node.isStaging());
            cached.setCancelled(node.isCancelled());
            cached.setLinked(node.isLinked());
            cached.setTransfer_total_size(node.getTransfer_total_size());
            cached.setTransferred_size(node.getTransferred_size());
        }
        
        // Session and node name are absent from the SET list because update(eReq, properties) uses
        // them as the WHERE keys.
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        properties.put(COLUMN_TYPE, node.getType());
        properties.put(COLUMN_CARDINALITY, node.getCardinality());
        properties.put(COLUMN_ITERATION, node.getIteration());
        properties.put(COLUMN_QUEUE, node.getQueue());
        properties.put(COLUMN_ERT, node.getERT());
        properties.put(COLUMN_IS_STAGING, node.isStaging());
        properties.put(COLUMN_IS_CANCELLED, node.isCancelled());
        properties.put(COLUMN_IS_LINKED, node.isLinked());
        properties.put(COLUMN_TRANSFERRED_SIZE, node.getTransferred_size());
        properties.put(COLUMN_TRANSFER_TOTAL_SIZE, node.getTransfer_total_size());
        update(eReq, properties);
    }
    
    /**
     * Node names repeat across iteration rows, so the map holds one entry per name and the type
     * from the last row read wins.
     */
    public static Map<String, Byte> getNodeMap(String sessionId) {
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_NAME);
        ssg.addSelectColumn(COLUMN_TYPE);
        ssg.addCondition(COLUMN_SESSION_ID, Integer.valueOf(sessionId));
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        Map<String, Byte> ret = new HashMap<>();
        try {
            while (rs.next()) {
                ret.put(rs.getString(COLUMN_NAME), rs.getByte(COLUMN_TYPE));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * Returns the distinct ITERATION values of one node; a row stored without an iteration adds
     * null, which HashSet accepts.
     */
    public static Set<String> getIterations(String sessionId, String nodeName) {
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_ITERATION);
        ssg.addCondition(COLUMN_SESSION_ID, Integer.valueOf(sessionId));
        ssg.addCondition(COLUMN_NAME, nodeName);
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        Set<String> ret = new HashSet<>();
        try {
            while (rs.next()) {
                ret.add(rs.getString(COLUMN_ITERATION));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return ret;
    }
    
    
    /**
     * Returns -1 without writing when a matching row is cached or stored; otherwise returns the
     * int-cast result of executeUpdate called with true.
     */
    public static int insert(ExecutionNode execNode, Long ERT, String iteration) {
        if (NodeDAO.exists(execNode, iteration)) {
            return -1;
        }
        
        SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
        sig.addColumnValuePair(COLUMN_SESSION_ID, Integer.valueOf(execNode.getSessionId()));
        sig.addColumnValuePair(COLUMN_NAME, execNode.getName());
        sig.addColumnValuePair(COLUMN_TYPE, execNode.getNodeType());
        sig.addColumnValuePair(COLUMN_IS_CANCELLED, execNode.isCancelled());
        // Without an iteration the column is left out of the insert and stays NULL; IS_STAGING,
        // IS_LINKED and the size columns always take their table defaults here.
        if (iteration != null) {
            sig.addColumnValuePair(COLUMN_ITERATION, iteration);
        }
        // Cardinality and queue exist only on ExecutableNode; other node types leave both columns
        // NULL.
        if (execNode instanceof ExecutableNode) {
            sig.addColumnValuePair(COLUMN_CARDINALITY, ((ExecutableNode) execNode).getCardinality());
            sig.addColumnValuePair(COLUMN_QUEUE, execNode.getSubmissionQueue());
        }
        if (ERT != null) {
            sig.addColumnValuePair(COLUMN_ERT, ERT);
        }
        return (int) JDBCConnection.getInstance().executeUpdate(sig, true);    
    }
    
    /**
     * Writes only the key columns and the type, so every other column takes its table default
     * until the following update sets it; the iteration is written even when null.
     */
    private static void insert(EntityRequest eReq) {
        if (exists(eReq)) return;
        
        SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME);
        sig.addColumnValuePair(COLUMN_SESSION_ID, eReq.getSessionId());
        sig.addColumnValuePair(COLUMN_NAME, eReq.getNodeName());
        sig.addColumnValuePair(COLUMN_TYPE, eReq.getNodeType());
        sig.addColumnValuePair(COLUMN_ITERATION, eReq.getIteration());

        JDBCConnection.getInstance().executeUpdate(sig);    
    }
    
    public static NodeRAM get(EntityRequest eReq, boolean includeErrors) {
        return get(eReq, includeErrors, false);
    }

    /**
     * Turns a column-name map into a NodeRAM, setting only fields whose value is non-null; a null
     * or empty map gives null, which is how get tells that no row matched, because getColumnValues
     * returns an empty map then.
     */
    public static NodeRAM create(Map<String,Object> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        
        NodeRAM ret = new NodeRAM();
        
        Object o = values.get(COLUMN_CARDINALITY);
        if (o != null) {
            // The casts assume the JDBC driver hands back Integer, Long, Boolean and String
            // objects for these columns; any other class throws ClassCastException.
            ret.setCardinality((Integer)o);
        }
        
        o = values.get(COLUMN_ITERATION);
        if (o != null) {
            ret.setIteration((String)o);
        }
        
        o = values.get(COLUMN_ERT);
        if (o != null) {
            ret.setERT((Long)o);
        }
        
        o = values.get(COLUMN_IS_CANCELLED);
        if (o != null) {
            ret.setCancelled((Boolean)o);
        }
        
        o = values.get(COLUMN_IS_LINKED);
        if (o != null) {
            ret.setLinked((Boolean)o);
        }
        
        o = values.get(COLUMN_IS_STAGING);
        if (o != null) {
            ret.setStaging((Boolean)o);
        }
        
        o = values.get(COLUMN_NAME);
        if (o != null) {
            ret.setName((String)o);
        }
        
        o = values.get(COLUMN_TYPE);
        if (o != null) {
            // Byte holds because getColumnValues reads TYPE with getByte rather than getObject.
            ret.setType((Byte)o);
        }
        
        o = values.get(COLUMN_QUEUE);
        if (o != null) {
            ret.setQueue((String)o);
        }
        
        o = values.get(COLUMN_TRANSFERRED_SIZE);
        if (o != null) {
            ret.setTransferred_size((Long)o);
        }
        
        o = values.get(COLUMN_TRANSFER_TOTAL_SIZE);
        if (o != null) {
            ret.setTransfer_total_size((Long)o);
        }
        
        return ret;
    }
    
    public static NodeRAM get(EntityRequest eReq, boolean includeErrors, boolean includeExecStatus) {
        return get(eReq, includeErrors, includeExecStatus, false);
    }
    
    /**
     * Returns the cached node or loads and caches it, then optionally attaches fresh errors, an
     * execution status and instance list; returns null when no row matches the request.
     */
    public static NodeRAM get(EntityRequest eReq, boolean includeErrors, boolean includeExecStatus, boolean includeInstances) {
        NodeRAM ret = cache.get(cacheId(eReq));
        if (ret == null) {

            List<String> columnNames = new ArrayList<>();
            columnNames.add(COLUMN_NAME);
            columnNames.add(COLUMN_TYPE);
            columnNames.add(COLUMN_IS_STAGING);
            columnNames.add(COLUMN_IS_CANCELLED);
            columnNames.add(COLUMN_IS_LINKED);
            columnNames.add(COLUMN_TRANSFERRED_SIZE);
            columnNames.add(COLUMN_TRANSFER_TOTAL_SIZE);
            columnNames.add(COLUMN_CARDINALITY);
            columnNames.add(COLUMN_ITERATION);
            columnNames.add(COLUMN_ERT);

            ret = NodeDAO.create(NodeDAO.getColumnValues(eReq, columnNames));
            
            if (ret == null) return null;
            
            // Later type checks dereference the request's type, so it is filled from the row when
            // the caller gave none.
            if (eReq.getNodeType() == null) {
                eReq.setNodeType(ret.getType());
            }
            // The session id is not among the selected columns, so it is copied from the request.
            ret.setSessionId(eReq.getSessionId());
            // The errors are read before the node is cached, since getErrors answers a cached
            // node from its list, which addError only appends to; both hold the class's lock, so
            // that an error stored meanwhile is in the list read or appended to the list cached.
            synchronized (NodeDAO.class) {
                ret.setErrors(NodeDAO.getErrors(eReq));
            
                cache.set(cacheId(eReq), ret);
            }
        }
        
        
        // A cache hit skips the block above, so the request's type may still be unset at this
        // point.
        if (eReq.getNodeType() == null) {
            eReq.setNodeType(ret.getType());
        }
        
        if (includeErrors) {
            // Once the node is cached, getErrors answers from the cached node's own list, so this
            // does not reread the error table.
            ret.setErrors(NodeDAO.getErrors(eReq));
        }
        
        // node types TYPE_DATA and TYPE_LOOPGROUP get no instances / no execution status respectively
        if (eReq.getNodeType().byteValue() != NodeRAM.TYPE_DATA && (includeExecStatus || includeInstances)) {
            // Instances are fetched once and shared by both uses below; a null result leaves
            // status and instances unset.
            List<InstanceRAM> instances = InstanceDAO.getInstances(eReq, includeErrors);
            if (instances != null) {
                if (includeExecStatus && eReq.getNodeType().byteValue() != NodeRAM.TYPE_LOOPGROUP) {
                    // Example: a loop-group node asked for both gets its instances but no
                    // execution status; a data node gets neither.
                    ret.setExecStatus(new ExecutionStatus(eReq, instances));
                }
                if (includeInstances) {
                    ret.setInstances(instances);
                }
            }
        }
        
        return ret;
    }
    
    /**
     * A cached node answers with its own list object, which is null after deleteErrors or reset
     * cleared it; otherwise the error rows are read fresh each call.
     */
    public static List<ExecutionError> getErrors(EntityRequest eReq) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            return (List) cached.getErrors();
        }
        
        
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME_ERRORS);
        ssg.addSelectColumn(COLUMN_ERRORS_MSG);
        ssg.addSelectColumn(COLUMN_ERRORS_STACK_TRACE);
        // Errors are keyed by session and node name only, so every iteration of a node sees the
        // same errors.
        ssg.addCondition(COLUMN_ERRORS_SESSION_ID, Integer.valueOf(eReq.getSessionId()));
        ssg.addCondition(COLUMN_ERRORS_NODE_NAME, eReq.getNodeName());
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        // LinkedList matters: addError casts a cached error list to LinkedList, and this list
        // becomes the cached one in get.
        LinkedList<ExecutionError> ret = new LinkedList<>();
        try {
            while (rs.next()) {
                ExecutionError error = new ExecutionError(rs.getString(COLUMN_ERRORS_MSG), rs.getString(COLUMN_ERRORS_STACK_TRACE));
                ret.add(error);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * True as soon as the first error row of the session is read; the selected columns are not
     * inspected.
     */
    public static boolean hasErrors(String sessionId) {
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME_ERRORS);
        ssg.addSelectColumn(COLUMN_ERRORS_MSG);
        ssg.addSelectColumn(COLUMN_ERRORS_STACK_TRACE);
        ssg.addCondition(COLUMN_ERRORS_SESSION_ID, Integer.valueOf(sessionId));
        
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);

        try {
            if (rs.next()) {
                return true;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Clears the cached list to null first, then deletes the node's error rows for every
     * iteration, since no iteration condition is added.
     */
    public static void deleteErrors(EntityRequest eReq) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            cached.setErrors(null);
        }
        
        SQLDeleteGenerator sdg = new SQLDeleteGenerator(TABLE_NAME_ERRORS);
        sdg.addCondition(COLUMN_ERRORS_SESSION_ID, Integer.valueOf(eReq.getSessionId()));
        sdg.addCondition(COLUMN_ERRORS_NODE_NAME, eReq.getNodeName());

        JDBCConnection.getInstance().executeUpdate(sdg);
    }
    
    /**
     * The key depends on the request's iteration, so a request without an iteration misses a node
     * cached under one and falls through to the table.
     */
    private static String cacheId(EntityRequest eReq) {
        return cacheId(eReq.getSessionId(), eReq.getNodeName(), eReq.getIteration());
    }
    
    /**
     * Example: session "12", node "align", iteration "3" gives "12:align:3"; with a null iteration
     * it gives "12:align". A null session id makes the StringBuilder constructor throw
     * NullPointerException.
     */
    private static String cacheId(String sessionId, String nodeName, String iteration) {
        StringBuilder sb = new StringBuilder(sessionId);
        sb.append(":");
        sb.append(nodeName);
        if (iteration != null) {
            sb.append(":");
            sb.append(iteration);
        }
        return sb.toString();
    }
    
    public static boolean exists(EntityRequest eReq) {
        return exists(eReq.getSessionId(), eReq.getNodeName(), eReq.getIteration());
    }
    
    public static boolean exists(ExecutionNode execNode, String iteration) {
        return exists(execNode.getSessionId(), execNode.getName(), iteration);
    }
    
    /**
     * A cache hit answers true without a query; with a null iteration the count matches rows of
     * any iteration, so one stored iteration is enough for true.
     */
    public static boolean exists(String sessionId, String nodeName, String iteration) {
        NodeRAM cached = cache.get(cacheId(sessionId, nodeName, iteration));
        if (cached != null) return true;
        
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addSelectColumn(COLUMN_NAME);
        ssg.addCondition(COLUMN_SESSION_ID, Integer.valueOf(sessionId));
        ssg.addCondition(COLUMN_NAME, nodeName);
        if (iteration != null) {
            ssg.addCondition(COLUMN_ITERATION, iteration);
        }
        ssg.setCount(true);
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        int ret = 0;
        try {
            if (rs.next()) {
                ret = rs.getInt("C1");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return ret > 0;
    }
    
    /**
     * Rows are matched on session, node name and the request's iteration; a request without an
     * iteration changes every iteration row of that node.
     */
    public static void update(EntityRequest eReq, LinkedHashMap<String,Object> properties) {
        SQLUpdateGenerator sug = new SQLUpdateGenerator(TABLE_NAME);
        sug.addCondition(COLUMN_SESSION_ID, Integer.valueOf(eReq.getSessionId()));
        sug.addCondition(COLUMN_NAME, eReq.getNodeName());
        if (eReq.getIteration() != null) {
            sug.addCondition(COLUMN_ITERATION, eReq.getIteration());
        }
        
        // The map's iteration order decides the order of the SET assignments.
        for (String propName : properties.keySet()) {
            sug.addUpdate(propName, properties.get(propName));
        }
        
        JDBCConnection.getInstance().executeUpdate(sug);
    }
    
    /**
     * Synchronized on the class, the same lock get holds while it loads errors and caches a node.
     */
    public static synchronized void addError(EntityRequest eReq, String error, String stackTrace) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            // Requires the cached list to be a LinkedList or null; null, as after deleteErrors,
            // starts a new list.
            List<ExecutionError> errors = (LinkedList) cached.getErrors();
            if (errors == null) {
                errors = new LinkedList();
            }
            errors.add(new ExecutionError(error, stackTrace));
            cached.setErrors(errors);
        }
        
        // The stored row carries session, node name, message and trace only, matching how
        // getErrors filters.
        SQLInsertGenerator sig = new SQLInsertGenerator(TABLE_NAME_ERRORS);
        sig.addColumnValuePair(COLUMN_ERRORS_SESSION_ID, Integer.valueOf(eReq.getSessionId()));
        sig.addColumnValuePair(COLUMN_ERRORS_NODE_NAME, eReq.getNodeName());
        sig.addColumnValuePair(COLUMN_ERRORS_MSG, error);
        sig.addColumnValuePair(COLUMN_ERRORS_STACK_TRACE, stackTrace);
        JDBCConnection.getInstance().executeUpdate(sig);
    }
    
    
    /**
     * Null both when no row matched and when the column holds SQL NULL.
     */
    public static Object getColumnValue(EntityRequest eReq, String colName) {
        List<String> colNames = new ArrayList<>();
        colNames.add(colName);
        Map<String, Object> colValues = getColumnValues(eReq, colNames);
        return colValues.get(colName);
    }
    
    /**
     * Only the first result row is read, so when the request has no iteration and several
     * iteration rows match, the values come from whichever row the database returns first; no row
     * or a read failure gives an empty map.
     */
    public static Map<String, Object> getColumnValues(EntityRequest eReq, List<String> columnNames) {
        SQLSelectGenerator ssg = new SQLSelectGenerator(TABLE_NAME);
        ssg.addCondition(COLUMN_SESSION_ID, Integer.valueOf(eReq.getSessionId()));
        ssg.addCondition(COLUMN_NAME, eReq.getNodeName());
        
        if (eReq.getIteration() != null) {
            ssg.addCondition(COLUMN_ITERATION, eReq.getIteration());
        }

        for (String col : columnNames) {
            ssg.addSelectColumn(col);
        }
        
        ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
        Map<String,Object> ret = new HashMap<>();
        try {
            if (rs.next()) {
                for (String col : columnNames) {
                    // TYPE is read with getByte so create can cast it to Byte; getByte returns 0
                    // for SQL NULL, so a missing type reads as 0 rather than null.
                    if( col.equals(COLUMN_TYPE) ) {
                        ret.put(col, rs.getByte(col));
                    } else {
                        ret.put(col, rs.getObject(col));
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * Returns false when no row matches or the column is NULL.
     */
    public static boolean isLinked(EntityRequest eReq) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            return cached.isLinked();
        } else {
            Object linked = NodeDAO.getColumnValue(eReq, NodeDAO.COLUMN_IS_LINKED);
            return (linked != null ? (Boolean)linked : false);
        }
    }
    
    public static boolean isCancelled(EntityRequest eReq) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            return cached.isCancelled();
        } else {
            Object cancelled = NodeDAO.getColumnValue(eReq, NodeDAO.COLUMN_IS_CANCELLED);
            return (cancelled != null ? (Boolean) cancelled : false); 
        }
    }
    
    /**
     * TYPE_CONDITIONAL nodes never count as all failed. Otherwise the count of failed instances is compared
     * with the cardinality, which is -1 when no row is found.
     */
    public static boolean areAllInstancesFailed(EntityRequest eReq) {
        if (eReq.getNodeType().byteValue() == NodeRAM.TYPE_CONDITIONAL) return false;
        // The request's state is borrowed as a filter for InstanceDAO and put back afterwards, so
        // the caller's request keeps its previous state.
        Integer bk_state = eReq.getState();
        // temporarily filter by the error state (STATE_FAILED) to fetch only failed instances
        eReq.setState(InstanceRAM.STATE_FAILED);
        List<InstanceRAM> failedInstances = InstanceDAO.getInstances(eReq, false);
        eReq.setState(bk_state);
        if (failedInstances != null) {
            int cardinality = NodeDAO.getCardinality(eReq); 
            // Example: cardinality 4 with 4 failed instances gives true; 3 failed gives false; a
            // missing row gives cardinality -1, which no list size equals.
            if (cardinality == failedInstances.size()) {
                return true;
            }
        }
        return false;
    }
    
    public static void setLinked(EntityRequest eReq, boolean isLinked) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            cached.setLinked(isLinked);
        }
        
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        properties.put(COLUMN_IS_LINKED, isLinked);
        update(eReq, properties);
        
    }
    
    /**
     * Returns -1 when no row matches; a NULL column also reads as null here and gives -1.
     */
    public static int getCardinality(EntityRequest eReq) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            return cached.getCardinality();
        } else {
            Object ret = NodeDAO.getColumnValue(eReq, COLUMN_CARDINALITY);
            if (ret == null) return -1;
            return (Integer) ret;
        }
        
    }
    
    /**
     * Returns -1 when no row matches; a NULL TYPE column comes back as 0 from getByte.
     */
    public static byte getType(EntityRequest eReq) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            return cached.getType();
        } else {
            Object ret = NodeDAO.getColumnValue(eReq, COLUMN_TYPE);
            if (ret == null) return -1;
            return (Byte) ret;
        }
    }
    
    public static void setCardinality(EntityRequest eReq, int cardinality) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            cached.setCardinality(cardinality);
        }
        
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        properties.put(COLUMN_CARDINALITY, cardinality);
        NodeDAO.update(eReq, properties);
    }
    
    /**
     * Null when no row matches or no queue was stored, as for nodes that are not ExecutableNode.
     */
    public static String getQueue(EntityRequest eReq) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            return cached.getQueue();
        } else {
            return (String) getColumnValue(eReq, COLUMN_QUEUE);
        }
    }
    
    
    public static void setCommands(EntityRequest eReq, List<String> commands) {
        setCommands(eReq, commands, 0);
    }
    
    /**
     * Each command goes to instance startIndex plus its position: startIndex 5 with three commands
     * writes instances 5, 6 and 7. The request is mutated and keeps the last instance number.
     */
    public static void setCommands(EntityRequest eReq, List<String> commands, int startIndex) {
        ListIterator<String> cmdIter = commands.listIterator();
        while (cmdIter.hasNext()) {
            eReq.setInstance(startIndex + cmdIter.nextIndex());
            InstanceDAO.setCommand(eReq, cmdIter.next());
        }
    }
    
    /**
     * Concatenates each instance's outputs in the order InstanceDAO.getIds returns the ids.
     */
    public static List<String> getOutputStrings(EntityRequest eReq, String paramId) {
        List<String> ret = new LinkedList<>();
        
        for (Integer id : InstanceDAO.getIds(eReq)) {
            ret.addAll(InstanceDAO.getOutputStrings(eReq, paramId, id));
        }
        
        return ret;
    }
    
    public static List<URL> getOutputURLs(EntityRequest eReq, String paramId) {
        List<URL> ret = new LinkedList<>();
        
        for (String s : getOutputStrings(eReq, paramId)) {
            ret.add(URL.makeURL(s));
        }
        
        return ret;
    }
    
    /**
     * Splits values evenly over instances numbered from 1 to the cardinality, working on a copy so
     * removeFirst leaves the caller's list intact. Example: 6 values and cardinality 3 give 2
     * values each; with 7 values integer division still gives 2 each and the seventh is not
     * stored. A cardinality of 0 throws ArithmeticException.
     */
    public static void setOutputStrings(ExecutableNode node, String paramId, LoopIterator iterator, List<String> values) {
        EntityRequest eReq = node.createEntityRequest();
        
        LinkedList<String> clonedValues = new LinkedList<>();
        clonedValues.addAll(values);
        
        int filesPerInstance = values.size()/node.getCardinality();
      
        for (int number=1; number<=node.getCardinality(); number++) {
            List<String> strValues = new LinkedList<>();
            for (int i=0; i<filesPerInstance; i++) {   
                String url = clonedValues.removeFirst();
                strValues.add(url);
            }
            
            eReq.setInstance(number);
            // The loop iterator's string form becomes the iteration key; with no iterator the
            // iteration is cleared so the request does not keep an earlier one.
            if (iterator != null) {
                eReq.setIteration(iterator.toString());
            } else {
                eReq.setIteration(null);
            }
            
            InstanceDAO.setOutputStrings(eReq, paramId, strValues);
        }
    }
    
    /**
     * Stores all values under one given instance and iteration, passing a copy of the list.
     */
    public static void setOutputStrings(ExecutableNode node, String paramId, String iteration, int instance, List<String> values) {
        EntityRequest eReq = node.createEntityRequest();
        
        LinkedList<String> clonedValues = new LinkedList<>();
        clonedValues.addAll(values);
            
        eReq.setInstance(instance);
        eReq.setIteration(iteration);

        InstanceDAO.setOutputStrings(eReq, paramId, clonedValues);
    }
    
    /**
     * Converts each URL with toString and delegates to the even split above.
     */
    public static void setOutputURLs(ExecutableNode node, String paramId, LoopIterator iterator, List<URL> urlValues) {
        List<String> values = new LinkedList<>();
        for (URL url : urlValues) {
            values.add(url.toString());
        }
        setOutputStrings(node, paramId, iterator, values);
    }
    
    public static void setCancelled(EntityRequest eReq, boolean isCancelled) {

        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            cached.setCancelled(isCancelled);
        }
        
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        // Cancelling also writes cardinality 0 to the table; clearing the flag leaves the stored
        // cardinality as it is.
        if (isCancelled) {
            properties.put(NodeDAO.COLUMN_CARDINALITY, 0);
        }
        properties.put(NodeDAO.COLUMN_IS_CANCELLED, isCancelled);
        
        NodeDAO.update(eReq, properties);
    }
    
    
    public static void setStaging(EntityRequest eReq, long transferred, long total) {
        // Staging holds only while a nonzero total is not yet reached: 40 of 100 gives true, 100
        // of 100 gives false, and 0 of 0 gives false.
        boolean isStaging = transferred < total && total > 0;
        
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            cached.setStaging(isStaging);
            cached.setTransfer_total_size(total);
            cached.setTransferred_size(transferred);
        }
        
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        properties.put(NodeDAO.COLUMN_IS_STAGING, isStaging);
        properties.put(NodeDAO.COLUMN_TRANSFERRED_SIZE, transferred);
        properties.put(NodeDAO.COLUMN_TRANSFER_TOTAL_SIZE, total);
        
        NodeDAO.update(eReq, properties);
    }
    
    /**
     * Returns the node to a fresh state in cache and table: flags cleared, sizes zeroed, queue
     * removed, errors and instance rows deleted. Type, cardinality, ERT and iteration are kept.
     */
    public static void reset(EntityRequest eReq) {
        NodeRAM cached = cache.get(cacheId(eReq));
        if (cached != null) {
            cached.setCancelled(false);
            cached.setStaging(false);
            cached.setTransfer_total_size(0L);
            cached.setTransferred_size(0L);
            cached.setLinked(false);
            cached.setQueue(null);
            
            cached.setErrors(null);
        }
        
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        properties.put(NodeDAO.COLUMN_IS_CANCELLED, false);
        properties.put(NodeDAO.COLUMN_IS_STAGING, false);
        properties.put(NodeDAO.COLUMN_TRANSFER_TOTAL_SIZE, 0);
        properties.put(NodeDAO.COLUMN_TRANSFERRED_SIZE, 0);
        properties.put(NodeDAO.COLUMN_IS_LINKED, false);
        properties.put(NodeDAO.COLUMN_QUEUE, null);
        
        // The column update runs before deleteErrors and InstanceDAO.delete; all three match on
        // the same request keys.
        NodeDAO.update(eReq, properties);
        NodeDAO.deleteErrors(eReq);
        InstanceDAO.delete(eReq);
    }
    
    
    
}
