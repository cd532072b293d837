/*
 * Describes one database engine's capabilities and SQL dialect details, and keeps a static
 * registry of these descriptions keyed by engine name. The class initializer registers the
 * PostgreSQL and MonetDB descriptions, and callers later look them up by name through get.
 */
package uk.ac.ox.cs.DBRDF.repository;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.ox.cs.DBRDF.repository.dbtypes.DatabaseTypeMonetDB;
import uk.ac.ox.cs.DBRDF.repository.dbtypes.DatabaseTypePostgreSQL;

public abstract class DatabaseType {

	/**
	 * LinkedHashMap keeps registration order, and registering another type under the same name
	 * replaces the earlier entry.
	 */
	protected static final Map<String, DatabaseType> s_registeredTypes = new LinkedHashMap<String, DatabaseType>();
	
	static {
		register(new DatabaseTypePostgreSQL());
		register(new DatabaseTypeMonetDB());
	}
	
	public static void register(DatabaseType databaseType) {
		s_registeredTypes.put(databaseType.getDatabaseName(), databaseType);
	}
	
	public static DatabaseType get(String databaseTypeName) {
		// Returns null for a name that was never registered.
		return s_registeredTypes.get(databaseTypeName);
	}
	
	public abstract String getDatabaseName();
	
	public abstract int batchUpdateLimit();
	
	public abstract boolean supportsProgrammaticDatabaseCreation();
	
	public abstract boolean supportsValuesTables();
	
	public abstract boolean supportsUnloggedTables();

	public abstract boolean supportsTableRename();
	
	public abstract boolean supportsIndexesOnTemporaryTables();
	
	public abstract String getUnlimitedVaryingCharacterDatatype();
	
	/**
	 * Appends the statement to the caller's builder instead of returning a string.
	 */
	public abstract void getTruncateTableSQL(StringBuilder sql, String tableName) throws SQLException;
	
	public abstract String getConnectionString(String hostName, String databaseName) throws SQLException;
	
}
