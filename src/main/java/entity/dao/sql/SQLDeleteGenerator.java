/*
 * Builds DELETE FROM the table plus the shared WHERE clause, then prepares and binds it; the
 * statement text is built anew on each getPreparedStatement call.
 */
package entity.dao.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Generates a prepared SQL DELETE on one table; without conditions it deletes every row.
 */
public class SQLDeleteGenerator extends SQLConditionGenerator {

	public SQLDeleteGenerator(String tableName) {
		super(tableName);
	}

	@Override
	public PreparedStatement getPreparedStatement(Connection connection) throws SQLException {
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(tableName);
		List<Object> values = appendWhere(sql);
		return prepare(connection, sql.toString(), values);
	}
}
