package uk.ac.ox.cs.DBRDF.repository.dbtypes;

import uk.ac.ox.cs.DBRDF.repository.DatabaseType;

/** A binding to the PostgreSQL database server.
 *
 */
public class DatabaseTypePostgreSQL extends DatabaseType {

	public DatabaseTypePostgreSQL() {
		try { Class.forName("org.postgresql.Driver"); }
		catch (ClassNotFoundException e) { throw new RuntimeException("Cannot load the PostgreSQL JDBC driver."); }
	}

	// public

	public String getDatabaseName() { return "PostgreSQL"; }

	public int batchUpdateLimit() { return 10000; }

	public boolean supportsProgrammaticDatabaseCreation() { return true; }

	public boolean supportsValuesTables() { return true; }

	public boolean supportsUnloggedTables() { return true; }

	public boolean supportsTableRename() { return true; }

	public boolean supportsIndexesOnTemporaryTables() { return true; }

	public String getUnlimitedVaryingCharacterDatatype() { return "CHARACTER VARYING"; }

	public void getTruncateTableSQL(StringBuilder sqlQueryBuilder,String tableName) {
		sqlQueryBuilder.append("TRUNCATE TABLE \"");
		sqlQueryBuilder.append(tableName);
		sqlQueryBuilder.append('"');
	}

	/** Returns the JDBC URL of the database.
	 * @param server DNS or IP address.
	 * @param databaseName the name of the database; pass {@code null} to use the default database.
	 */
	public String getConnectionString(String server,String databaseName) {
		StringBuilder sb=new StringBuilder();
		sb.append("jdbc:postgresql://"); sb.append(server); sb.append('/');
		if (databaseName==null) sb.append("postgres"); else sb.append(databaseName);
		return sb.toString();
	}

}
