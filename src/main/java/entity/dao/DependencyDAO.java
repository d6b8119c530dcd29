/*
 * Stores and queries parent-to-child links between node instances in the DEPENDENCY table, one set
 * of links per session. The static maps describe the table's columns, foreign key and index for
 * whatever builds the schema. getInstanceDependents walks the links downward recursively, running
 * one SELECT for each visited node. putInstanceDependents records new links in a single batch and
 * checks each candidate with existsInstanceDependent first. delete clears a whole session.
 * Database access goes through the JDBCConnection singleton and the SQL generator classes.
 */
package entity.dao;

import entity.EntityRequest;
import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;

import execution.util.NodeInstance;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DependencyDAO {
		
	public static final String COLUMN_CHILD_NODE_NAME = "CHILD_NODE_NAME";
	public static final String COLUMN_CHILD_NODE_TYPE = "CHILD_NODE_TYPE";
	public static final String COLUMN_CHILD_INSTANCE = "CHILD_INSTANCE";
	public static final String COLUMN_PARENT_NODE_NAME = "PARENT_NODE_NAME";
	public static final String COLUMN_PARENT_NODE_TYPE = "PARENT_NODE_TYPE";
	public static final String COLUMN_PARENT_INSTANCE = "PARENT_INSTANCE";
	public static final String COLUMN_SESSION_ID = "SESSION_ID";
	public static final String TABLE_NAME = "DEPENDENCY";
	/**
	 * Ordered map from column to SQL type; the bracketed "[FOREIGN_KEYS]" entry is not a column
	 * but ties SESSION_ID to the ID column of SESSIONS.
	 */
	public static final LinkedHashMap<String,String> TABLE_PROPERTIES = new LinkedHashMap<String,String>();
	public static final Map<String,List<String>> TABLE_INDEXES;
	
	static {
		TABLE_PROPERTIES.put(COLUMN_SESSION_ID, "INTEGER");
		TABLE_PROPERTIES.put(COLUMN_CHILD_NODE_NAME, "VARCHAR(64)");
		TABLE_PROPERTIES.put(COLUMN_CHILD_NODE_TYPE, "TINYINT");
		TABLE_PROPERTIES.put(COLUMN_CHILD_INSTANCE, "INTEGER");
		TABLE_PROPERTIES.put(COLUMN_PARENT_NODE_NAME, "VARCHAR(64)");
		TABLE_PROPERTIES.put(COLUMN_PARENT_NODE_TYPE, "TINYINT");
		TABLE_PROPERTIES.put(COLUMN_PARENT_INSTANCE, "INTEGER");
		TABLE_PROPERTIES.put("[FOREIGN_KEYS]", COLUMN_SESSION_ID+":SESSIONS:ID");
		
		// IDX_PARENT covers exactly the three columns getInstanceDependents filters on, in the
		// order session, parent name, parent instance.
		TABLE_INDEXES = new HashMap<String,List<String>>(); 
		List<String> list = new LinkedList<String>();
			list.add(COLUMN_SESSION_ID);
			list.add(COLUMN_PARENT_NODE_NAME);
			list.add(COLUMN_PARENT_INSTANCE);
		TABLE_INDEXES.put("IDX_PARENT",list);
	}
		
	/**
	 * Returns the transitive children of eReq's node instance, each tagged with the depth at which
	 * it was found, counting from the depth passed in; results of every child's recursive call are
	 * merged into one set.
	 */
	public static Set<NodeInstance> getInstanceDependents(EntityRequest eReq, int depth) {
		Set<NodeInstance> dependents = new HashSet<NodeInstance>();
		
		// Cuts the recursion off past 300 levels, so a cycle in the stored links ends with an
		// empty set at that level instead of overflowing the stack.
		if(depth>300)
			return dependents;
		
		SQLSelectGenerator ssg = new SQLSelectGenerator(DependencyDAO.TABLE_NAME);
		ssg.addSelectColumn(COLUMN_CHILD_NODE_NAME);
		ssg.addSelectColumn(COLUMN_CHILD_NODE_TYPE);
		ssg.addSelectColumn(COLUMN_CHILD_INSTANCE);
		
		ssg.addCondition(COLUMN_SESSION_ID,eReq.getSessionId());
		ssg.addCondition(COLUMN_PARENT_NODE_NAME,eReq.getNodeName());
		ssg.addCondition(COLUMN_PARENT_INSTANCE,eReq.getInstance());
		
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		try {
			while (rs.next()) {
				String child_node_name = rs.getString(COLUMN_CHILD_NODE_NAME);
				byte child_node_type = rs.getByte(COLUMN_CHILD_NODE_TYPE);
				int child_instance = rs.getInt(COLUMN_CHILD_INSTANCE);
				NodeInstance ni = new NodeInstance(child_node_name,child_node_type,child_instance,depth);
				dependents.add(ni);
				
				// The child request keeps the parent's session and iteration, so the walk never
				// leaves the session it started in.
				EntityRequest child_eReq = EntityRequest.create(eReq.getSessionId(),child_node_name,child_node_type,child_instance,eReq.getIteration());
				
				dependents.addAll(getInstanceDependents(child_eReq,depth+1));
				
			}
		} catch (Exception ex) {
			// A failure while reading rows is printed, and the children gathered so far are still
			// returned.
			ex.printStackTrace();
		}

		return dependents;
	}

	/**
	 * Keys of predecessorMap are instance numbers of eReq's node, each mapped to the parent
	 * instances it depends on, and every pair becomes a row with eReq's node as child. Example: {2
	 * -> {A/1}} yields parent A instance 1, child eReq's node instance 2.
	 */
	public static void putInstanceDependents(EntityRequest eReq, Map<Integer,Set<NodeInstance>> predecessorMap) {
		SQLInsertGenerator sig = new SQLInsertGenerator(DependencyDAO.TABLE_NAME);
		boolean execute = false;
		
		for (Integer i : predecessorMap.keySet()) {
			Set<NodeInstance> nodeInstances = predecessorMap.get(i);
			// Null sets are skipped rather than failing.
			if (nodeInstances == null)
				continue;
			for (NodeInstance ni : nodeInstances) {
				// Pairs already stored for this session are skipped, at the cost of one SELECT per
				// pair.
				if (!existsInstanceDependent(eReq.getSessionId(),ni.getNode(),ni.getInstance(),eReq.getNodeName(),i)) {
					execute = true;
					sig.addColumnValuePair(COLUMN_SESSION_ID,eReq.getSessionId());
					sig.addColumnValuePair(COLUMN_PARENT_NODE_NAME,ni.getNode());
					sig.addColumnValuePair(COLUMN_PARENT_INSTANCE,ni.getInstance());
					sig.addColumnValuePair(COLUMN_CHILD_NODE_NAME,eReq.getNodeName());
					sig.addColumnValuePair(COLUMN_CHILD_INSTANCE,i);
					sig.addBatch();
				}
			}
		}

		// The batch runs only if at least one row was added, so an empty batch is never sent.
		if (execute)
			JDBCConnection.getInstance().executeBatch(sig);
	}

	/**
	 * True when at least one row matches all five values; a query failure is printed and reported
	 * as false.
	 */
	public static boolean existsInstanceDependent(String sessionId, String pNodeName, int pInstance, String cNodeName, int cInstance) {
		SQLSelectGenerator ssg = new SQLSelectGenerator(DependencyDAO.TABLE_NAME);
		ssg.addSelectColumn(COLUMN_PARENT_NODE_NAME);
		
		ssg.addCondition(COLUMN_SESSION_ID,sessionId);
		ssg.addCondition(COLUMN_PARENT_NODE_NAME,pNodeName);
		ssg.addCondition(COLUMN_PARENT_INSTANCE,pInstance);
		ssg.addCondition(COLUMN_CHILD_NODE_NAME,cNodeName);
		ssg.addCondition(COLUMN_CHILD_INSTANCE,cInstance);

		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		try {
			while (rs.next()) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

					/**
					 * Removes every dependency row of the session, whichever side each node is on.
					 */
					public static void delete(String sessionId) {
						SQLDeleteGenerator sdg = new SQLDeleteGenerator(DependencyDAO.TABLE_NAME);
						sdg.addCondition(COLUMN_SESSION_ID,sessionId);
						JDBCConnection.getInstance().executeUpdate(sdg);						
					}

	
}
