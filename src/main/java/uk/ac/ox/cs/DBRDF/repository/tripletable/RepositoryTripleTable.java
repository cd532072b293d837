/*
 * Stores every fact of a repository in one three-column table of integer subject, predicate and
 * object values, and maps unary and binary atoms onto that table by rewriting them as triples. The
 * static create and delete methods set up or tear down either a whole database or, where the
 * database type cannot create databases programmatically, just the triple table and the
 * entity-manager tables. Instance methods each open a fresh connection from the superclass, run
 * SQL against the triple table, commit where they change data and close the connection in a
 * finally block. The non-rename path of deleteDuplicates drops the three indexes that
 * createIndexes builds.
 */
package uk.ac.ox.cs.DBRDF.repository.tripletable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Individual;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.repository.AtomProcessor;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.repository.EntityManager;
import uk.ac.ox.cs.DBRDF.repository.EntityManagerType;
import uk.ac.ox.cs.DBRDF.repository.Importer;
import uk.ac.ox.cs.DBRDF.repository.Repository;
import uk.ac.ox.cs.DBRDF.util.SQLUtilities;

public class RepositoryTripleTable extends Repository {
	/**
	 * Positions match getColumnName, so 0 is s, 1 is p and 2 is o; getBackingTable pairs these
	 * positionally with the three arguments of the rewritten atom.
	 */
	protected final static String[] COLUMNS = new String[] { "s", "p", "o" };
	
	public RepositoryTripleTable(EntityManagerType entityManagerType, String host, String user, String password, DatabaseType databaseType, String repositoryName) throws SQLException {
		super(entityManagerType, host, user, password, databaseType, repositoryName);
	}

