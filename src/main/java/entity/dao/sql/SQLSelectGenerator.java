/*
 * Builds a SELECT from an optional column list, a count or distinct mode, the shared WHERE clause
 * and an ORDER BY list, then prepares and binds it through the base class. The select list is
 * chosen in a fixed order: count wins over distinct, which wins over the plain column list. ORDER
 * BY always follows the WHERE clause.
 */
package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Generates a prepared SQL SELECT on one table. Only the added columns are selected (all columns
 * when none was added). A count query names its single column C1.
 */
public class SQLSelectGenerator extends SQLConditionGenerator {

	private final List<String> selectColumns = new LinkedList<>();
	private final List<String> orderColumns = new LinkedList<>();
	private String distinctColumn;
	private boolean count;

	public SQLSelectGenerator(String tableName) {
		super(tableName);
	}

	public void addSelectColumn(String column) {
		selectColumns.add(column);
	}

	/**
	 * Selects the number of matching rows, as COUNT(first column) AS C1, or COUNT(*) AS C1
	 * when no column was added.
	 */
	public void setCount(boolean count) {
		this.count = count;
	}

	/**
	 * Selects the distinct values of this column (SELECT DISTINCT column ...).
	 */
	public void setDistinctColumn(String column) {
		this.distinctColumn = column;
	}

	public void addOrderColumn(String column) {
		orderColumns.add(column);
	}

	@Override
	public PreparedStatement getPreparedStatement(Connection connection) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT ");
		if(count) {
			// Only the first added column is counted; for example, columns (id, name) give
			// COUNT(id) AS C1.
			sql.append("COUNT(").append(selectColumns.isEmpty() ? "*" : selectColumns.get(0)).append(") AS C1");
		} else if(distinctColumn != null) {
			// The distinct column comes first and the added columns follow it, so DISTINCT applies
			// to the combination of all of them.
			sql.append("DISTINCT ").append(distinctColumn);
			for(String column : selectColumns) {
				sql.append(", ").append(column);
			}
		} else {
			sql.append(selectColumns.isEmpty() ? "*" : String.join(", ", selectColumns));
		}
		sql.append(" FROM ").append(tableName);
		List<Object> values = appendWhere(sql);
		if(!orderColumns.isEmpty()) {
			sql.append(" ORDER BY ").append(String.join(", ", orderColumns));
		}
		return prepare(connection, sql.toString(), values);
	}
}
