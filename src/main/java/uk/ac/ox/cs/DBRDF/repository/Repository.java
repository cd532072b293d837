/*
 * Base for a repository kept in a relational database over JDBC, holding the connection settings
 * and one EntityManager tied to this repository. Subclasses supply table setup, indexing,
 * duplicate removal, triple counting and importers, while getConnection gives every operation its
 * own transactional connection. Static methods pick the subclass from a type code, "VP" for
 * RepositoryPartitioning or "TT" for RepositoryTripleTable, and reject any other code with an
 * SQLException.
 */
package uk.ac.ox.cs.DBRDF.repository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.repository.partitioning.RepositoryPartitioning;
import uk.ac.ox.cs.DBRDF.repository.tripletable.RepositoryTripleTable;

public abstract class Repository implements AtomProcessor {

	protected final String m_host;
	protected final String m_username;
	protected final String m_password;
	protected final DatabaseType m_databaseType;
	protected final String m_repositoryName;
	protected final EntityManager m_entityManager;

	public Repository(EntityManagerType entityManagerType, String host, String username, String password, DatabaseType databaseType, String repositoryName) throws SQLException {
		m_host = host;
		m_username = username;
		m_password = password;
		m_databaseType = databaseType;
		m_repositoryName = repositoryName;
		// The entity manager receives this repository before any subclass constructor has run, so
		// subclass fields are still unset at this point.
		m_entityManager = new EntityManager(this, entityManagerType);
	}
	
	public String getRepositoryName() {
		return m_repositoryName;
	}

	public DatabaseType getDatabaseType() {
		return m_databaseType;
	}

	public EntityManager getEntityManager() {
		return m_entityManager;
	}

	public abstract boolean ensureBackingTableExists(Connection connection, Atom atom, boolean includeIndexes) throws SQLException;

	public abstract long getNumberOfTriples() throws SQLException;

	public abstract void createIndexes() throws SQLException;

	public abstract void deleteDuplicates() throws SQLException;

	public abstract Importer createImporter() throws SQLException;

	/**
	 * Each call opens a new connection that the caller owns and must close; with auto-commit off,
	 * nothing it writes persists until the caller commits.
	 */
	public Connection getConnection() throws SQLException {
		Connection connection = DriverManager.getConnection(m_databaseType.getConnectionString(m_host, m_repositoryName), m_username, m_password);
		// Read-uncommitted isolation lets this connection see rows that other open connections
		// have written but not yet committed.
		connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		connection.setAutoCommit(false);
		return connection;
	}

	/**
	 * The flush runs in one transaction: commit happens only if flush returns normally, and the
	 * finally block closes the connection even when flush or commit throws.
	 */
	public void flushEntityManager() throws SQLException {
		Connection connection = getConnection();
		try {
			m_entityManager.flush(connection);
			connection.commit();
		} finally {
			connection.close();
		}
	}

	// Static auxiliary methods.

	public static void delete(String host, String username, String password, DatabaseType databaseType, String repositoryType, String repositoryName) throws SQLException {
		// Calling equals on the literal means a null type raises no NullPointerException; it falls
		// through to the exception, whose message then reads 'null'.
		if ("VP".equals(repositoryType))
			RepositoryPartitioning.delete(host, username, password, databaseType, repositoryName);
		else if ("TT".equals(repositoryType))
			RepositoryTripleTable.delete(host, username, password, databaseType, repositoryName);
		else
			throw new SQLException("Invalid repository type '" + repositoryType + "'.");
	}

	/**
	 * Unlike open, this goes through each subclass's static create method, whereas open only
	 * constructs the object for an already existing repository.
	 */
	public static Repository create(EntityManagerType entityManagerType, String host, String username, String password, DatabaseType databaseType, String repositoryType, String repositoryName) throws SQLException {
		if ("VP".equals(repositoryType))
			return RepositoryPartitioning.create(entityManagerType, host, username, password, databaseType, repositoryName);
		else if ("TT".equals(repositoryType))
			return RepositoryTripleTable.create(entityManagerType, host, username, password, databaseType, repositoryName);
		else
			throw new SQLException("Invalid repository type '" + repositoryType + "'.");
	}

	public static Repository open(EntityManagerType entityManagerType, String host, String username, String password, DatabaseType databaseType, String repositoryType, String repositoryName) throws SQLException {
		if ("VP".equals(repositoryType))
			return new RepositoryPartitioning(entityManagerType, host, username, password, databaseType, repositoryName);
		else if ("TT".equals(repositoryType))
			return new RepositoryTripleTable(entityManagerType, host, username, password, databaseType, repositoryName);
		else
			throw new SQLException("Invalid repository type '" + repositoryType + "'.");
	}
	
}
