package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Generates a prepared statement for updating a database table with SQL UPDATE statements.
 * Handles transactions with multiple UPDATES with a prepared statement batch and multiple
 * sets of condition constraints for those updates.
 *
 */
public class SQLUpdateGenerator implements SQLGenerator {
	
	/**
	 * The column, operator and value lists run in parallel: entry i of each describes the same SET
	 * pair or condition. Values are bound SET first, then WHERE.
	 */
	private final String tableName;
	private List<String> updateColumns;
	private List<Object> updateValues;
	private List<String> conditionColumns;
	private List<String> conditionOperators;
	private List<Object> conditionValues;
	/**
	 * The batch lists stay null until the first addBatch. getPreparedStatement checks them to
	 * choose between a single update and a batch.
	 */
	private List<String> batchConditionColumns;
	private List<String> batchConditionOperators;
	private List<String> batchColumns;
	private LinkedList<List<Object>> batchUpdateValues;
	private LinkedList<List<Object>> batchConditionValues;
	private String sqlString;

	public SQLUpdateGenerator(String tableName) {
		if(tableName == null)
			throw new IllegalArgumentException("Must provide a table name");
		this.tableName = tableName;
		conditionColumns = new LinkedList<>();
		conditionValues=new LinkedList<>();
		conditionOperators=new LinkedList<>();
		updateColumns = new LinkedList<>();
		updateValues = new LinkedList<>();
	}
	
