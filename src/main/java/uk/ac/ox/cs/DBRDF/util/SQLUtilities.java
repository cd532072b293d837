/*
 * Runs SQL text over a JDBC connection and writes SQL string literals. executeStatements cuts the
 * text at each semicolon and hands every piece to executeStatement, which returns -1 for blank
 * pieces and otherwise the JDBC update count. The result is the last count that was not -1.
 */
package uk.ac.ox.cs.DBRDF.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This is a utility class with methods related to SQL.
 * 
 */
public class SQLUtilities {

	public static int executeStatement(Connection connection, String statementText) throws SQLException {
		statementText = statementText.trim();
		// Blank text returns -1 without opening a statement, which matches the -1 getUpdateCount
		// gives when there is no count.
		if (statementText.length() == 0)
			return -1;
		Statement statement = connection.createStatement();
		try {
			statement.execute(statementText);
			return  statement.getUpdateCount();
		}
		finally {
			statement.close();
		}
	}
	
	public static int executeStatements(Connection connection, String statementsText) throws SQLException {
		int total = -1;
		int positionStart = 0;
		int positionEnd = statementsText.indexOf(';', positionStart);
		while (positionEnd != -1) {
			// For "A; B;", this runs A and then B, keeping B's count if it is not -1.
			int current = executeStatement(connection, statementsText.substring(positionStart, positionEnd));
			if (current != -1)
				total = current;
			positionStart = positionEnd + 1;
			positionEnd = statementsText.indexOf(';', positionStart);
		}
		// Runs the text after the last semicolon, or the whole text if there is none; for "A; B;"
		// this tail is blank, so total is unchanged.
		int current = executeStatement(connection, statementsText.substring(positionStart));
		if (current != -1)
			total = current;
		return total;
	}

	public static void appendLiteral(StringBuilder builder, String literal) {
		builder.append('\'');
		for (int i = 0; i < literal.length(); i++) {
			char ch = literal.charAt(i);
			// A quote is doubled inside the literal, so it's becomes 'it''s'.
			if (ch == '\'')
				builder.append("''");
			else
				builder.append(ch);
		}
		builder.append('\'');
	}

}
