package uk.ac.ox.cs.DBRDF.repository.partitioning;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Individual;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Term;
import uk.ac.ox.cs.DBRDF.repository.AtomProcessor;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.repository.EntityManager;
import uk.ac.ox.cs.DBRDF.repository.EntityManagerType;
import uk.ac.ox.cs.DBRDF.repository.Importer;
import uk.ac.ox.cs.DBRDF.repository.Repository;
import uk.ac.ox.cs.DBRDF.util.SQLUtilities;

/**
 * Implements vertical partitioning.
 * 
 */
public class RepositoryPartitioning extends Repository {

	/** Some utilities for managing tables. */
	protected final TableManager m_tableManager;

	public RepositoryPartitioning(
			EntityManagerType entityManagerType, 
			String hostName, 
			String username, 
			String password, 
			DatabaseType databaseType, 
			String repositoryName
	) throws SQLException {
		super(entityManagerType, hostName, username, password, databaseType, repositoryName);
		
		m_tableManager = new TableManager();
		Connection connection = getConnection();
		try {
			Statement statement = connection.createStatement();
			try {
				ResultSet resultSet = statement.executeQuery("SELECT uri, table_name, arity FROM __tables");
				while (resultSet.next()) {
					String uri = resultSet.getString(1);
					String tableName = resultSet.getString(2);
					int arity = resultSet.getInt(3);
					m_tableManager.addTable(new Table(uri, tableName, arity));
				}
			}
			finally {
				statement.close();
			}
		}
		finally {
			connection.close();
		}
	}

	/**
	 * @param uri the URI of a table.
	 * @return the table with the specified URI.
	 * @throws SQLException 
	 */
	public Table getTable(String uri) throws SQLException {
		Table table = m_tableManager.getTable(uri);
		if (table == null)
			throw new SQLException("Table for property '" + uri + "' does not exists.");
		return table;
	}

