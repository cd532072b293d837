package uk.ac.ox.cs.DBRDF.repository.dbtypes;

import uk.ac.ox.cs.DBRDF.repository.DatabaseType;

/** A binding to the MonetDB database server.
 *
 */
public class DatabaseTypeMonetDB extends DatabaseType {

	// constructor

	public DatabaseTypeMonetDB() {
		try { Class.forName("nl.cwi.monetdb.jdbc.MonetDriver"); }
		catch (ClassNotFoundException e) { throw new RuntimeException("Cannot load the MonetDB JDBC driver."); }

	}

	// public

	public String getDatabaseName() { return "MonetDB"; }

	public int batchUpdateLimit() { return 10000; }

	public boolean supportsProgrammaticDatabaseCreation() { return false; }

	public boolean supportsValuesTables() { return false; }

	public boolean supportsUnloggedTables() { return false; }

	public boolean supportsTableRename() { return false; }

	public boolean supportsIndexesOnTemporaryTables() { return false; }

	public String getUnlimitedVaryingCharacterDatatype() { return "CHARACTER VARYING(4096)"; }

	public void getTruncateTableSQL(StringBuilder sqlQueryBuilder,String tableName) {
		sqlQueryBuilder.append("DELETE FROM \"");
		sqlQueryBuilder.append(tableName);
		sqlQueryBuilder.append('"');
	}

	/** Returns the JDBC URL of the database.
	 * @param server DNS or IP address.
	 * @param databaseName the name of the database; must not be {@code null}, since default databases are not supported.
	 */
	public String getConnectionString(String server,String databaseName) throws java.sql.SQLException {
		if (databaseName==null) throw new java.sql.SQLException("MonetDB does not support default databases.");
		StringBuilder sb=new StringBuilder();
		sb.append("jdbc:monetdb://"); sb.append(server); sb.append('/'); sb.append(databaseName);
		return sb.toString();
	}

}
