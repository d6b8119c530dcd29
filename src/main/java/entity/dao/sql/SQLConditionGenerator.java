/*
 * Keeps the conditions of a SELECT or DELETE in three parallel lists and turns them into a WHERE
 * clause with placeholders. A subclass builds its statement text, calls appendWhere to add the
 * clause and collect the values in placeholder order, then passes both to prepare, which binds
 * them and records the text that getSQLString returns. The lists only grow, so a generator reused
 * for a second statement keeps the conditions of the first.
 */
package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * The WHERE clause shared by the select and delete generators. Conditions render as in
 * {@link SQLUpdateGenerator} (operator between spaces, e.g. age >= ?); a null operator
 * renders IS NULL and "!null" IS NOT NULL, and so does "=" with a null value, since col=NULL
 * would match no row.
 */
abstract class SQLConditionGenerator implements SQLGenerator {

	protected final String tableName;
	/**
	 * The three lists stay the same length: index i of each holds one condition, and addCondition
	 * adds to all three together.
	 */
	private final List<String> conditionColumns = new LinkedList<>();
	private final List<String> conditionOperators = new LinkedList<>();
	private final List<Object> conditionValues = new LinkedList<>();
	protected String sqlString;

	protected SQLConditionGenerator(String tableName) {
		if(tableName == null)
			throw new IllegalArgumentException("Must provide a table name");
		this.tableName = tableName;
	}

	@Override
	public void addCondition(String column, Object value) {
		addCondition(column, "=", value);
	}

	@Override
	public void addCondition(String column, String comparisonOperator, Object value) {
		conditionColumns.add(column);
		conditionOperators.add(comparisonOperator);
		conditionValues.add(value);
	}

	/**
	 * Appends the WHERE clause (nothing when there is no condition) and returns the values to
	 * bind, in placeholder order.
	 */
	protected List<Object> appendWhere(StringBuilder sql) {
		List<Object> values = new LinkedList<>();
		for(int i = 0; i < conditionColumns.size(); i++) {
			sql.append(i == 0 ? " WHERE " : " AND ");
			sql.append(conditionColumns.get(i));
			String op = conditionOperators.get(i);
			Object value = conditionValues.get(i);
			// Example: addCondition("x", null) renders x IS NULL and binds nothing, so the
			// returned values list can be shorter than the number of conditions.
			if(op == null || (op.equals("=") && value == null)) {
				sql.append(" IS NULL");
			} else if(op.equalsIgnoreCase("!null")) {
				sql.append(" IS NOT NULL");
			} else {
				sql.append(" ").append(op).append(" ?");
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * Prepares the statement text and binds the values; the logged SQL string ends with them.
	 */
	protected PreparedStatement prepare(Connection connection, String sql, List<Object> values) throws SQLException {
		if(connection == null) {
			throw new IllegalArgumentException("getPreparedStatement needs an open connection");
		}
		// Set before preparing, so the text without values is still recorded when prepareStatement
		// throws.
		sqlString = sql;
		PreparedStatement ps = connection.prepareStatement(sql);
		int index = 1;
		for(Object o : values) {
			ps.setObject(index++, o);
		}
		if(!values.isEmpty()) {
			sqlString = sql + " values=" + values;
		}
		return ps;
	}

	@Override
	public String getSQLString() {
		return sqlString;
	}
}