	@Override
	public long getNumberOfTriples() throws SQLException {
		long result = 0;
		Connection connection = getConnection();
		try {
			for (Table table : m_tableManager.getTables()) {
				Statement statement = connection.createStatement();
				try {
					ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM \"" + table.getTableName() + '"');
					try {
						resultSet.next();
						result += resultSet.getLong(1);
					}
					finally {
						resultSet.close();
					}
				}
				finally {
					statement.close();
				}
			}
		}
		finally {
			connection.close();
		}
		return result;
	}

	@Override
	public void createIndexes() throws SQLException {
		Connection connection = getConnection();
		try {
			for (Table table : m_tableManager.getTables()) {
				StringBuilder builder = new StringBuilder();
				m_tableManager.getCreateIndexesSQL(builder, table);
				SQLUtilities.executeStatements(connection, builder.toString());
				connection.commit();
			}
		}
		finally {
			connection.close();
		}
	}

	@Override
	public void deleteDuplicates() throws SQLException {
		Connection connection = getConnection();
		try {
			for (Table table : m_tableManager.getTables()) {
				StringBuilder builder = new StringBuilder();
				builder.append("CREATE ");
				if (m_databaseType.supportsTableRename()) {
					if (m_databaseType.supportsUnloggedTables())
						builder.append("UNLOGGED ");
				}
				else
					builder.append("LOCAL TEMPORARY ");
				builder.append("TABLE __tmp_duplicates AS SELECT DISTINCT ");
				for (int i = 0; i < table.getArity(); i++) {
					if (i != 0) builder.append(", ");
					builder.append(table.getColumnName(i));
				}
				builder.append(" FROM \"");
				builder.append(table.getTableName());
				builder.append("\" WITH DATA; ");
				if (!m_databaseType.supportsTableRename()) {
					m_tableManager.getDropIndexesSQL(builder, table);
					builder.append("; ");
					m_databaseType.getTruncateTableSQL(builder, table.getTableName());
					builder.append("; ");
					builder.append("INSERT INTO \"");
					builder.append(table.getTableName());
					builder.append("\"(");
					for (int i = 0; i < table.getArity(); i++) {
						if (i != 0) builder.append(", ");
						builder.append(table.getColumnName(i));
					}
					builder.append(") SELECT ");
					for (int i = 0; i < table.getArity(); i++) {
						if (i != 0) builder.append(", ");
						builder.append(table.getColumnName(i));
					}
					builder.append(" FROM __tmp_duplicates; ");
					builder.append("DROP TABLE __tmp_duplicates");
				}
				else {
					builder.append("DROP TABLE \"");
					builder.append(table.getTableName());
					builder.append("\"; ");
					builder.append("ALTER TABLE __tmp_duplicates RENAME TO \"");
					builder.append(table.getTableName());
					builder.append('"');
				}
				SQLUtilities.executeStatements(connection, builder.toString());
				connection.commit();
			}
		}
		finally {
			connection.close();
		}
	}

	@Override
	public Importer createImporter() throws SQLException {
		return new ImporterPartitioning(this);
	}

	@Override
	public AtomProcessor.BackingTableData getBackingTable(Atom atom) throws SQLException {
		return m_tableManager.getBackingTable(atom);
	}

	@Override
	public boolean ensureBackingTableExists(Connection connection, Atom atom, boolean includeIndexes) throws SQLException {
		String iri;
		int arity;
		if (Predicate.INTERNAL_RDF.equals(atom.getPredicate())) {
			if (atom.getNumberOfArguments() != 3)
				throw new SQLException("Cannot find a backing table for atom '" + atom.toString() + "'.");
			if (Individual.RDF_TYPE.equals(atom.getArgument(1))) {
				Term object = atom.getArgument(2);
				if (!(object instanceof Individual))
					throw new SQLException("Cannot find a backing table for atom '" + atom.toString() + "'.");
				iri = ((Individual)object).getIRI();
				arity = 1;
			}
			else {
				Term predicate = atom.getArgument(1);
				if (!(predicate instanceof Individual))
					throw new SQLException("Cannot find a backing table for atom '" + atom.toString() + "'.");
				iri = ((Individual)predicate).getIRI();
				arity = 2;
			}
		}
		else {
			iri = atom.getPredicate().getIRI();
			arity = atom.getNumberOfArguments();
		}
		
		if (m_tableManager.getTable(iri) == null) {
			Table table = m_tableManager.newTable(iri, arity);
			StringBuilder builder = new StringBuilder();
			m_tableManager.getCreateTableSQL(builder, false, m_databaseType.supportsUnloggedTables(), table);
			if (includeIndexes) {
				builder.append("; ");
				m_tableManager.getCreateIndexesSQL(builder, table);
			}
			SQLUtilities.executeStatements(connection, builder.toString());
			
			PreparedStatement statement = connection.prepareStatement("INSERT INTO __tables(uri, table_name, arity) VALUES (?, ?, ?)");
			try {
				statement.setString(1, iri);
				statement.setString(2, table.getTableName());
				statement.setInt(3, arity);
				statement.executeUpdate();
			}
			finally {
				statement.close();
			}

			return true;
		}
		else
			return false;
	}

	/**
	 * Checks whether a given character is allowed in a well-formed SQL identifier.
	 * 
	 * @param character the character to check.
	 * @return <code>true</code> if the specified character is allowed in a well-formed SQL identifier.
	 */
	protected static boolean isAllowedInSQL(char character) {
		if ('a' <= character && character <= 'z')
			return true;
		if ('A' <= character && character <= 'Z')
			return true;
		if ('0' <= character && character <= '9')
			return true;
		if (character == '_')
			return true;
		return false;
	}

	/**
	 * Deletes a repository.
	 * 
	 * @param hostName the host name where the database server runs.
	 * @param username the user name for accessing the database server.
	 * @param password the password for accessing the database server.
	 * @param databaseType the type of the database to delete.
     * @param repositoryName the name of the database to delete.
	 * @throws SQLException 
	 */
	public static void delete(
			String hostName, 
			String username, 
			String password, 
			DatabaseType databaseType,
			String repositoryName
	) throws SQLException {
        // For databases that support creating a database programmatically we just delete the database.
		if (databaseType.supportsProgrammaticDatabaseCreation()) {
			Connection connection = DriverManager.getConnection(databaseType.getConnectionString(hostName, null), username, password);
			try {
				SQLUtilities.executeStatements(connection, "DROP DATABASE IF EXISTS \"" + repositoryName + "\"");
			}
			finally {
				connection.close();
			}
		}
		else {
	        // For databases that do not support creating a database programmatically we delete tables.
			Connection connection = DriverManager.getConnection(databaseType.getConnectionString(hostName, repositoryName), username, password);
			connection.setAutoCommit(false);
			try {
				try {
					EntityManager.delete(connection);
				}
				catch (SQLException exception) {
				}
				Set<String> tableNames = new LinkedHashSet<String>();
				try {
					Statement statement = connection.createStatement();
					try {
						ResultSet resultSet = statement.executeQuery("SELECT table_name FROM __tables");
						while (resultSet.next())
							tableNames.add(resultSet.getString(1));
					}
					finally {
						statement.close();
					}
				}
				catch (SQLException exception) {
				}
				for (String tableName : tableNames)
					try {
						SQLUtilities.executeStatements(connection, "DROP TABLE \"" + tableName + '"');
					}
					catch (SQLException exception) {
					}
				try {
					SQLUtilities.executeStatements(connection, "DROP TABLE __tables");
				}
				catch (SQLException exception) {
				}
				try {
					connection.commit();
				}
				catch (SQLException exception) {
				}
			}
			finally {
				connection.close();
			}
		}
	}
	
	/**
	 * Creates a new repository that uses vertical partitioning.
	 * 
	 * @param entityManagerType the type of entity manager to use.
	 * @param hostName the host name where to create the database.
	 * @param username the user name to use for creating the database.
	 * @param password the password to use for creating the database.
	 * @param databaseType the type of database to create.
     * @param repositoryName the name of the database to create.
	 * @return the repository.
	 * @throws SQLException 
	 */
	public static RepositoryPartitioning create(
			EntityManagerType entityManagerType,
			String hostName, 
			String username, 
			String password, 
			DatabaseType databaseType, 
			String repositoryName
	) throws SQLException {
		// For databases that support creating a database programmatically...
		if (databaseType.supportsProgrammaticDatabaseCreation()) {
			// We first create the database.
			Connection connection = DriverManager.getConnection(databaseType.getConnectionString(hostName, null), username, password);
			try {
				SQLUtilities.executeStatements(connection, "CREATE DATABASE \"" + repositoryName + "\"");
			}
			finally {
				connection.close();
			}
		}
		// We create the required tables.
		Connection connection = DriverManager.getConnection(databaseType.getConnectionString(hostName, repositoryName), username, password);
		connection.setAutoCommit(false);
		try {
			SQLUtilities.executeStatements(
					connection,
					"CREATE TABLE __tables(uri " + databaseType.getUnlimitedVaryingCharacterDatatype() + ", table_name " + databaseType.getUnlimitedVaryingCharacterDatatype() + ", arity integer)"
			);
			EntityManager.create(connection, databaseType);
			connection.commit();
		}
		finally {
			connection.close();
		}
		
		return new RepositoryPartitioning(entityManagerType, hostName, username, password, databaseType, repositoryName);
	}
}