	/**
	 * Adds a condition to the list of conditions to put in the WHERE clause in the SQL statement.
	 * When multiple conditions exist, they are joined with the logical AND operator.
	 * @param column The column to set the condition on
	 * @param value The value to constrain the column to via equals (i.e. column=?)
	 */
	@Override
	public void addCondition(String column, Object value) {
		conditionColumns.add(column);
		conditionValues.add(value);
		conditionOperators.add("=");
	}
	/**
	 * Adds a condition to the list of conditions to put in the WHERE clause in the SQL statement.
	 * When multiple conditions exist, they are joined with the logical AND operator.
	 * @param column The column to set the condition on
	 * @param value The value to constrain the column to via a comparison operator (e.g. column>?)
	 * @param comparisonOperator The comparison operator for the condition 
	 * (e.g. "=","LIKE","IS NOT",">=", etc.)
	 */
	@Override
	public void addCondition(String column, String comparisonOperator, Object value) {
		conditionColumns.add(column);
		conditionValues.add(value);
		conditionOperators.add(comparisonOperator);
	}
	/**
	 * Call after adding all "SET" values from {@link #addUpdate}
	 * to add the current update to a batch of updates.
	 */
	public void addBatch() {
		// Column names and operators are captured only on the first call. Later batches must use
		// the same columns in the same order, since only their values are kept.
		if(batchUpdateValues == null) {
			batchUpdateValues = new LinkedList<>();
		}
		if(batchConditionValues == null) {
			batchConditionValues = new LinkedList<>();
		}
		if(batchColumns == null) {
			batchColumns = new LinkedList<>();
			batchColumns.addAll(updateColumns);
		}
		if(batchConditionColumns == null) {
			batchConditionColumns = new LinkedList<>();
			batchConditionColumns.addAll(conditionColumns);
		}
		if(batchConditionOperators == null) {
			batchConditionOperators = new LinkedList<>();
			batchConditionOperators.addAll(conditionOperators);
		}
		batchUpdateValues.add(updateValues);
		batchConditionValues.add(conditionValues);
		// Fresh lists replace the pending ones rather than being cleared, because the batch now
		// holds the old value lists.
		updateValues = new LinkedList<>();
		conditionValues = new LinkedList<>();
		updateColumns = new LinkedList<>();
		conditionColumns = new LinkedList<>();
		conditionOperators = new LinkedList<>();
	}
	/**
	 * Generates a prepared statement that will update a database on the provided writable Connection.
	 * @param connection An open and writable Connection to a database that has the table 
	 * that this class was constructed with
	 */
	@Override
	public PreparedStatement getPreparedStatement(Connection connection) throws SQLException {
		if(connection == null ) {
			throw new IllegalArgumentException("getPreparedStatement needs an open and writeable connection");
		}
		// nothing to update (no column set, or a batch with no row): no statement
		if(batchColumns == null && updateColumns.isEmpty()) {
			return null;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(tableName);
		sql.append(" SET ");
		ListIterator<String> colIter;
		ListIterator<String> operatorIter;
		// In batch mode the SQL text comes from the columns captured at the first addBatch.
		if(batchColumns == null) {
			colIter = updateColumns.listIterator();
		} else {
			colIter = batchColumns.listIterator();
		}
		while(colIter.hasNext()) {
			if(colIter.nextIndex()>0) {
				sql.append(", ");
			}
			sql.append(colIter.next()).append("=?");
		}
		sql.append(" WHERE ");
		if(batchConditionColumns == null) {
			colIter = conditionColumns.listIterator();
			operatorIter = conditionOperators.listIterator();
		} else {
			colIter = batchConditionColumns.listIterator();
			operatorIter = batchConditionOperators.listIterator();
		}
		// Operators are appended with surrounding spaces, so column "age" with ">=" renders as age >= ?.
		while(colIter.hasNext()) {
			sql.append(colIter.next());
			String op = operatorIter.next();
			boolean addQM = true;
			// A null operator renders IS NULL, and "!null" in any case renders IS NOT NULL.
			// Neither gets a placeholder.
			if(op != null) {
				if(op.toLowerCase().equals("!null")) {
					sql.append(" IS NOT NULL");
					addQM = false;
				} else {
					sql.append(" ").append(op).append(" ");
				}
			} else {
				sql.append(" IS NULL");
				addQM = false;
			}
			if(addQM)
				sql.append("?");
			if(colIter.hasNext())
				sql.append(" AND ");
		}
		sqlString = sql.toString();
		PreparedStatement ps = connection.prepareStatement(sqlString);
		ListIterator<Object> valIter;
		StringBuilder vals;
		int index;
		// Each pass binds one row. Without a batch that is the single pending update; otherwise
		// each queued update in turn until the queue is empty.
		while(true) {
			if(batchUpdateValues == null) {
				valIter = updateValues.listIterator();
			} else {
				if(batchUpdateValues.isEmpty()) {
					return ps;
				}
				// Queued values are removed as they are bound, so each batched row goes into only
				// one statement.
				valIter = batchUpdateValues.removeFirst().listIterator();
			}
			vals = new StringBuilder(" values=");
			// Parameter indexes restart at 1 for each row. SET values take the first indexes and
			// condition values follow.
			index=1;
			while(valIter.hasNext()) {
				Object o = valIter.next();
				vals.append(o);
				ps.setObject(index++, o);
				vals.append(",");
			}
			vals.append(" ConditionValues=");
			if(batchConditionValues == null) {
				valIter = conditionValues.listIterator();
				operatorIter = conditionOperators.listIterator();
			} else {
				if(batchConditionValues.isEmpty()) {
					return ps;
				}
				valIter = batchConditionValues.removeFirst().listIterator();
				operatorIter = batchConditionOperators.listIterator();
			}
			while(valIter.hasNext()) {
				Object o = valIter.next();
				String op = operatorIter.next();
				// IS NULL and IS NOT NULL conditions have no placeholder, so no value is bound.
				if(op == null || op.toLowerCase().equals("!null"))
					continue;
				vals.append(o);
				ps.setObject(index++, o);
				vals.append(",");
			}
			if(batchUpdateValues != null) {
				ps.addBatch();
			}
			// Appends the bound values for logging. With SET value 5 and condition value 7 the
			// text ends " values=5, ConditionValues=7", with the last comma trimmed. Each batched
			// row adds its own suffix.
			sqlString=sqlString+vals.toString().substring(0,vals.length()-1);//regenerate sql after prepping the statment in case the batch continues
			if(batchUpdateValues == null) {
				break;
			}
		}
		return ps;
	}
	/**
	 * Adds a SET value to this update
	 * @param column
	 * @param value
	 */
	public void addUpdate(String column, Object value) {
		updateColumns.add(column);
		updateValues.add(value);
	}
	/**
	 * Returns the SQL string generated from {@link #getPreparedStatement}. Returns null if
	 * this method is called before the prepared statement is generated (and 
	 * hence there is no sql string available)
	 */
	@Override
	public String getSQLString() {
		return sqlString;
	}
}