	@Override
	public long getNumberOfTriples() throws SQLException {
		Connection connection = getConnection();
		try {
			Statement statement = connection.createStatement();
			try {
				ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM __triples");
				try {
					// An ungrouped count(*) always returns exactly one row, so the result of
					// next() is not checked.
					resultSet.next();
					return resultSet.getLong(1);
				}
				finally {
					resultSet.close();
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

	@Override
	public void createIndexes() throws SQLException {
		Connection connection = getConnection();
		try {
			SQLUtilities.executeStatements(
				connection,
				"CREATE INDEX __triples_idx_1 ON __triples(s, p, o); " +
				"CREATE INDEX __triples_idx_2 ON __triples(p, s, o); " +
				"CREATE INDEX __triples_idx_3 ON __triples(p, o, s); "
			);
			connection.commit();
		}
		finally {
			connection.close();
		}
	}

	@Override
	public void deleteDuplicates() throws SQLException {
		Connection connection = getConnection();
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE ");
			// With rename support the deduplicated copy becomes the new triple table, so it is a
			// regular table (unlogged if supported); otherwise it is only a local temporary
			// staging table whose rows are copied back.
			if (m_databaseType.supportsTableRename()) {
				if (m_databaseType.supportsUnloggedTables())
					builder.append("UNLOGGED ");
			}
			else
				builder.append("LOCAL TEMPORARY ");
			// For example, rows (1,2,3), (1,2,3) and (4,5,6) leave two rows in the copy.
			builder.append("TABLE __tmp_duplicates AS SELECT DISTINCT s, p, o FROM __triples WITH DATA; ");
			// Dropping __triples also removes its indexes, and the renamed copy has none, so after
			// either branch the triple table is unindexed.
			if (m_databaseType.supportsTableRename())
				builder.append("DROP TABLE __triples; ALTER TABLE __tmp_duplicates RENAME TO __triples");
			else {
				// IF EXISTS lets this run whether or not createIndexes was called earlier.
				builder.append("DROP INDEX IF EXISTS __triples_idx_1; DROP INDEX IF EXISTS __triples_idx_2; DROP INDEX IF EXISTS __triples_idx_3; ");
				// The database type appends its own truncate statement; the leading semicolon in
				// the next append ends it.
				m_databaseType.getTruncateTableSQL(builder, "__triples");
				builder.append("; INSERT INTO __triples(s, p, o) SELECT s, p, o FROM __tmp_duplicates; DROP TABLE __tmp_duplicates");
			}
			SQLUtilities.executeStatements(connection, builder.toString());
			connection.commit();
		}
		finally {
			connection.close();
		}
	}

	@Override
	public Importer createImporter() throws SQLException {
		return new ImporterTripleTable(this);
	}

	@Override
	public AtomProcessor.BackingTableData getBackingTable(Atom atom) {
		// A unary atom C(x) becomes the triple (x, rdf:type, C) and a binary atom R(x, y) becomes
		// (x, R, y); any other arity has no backing table and yields null.
		if (!Predicate.INTERNAL_RDF.equals(atom.getPredicate())) {
			if (atom.getNumberOfArguments() == 1)
				atom = Atom.create(Predicate.INTERNAL_RDF, atom.getArgument(0), Individual.RDF_TYPE, Individual.create(atom.getPredicate().getIRI()));
			else if (atom.getNumberOfArguments() == 2)
				atom = Atom.create(Predicate.INTERNAL_RDF, atom.getArgument(0), Individual.create(atom.getPredicate().getIRI()), atom.getArgument(1));
			else
				return null;
		}
		// Atoms already over the internal RDF predicate must themselves have exactly three
		// arguments.
		if (atom.getNumberOfArguments() != 3)
			return null;
		return new AtomProcessor.BackingTableData("__triples", COLUMNS, atom.getArguments());
	}

	@Override
	public boolean ensureBackingTableExists(Connection connection, Atom atom, boolean includeIndexes) throws SQLException {
		// The one triple table is made when the repository is created, so nothing is created here:
		// mappable atoms always give false and unmappable ones raise an exception.
		if (getBackingTable(atom) == null)
			throw new SQLException("Cannot find a backing table for atom '" + atom.toString() + "'.");
		return false;
	}

	/**
	 * For any index outside 0 to 2 an SQLException is thrown.
	 */
	protected static String getColumnName(int columnIndex) throws SQLException {
		switch (columnIndex) {
		case 0: return "s";
		case 1: return "p";
		case 2: return "o";
		default: throw new SQLException("Invalid column index in the triple table.");
		}
	}
	
	public static void delete(
		String host,
		String username,
		String password, 
		DatabaseType databaseType,
		String repositoryName
	) throws SQLException {
		// Here the connection names no database, and the whole repository database is dropped.
		if (databaseType.supportsProgrammaticDatabaseCreation()) {
			Connection connection = DriverManager.getConnection(databaseType.getConnectionString(host, null), username, password);
			try {
				// Double any quotes so the name stays a single quoted identifier
				SQLUtilities.executeStatements(connection, "DROP DATABASE IF EXISTS \"" + String.valueOf(repositoryName).replace("\"", "\"\"") + "\"");
			}
			finally {
				connection.close();
			}
		}
		else {
			// Only objects inside the existing database are removed; each SQLException is
			// swallowed so that a missing entity-manager or triple table does not stop the
			// remaining steps, and a failed commit is ignored too.
			Connection connection = DriverManager.getConnection(databaseType.getConnectionString(host, repositoryName), username, password);
			connection.setAutoCommit(false);
			try {
				try {
					EntityManager.delete(connection);
				}
				catch (SQLException e) {
				}
				try {
					SQLUtilities.executeStatements(connection, "DROP TABLE __triples");
				}
				catch (SQLException e) {
				}
				try {
					connection.commit();
				}
				catch (SQLException e) {
				}
			}
			finally {
				connection.close();
			}
		}
	}

	public static RepositoryTripleTable create(
		EntityManagerType entityManagerType,
		String host,
		String username,
		String password, 
		DatabaseType databaseType,
		String repositoryName
	) throws SQLException {
		if (databaseType.supportsProgrammaticDatabaseCreation()) {
			Connection connection = DriverManager.getConnection(databaseType.getConnectionString(host, null), username, password);
			try {
				// Double any quotes so the name stays a single quoted identifier
				SQLUtilities.executeStatements(connection, "CREATE DATABASE \"" + String.valueOf(repositoryName).replace("\"", "\"\"") + "\"");
			}
			finally {
				connection.close();
			}
		}
		// This connection to the repository database is made in both cases, with auto-commit off
		// so the triple table and the entity-manager tables are committed by the single commit
		// below.
		Connection connection = DriverManager.getConnection(databaseType.getConnectionString(host, repositoryName), username, password);
		connection.setAutoCommit(false);
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE ");
			if (databaseType.supportsUnloggedTables())
				builder.append("UNLOGGED ");
			// The columns are integers, so terms are held as numeric values rather than text.
			builder.append("TABLE __triples(s integer, p integer, o integer)");
			SQLUtilities.executeStatements(connection, builder.toString());
			
			EntityManager.create(connection, databaseType);

			connection.commit();
		}
		finally {
			connection.close();
		}
		// The setup connection is already closed; the returned repository opens its own
		// connections through the superclass.
		return new RepositoryTripleTable(entityManagerType, host, username, password, databaseType, repositoryName);
	}

}
