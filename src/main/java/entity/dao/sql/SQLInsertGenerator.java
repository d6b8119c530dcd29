/*
 * Collects column/value pairs for one row, or moves each finished row into a batch queue, and
 * turns them into a parameterized INSERT. addColumnValuePair fills the current row, and addBatch
 * hands that row to the queue and starts an empty one. getPreparedStatement builds the column list
 * and one placeholder per column, then binds either the single row or every queued row. It leaves
 * the text plus the bound rows in sqlString for getSQLString.
 */
package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/**
 * Generates a prepared SQL INSERT of one row, or of a batch of rows (one {@link #addBatch} per
 * row). The statement is prepared to return generated keys, so an identity ID can be read back.
 */
public class SQLInsertGenerator implements SQLGenerator {

	private final String tableName;
	/**
	 * Not final: addBatch swaps in new lists for the next row, and the first row's column list
	 * becomes batchColumns.
	 */
	private List<String> columns = new LinkedList<>();
	private List<Object> values = new LinkedList<>();
	/**
	 * Stay null until the first addBatch; the batch takes its column list from that row, so
	 * later rows must add the same columns in the same order.
	 */
	private List<String> batchColumns;
	private LinkedList<List<Object>> batchValues;
	private String sqlString;

	public SQLInsertGenerator(String tableName) {
		if(tableName == null)
			throw new IllegalArgumentException("Must provide a table name");
		this.tableName = tableName;
	}

	public void addColumnValuePair(String column, Object value) {
		columns.add(column);
		values.add(value);
	}

	/**
	 * Call after adding all column values of a row to queue it in the batch.
	 */
	public void addBatch() {
		if(batchValues == null) {
			batchValues = new LinkedList<>();
			// The first row's list object itself is kept; the reset below points the generator at
			// a new list, so later addColumnValuePair calls cannot change the batch's columns.
			batchColumns = columns;
		}
		batchValues.add(values);
		columns = new LinkedList<>();
		values = new LinkedList<>();
	}

	/**
	 * An INSERT has no WHERE clause.
	 */
	@Override
	public void addCondition(String column, Object value) {
		throw new UnsupportedOperationException("An INSERT takes no conditions");
	}

	@Override
	public void addCondition(String column, String comparisonOperator, Object value) {
		throw new UnsupportedOperationException("An INSERT takes no conditions");
	}

	/**
	 * Prepares the INSERT and binds the row, or each queued row followed by ps.addBatch().
	 * Returns null when there is nothing to insert (no column added, or an empty batch).
	 * The queued rows are consumed, so call this once.
	 */
	@Override
	public PreparedStatement getPreparedStatement(Connection connection) throws SQLException {
		if(connection == null) {
			throw new IllegalArgumentException("getPreparedStatement needs an open and writeable connection");
		}
		// Once a batch exists, only the queued rows are bound; columns and values added after the
		// last addBatch are ignored.
		List<String> cols = batchColumns == null ? columns : batchColumns;
		if(cols.isEmpty()) {
			return null;
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName).append(" (");
		sql.append(String.join(", ", cols)).append(") VALUES (");
		// Example: columns (a, b, c) give INSERT INTO t (a, b, c) VALUES (?, ?, ?), one
		// placeholder per column.
		for(int i = 0; i < cols.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(")");
		// Set before preparing, so getSQLString returns the bare text even when prepareStatement
		// throws; it is overwritten with the logged rows below.
		sqlString = sql.toString();
		PreparedStatement ps = connection.prepareStatement(sqlString, Statement.RETURN_GENERATED_KEYS);
		// The bound rows are appended to the SQL text for logging.
		if(batchValues == null) {
			bind(ps, values, sql);
		} else {
			while(!batchValues.isEmpty()) {
				bind(ps, batchValues.removeFirst(), sql);
				ps.addBatch();
			}
		}
		sqlString = sql.toString();
		return ps;
	}

	private static void bind(PreparedStatement ps, List<Object> row, StringBuilder log) throws SQLException {
		int index = 1;
		for(Object o : row) {
			ps.setObject(index++, o);
		}
		log.append(" values=").append(row);
	}

	@Override
	public String getSQLString() {
		return sqlString;
	}
}
