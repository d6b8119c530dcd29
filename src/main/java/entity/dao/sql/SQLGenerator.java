package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Builds one SQL statement on a table from columns and conditions. Values are never written into
 * the SQL text: each one is bound to a placeholder of the prepared statement.
 */
public interface SQLGenerator {

	/**
	 * Adds a condition column=value to the WHERE clause; conditions are joined with AND.
	 */
	void addCondition(String column, Object value);

	/**
	 * Adds a condition to the WHERE clause with the given comparison operator (e.g. "=", ">",
	 * "<=", "!="). A null operator stands for IS NULL and "!null" for IS NOT NULL; neither takes
	 * a value.
	 */
	void addCondition(String column, String comparisonOperator, Object value);

	/**
	 * Prepares the statement on the given connection and binds its values.
	 */
	PreparedStatement getPreparedStatement(Connection connection) throws SQLException;

	/**
	 * Returns the SQL text made by {@link #getPreparedStatement}, or null before it was called.
	 */
	String getSQLString();
}
