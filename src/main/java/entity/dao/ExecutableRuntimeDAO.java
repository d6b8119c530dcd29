/*
 * Keeps a running total of execution times and a sample count per node name and path, so callers
 * can read an average runtime and record new ones. getAvgRuntime reads the stored totals and
 * divides them. setRuntime adds a sample, creates the row on first use, and caps the count at
 * MAX_RUNTIMES so the average follows recent runs. Both methods trim their inputs and do nothing
 * when both are empty, so every match uses the trimmed strings.
 */
package entity.dao;

import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.dao.sql.SQLUpdateGenerator;

import java.sql.ResultSet;
import java.util.LinkedHashMap;

public class ExecutableRuntimeDAO {

	public static final String COLUMN_NODE_NAME = "NODE_NAME";
	public static final String COLUMN_PATH = "PATH";
	public static final String COLUMN_TOTAL_TIME = "TOTAL_TIME";
	public static final String COLUMN_TOTAL_COUNT = "TOTAL_COUNT";
	public static final String TABLE_NAME = "EXECUTABLE_RUNTIME";
	/**
	 * The bracketed "[PRIMARY_KEY]" entry makes node name and path unique together, so the update
	 * in setRuntime touches at most one row.
	 */
	public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<String, String>();
	/**
	 * Upper bound on the number of samples folded into one average.
	 */
	private static final int MAX_RUNTIMES = 20;
	
	
	static {
		TABLE_PROPERTIES.put(COLUMN_NODE_NAME, "VARCHAR(64)");
		TABLE_PROPERTIES.put(COLUMN_PATH, "VARCHAR(255)");
		TABLE_PROPERTIES.put(COLUMN_TOTAL_TIME, "TINYINT");
		TABLE_PROPERTIES.put(COLUMN_TOTAL_COUNT, "INTEGER");
		TABLE_PROPERTIES.put("[PRIMARY_KEY]", COLUMN_NODE_NAME + "," + COLUMN_PATH);
	}
	
	/**
	 * Returns the average in whatever unit setRuntime was given, or 0 when no matching row has a
	 * positive count or the query fails.
	 */
	public static long getAvgRuntime(String path,String nodename) {
		path = path.trim();
		nodename = nodename.trim();
		
		if (path.length()==0 && nodename.length()==0)
			return 0L;
		
		SQLSelectGenerator ssg = new SQLSelectGenerator(ExecutableRuntimeDAO.TABLE_NAME);
		ssg.addSelectColumn(ExecutableRuntimeDAO.COLUMN_TOTAL_TIME);
		ssg.addSelectColumn(ExecutableRuntimeDAO.COLUMN_TOTAL_COUNT);
		ssg.addCondition(ExecutableRuntimeDAO.COLUMN_PATH,path);
		ssg.addCondition(ExecutableRuntimeDAO.COLUMN_NODE_NAME,nodename);
		// Matches rows by path or by node name; an exact match on both is preferred below
		ResultSet rs = JDBCConnection.getInstance().executeQuery(
				"SELECT TOTAL_TIME,TOTAL_COUNT,PATH,NODE_NAME FROM " + ExecutableRuntimeDAO.TABLE_NAME + " WHERE " + ExecutableRuntimeDAO.COLUMN_PATH + "='" + path.replace("'", "''")
						+ "'" + " OR " + ExecutableRuntimeDAO.COLUMN_NODE_NAME + "='" + nodename.replace("'", "''") + "'");
		// Stays 0 when no row has a positive count.
		long avgTime = 0;
		try {
			while(rs.next()) {
				long total = rs.getLong(ExecutableRuntimeDAO.COLUMN_TOTAL_TIME);
				int count = rs.getInt(ExecutableRuntimeDAO.COLUMN_TOTAL_COUNT);
				String nname = rs.getString(ExecutableRuntimeDAO.COLUMN_NODE_NAME);
				String execPath =  rs.getString(ExecutableRuntimeDAO.COLUMN_PATH);
				if (count > 0) {
					// A row matching both path and node name returns at once. Otherwise the last row
					// with a positive count wins. Integer division truncates: total 95, count 10
					// gives 9.
					if (nodename.equals(nname) && path.equals(execPath)) {
						return total / count;
					} else {
						avgTime = total / count;
					}
				}
			}
			return avgTime;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return avgTime;
	}

	/**
	 * Adds one sample; either path or node name may be empty, but not both.
	 */
	public static void setRuntime(String path,String nodename,long seconds) {
		path = path.trim();
		nodename = nodename.trim();
		
		if (path.length()==0 && nodename.length()==0)
			return;
		
		SQLSelectGenerator ssg = new SQLSelectGenerator(ExecutableRuntimeDAO.TABLE_NAME);
		ssg.addSelectColumn(ExecutableRuntimeDAO.COLUMN_TOTAL_TIME);
		ssg.addSelectColumn(ExecutableRuntimeDAO.COLUMN_TOTAL_COUNT);
		ssg.addCondition(ExecutableRuntimeDAO.COLUMN_PATH,path);
		ssg.addCondition(ExecutableRuntimeDAO.COLUMN_NODE_NAME,nodename);
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);

		try {
			// A null result set is treated like a missing row, so a new row is inserted.
			if (rs!=null && rs.next()) {
				long total = rs.getLong(ExecutableRuntimeDAO.COLUMN_TOTAL_TIME);
				int count = rs.getInt(ExecutableRuntimeDAO.COLUMN_TOTAL_COUNT);

				// Drop surplus samples at the current average so only the latest MAX_RUNTIMES count
				if (count >= MAX_RUNTIMES) {
					// Example: count 25 and total 500 give avg 20. Removing 20*6 = 120 leaves 380
					// over 19 samples, and the new sample brings the count back to 20.
					long avg = total / count;
					total -= avg * (count - MAX_RUNTIMES + 1);
					count = MAX_RUNTIMES - 1;
				}

				total += seconds;
				count++;

				SQLUpdateGenerator sug = new SQLUpdateGenerator(ExecutableRuntimeDAO.TABLE_NAME);
				sug.addUpdate(ExecutableRuntimeDAO.COLUMN_TOTAL_TIME,total);
				sug.addUpdate(ExecutableRuntimeDAO.COLUMN_TOTAL_COUNT,count);
				sug.addCondition(ExecutableRuntimeDAO.COLUMN_PATH,path);
				sug.addCondition(ExecutableRuntimeDAO.COLUMN_NODE_NAME,nodename);
				JDBCConnection.getInstance().executeUpdate(sug);
			} else {
				// The first sample starts the row with a count of 1.
				SQLInsertGenerator sig = new SQLInsertGenerator(ExecutableRuntimeDAO.TABLE_NAME);
				sig.addColumnValuePair(ExecutableRuntimeDAO.COLUMN_PATH,path);
				sig.addColumnValuePair(ExecutableRuntimeDAO.COLUMN_NODE_NAME,nodename);
				sig.addColumnValuePair(ExecutableRuntimeDAO.COLUMN_TOTAL_TIME,seconds);
				sig.addColumnValuePair(ExecutableRuntimeDAO.COLUMN_TOTAL_COUNT,1);
				JDBCConnection.getInstance().executeUpdate(sig);
			}
		} catch (Exception ex) {
			// Failures are printed and the sample is dropped.
			ex.printStackTrace();
		}
	}
	
}
