/*
 * Tracks job ids marked as killed in the KILLED_JOBS table, with the time of the first mark, an
 * optional user name and a counter of repeat kills. add records a job, or passes an already
 * recorded one to update. update raises the counter and deletes the row once it reaches
 * MAX_FORCE_KILLS. getIDs lists jobs marked at or before a given time, and delete removes a job
 * outright.
 */
package entity.dao;

import entity.dao.jdbc.JDBCConnection;
import entity.dao.sql.SQLDeleteGenerator;
import entity.dao.sql.SQLInsertGenerator;
import entity.dao.sql.SQLSelectGenerator;
import entity.dao.sql.SQLUpdateGenerator;

import execution.grid.GridKilledJob;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KilledJobsDAO {

	public static final String TABLE_NAME = "KILLED_JOBS";
	public static final String COLUMN_JOB_ID = "JOB_ID";
	public static final String COLUMN_FORCE_KILLS = "FORCE_KILLS";
	public static final String COLUMN_USERNAME = "USERNAME";
	public static final String COLUMN_KILL_TIME = "KILL_TIME";
	public static final LinkedHashMap<String, String> TABLE_PROPERTIES = new LinkedHashMap<String,String>();
	
	/**
	 * The third repeat kill removes the row: counts 0, 1 and 2 are stored, and the step to 3
	 * deletes.
	 */
	public static final int MAX_FORCE_KILLS = 3;
	
	static {
		TABLE_PROPERTIES.put(COLUMN_JOB_ID, "VARCHAR(32)");
		TABLE_PROPERTIES.put(COLUMN_FORCE_KILLS, "TINYINT");
		TABLE_PROPERTIES.put(COLUMN_USERNAME, "VARCHAR(32)");
		TABLE_PROPERTIES.put(COLUMN_KILL_TIME, "BIGINT");
		TABLE_PROPERTIES.put("[PRIMARY_KEY]", COLUMN_JOB_ID);
	}
	
	/**
	 * Returns true only when a new row is inserted; a repeat call raises the counter and returns
	 * false, so the kill time stays that of the first call.
	 */
	public static boolean add(String jobId, String username) {

		SQLSelectGenerator ssg = new SQLSelectGenerator(KilledJobsDAO.TABLE_NAME);
		ssg.addSelectColumn(KilledJobsDAO.COLUMN_JOB_ID);
		ssg.addCondition(KilledJobsDAO.COLUMN_JOB_ID,jobId);
		
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		
		try {
			if (rs.next()) {
				update(jobId);
				return false;
			}
		} catch (Exception ex) {
			// If the existence check throws, the code falls through and attempts an insert.
			ex.printStackTrace();
		}
		
		SQLInsertGenerator sig = new SQLInsertGenerator(KilledJobsDAO.TABLE_NAME);
		sig.addColumnValuePair(KilledJobsDAO.COLUMN_JOB_ID,jobId);
		sig.addColumnValuePair(KilledJobsDAO.COLUMN_KILL_TIME, System.currentTimeMillis());
		sig.addColumnValuePair(KilledJobsDAO.COLUMN_FORCE_KILLS, 0);
		// Without a user name the column is left out of the insert.
		if (username != null)
			sig.addColumnValuePair(KilledJobsDAO.COLUMN_USERNAME, username);

		JDBCConnection.getInstance().executeUpdate(sig);

		return true;
	}

	public static void delete(String jobId) {
		SQLDeleteGenerator sdg = new SQLDeleteGenerator(KilledJobsDAO.TABLE_NAME);
		sdg.addCondition(KilledJobsDAO.COLUMN_JOB_ID,jobId);
		JDBCConnection.getInstance().executeUpdate(sdg);
	}

	/**
	 * An unknown job id changes nothing.
	 */
	public static List<GridKilledJob> update(String jobId) {
		List<GridKilledJob> ret = new LinkedList<GridKilledJob>();
	
		SQLSelectGenerator ssg = new SQLSelectGenerator(KilledJobsDAO.TABLE_NAME);
		ssg.addSelectColumn(KilledJobsDAO.COLUMN_FORCE_KILLS);
		ssg.addCondition(KilledJobsDAO.COLUMN_JOB_ID,jobId);
	
		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		
		try {
			if (rs.next()) {
				byte forceKills = rs.getByte(KilledJobsDAO.COLUMN_FORCE_KILLS);
				forceKills++;

				// Example: a stored 2 becomes 3, equals MAX_FORCE_KILLS and the row is deleted; a
				// stored 0 becomes 1 and is written back.
				if (forceKills == MAX_FORCE_KILLS) {
					delete(jobId);
				} else {
					SQLUpdateGenerator sug = new SQLUpdateGenerator(KilledJobsDAO.TABLE_NAME);
					sug.addUpdate(KilledJobsDAO.COLUMN_FORCE_KILLS,forceKills);
					sug.addCondition(KilledJobsDAO.COLUMN_JOB_ID,jobId);
					JDBCConnection.getInstance()
							.executeUpdate(sug);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Maps each job id killed at or before time (in milliseconds, as add writes it) to its user
	 * name, which is null when add was given none.
	 */
	public static Map<String, String> getIDs(long time) {
		Map<String,String> ret = new HashMap<String,String>();
		
		SQLSelectGenerator ssg = new SQLSelectGenerator(KilledJobsDAO.TABLE_NAME);
		ssg.addSelectColumn(KilledJobsDAO.COLUMN_JOB_ID);
		ssg.addSelectColumn(KilledJobsDAO.COLUMN_USERNAME);
		ssg.addCondition(KilledJobsDAO.COLUMN_KILL_TIME,"<=",time);

		ResultSet rs = JDBCConnection.getInstance().executeQuery(ssg);
		
		try {
			while (rs.next()) {
				String job_id = rs.getString(KilledJobsDAO.COLUMN_JOB_ID);
				String username = rs.getString(KilledJobsDAO.COLUMN_USERNAME);
				ret.put(job_id,username);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return ret;
	}

	
}
