/*
 * Maps ground terms to integer entity ids stored in the __entities table, with __next_entity_id
 * holding the next id to hand out. The constructor picks an in-memory or direct implementation,
 * and resolve, unresolve and flush pass straight through to it on a caller-supplied connection.
 * The static helpers create and drop both tables and their two indexes; create seeds the next id
 * with 1 before building the indexes.
 */
package uk.ac.ox.cs.DBRDF.repository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.repository.entitymanager.EntityManagerDirect;
import uk.ac.ox.cs.DBRDF.repository.entitymanager.EntityManagerImplementation;
import uk.ac.ox.cs.DBRDF.repository.entitymanager.EntityManagerInMemory;
import uk.ac.ox.cs.DBRDF.util.SQLUtilities;

public class EntityManager {

	protected final Repository m_repository;
	protected final EntityManagerImplementation m_implementation;

	public EntityManager(Repository repository, EntityManagerType entityManagerType) throws SQLException {
		m_repository = repository;
		// This connection is used only to build the implementation and is closed in the finally
		// block even when construction throws; later calls supply their own connection.
		Connection connection = m_repository.getConnection();
		try {
			switch (entityManagerType) {
			case IN_MEMORY:
				m_implementation = new EntityManagerInMemory(connection);
				break;
			case DIRECT:
				// The direct implementation is told whether the engine supports VALUES tables.
				m_implementation = new EntityManagerDirect(connection, m_repository.getDatabaseType().supportsValuesTables());
				break;
			default:
				// Reached only by an enum constant that the cases above do not handle.
				throw new SQLException("Invalid entity manager type.");
			}
		} finally {
			connection.close();
		}
	}

	public void resolve(Connection connection, Map<GroundTerm, Integer> terms) throws SQLException {
		m_implementation.resolve(connection, terms);
	}

	public void unresolve(Connection connection, Map<Integer, GroundTerm> ids) throws SQLException {
		m_implementation.unresolve(connection, ids);
	}

	public void flush(Connection connection) throws SQLException {
		m_implementation.flush(connection, m_repository.getDatabaseType());
	}

	// Static auxiliary methods.
	
	public static void delete(Connection connection) throws SQLException {
		// Both tables are dropped through one semicolon-separated string passed to
		// executeStatements.
		SQLUtilities.executeStatements(connection, "DROP TABLE __entities; DROP TABLE __next_entity_id");
	}

	public static void create(Connection connection, DatabaseType databaseType) throws SQLException {
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE __next_entity_id(id integer); INSERT INTO __next_entity_id(id) VALUES (1); ");
		query.append("CREATE TABLE __entities(id integer, lexical_form ");
		// Both text columns use the engine's unbounded varying character type, so lexical forms
		// and datatype IRIs have no length cap.
		query.append(databaseType.getUnlimitedVaryingCharacterDatatype());
		query.append(", datatype_iri ");
		query.append(databaseType.getUnlimitedVaryingCharacterDatatype());
		query.append(')');
		SQLUtilities.executeStatements(connection, query.toString());
		createIndexes(connection, databaseType);
	}

	public static void createIndexes(Connection connection, DatabaseType databaseType) throws SQLException {
		StringBuilder query = new StringBuilder();
		query.append("CREATE INDEX __entities_idx1 ON __entities(id); ");
		query.append("CREATE INDEX __entities_idx2 ON __entities(lexical_form, datatype_iri)");
		SQLUtilities.executeStatements(connection, query.toString());
	}

	public static void dropIndexes(Connection connection, DatabaseType databaseType) throws SQLException {
		StringBuilder query = new StringBuilder();
		query.append("DROP INDEX __entities_idx1; ");
		query.append("DROP INDEX __entities_idx2");
		SQLUtilities.executeStatements(connection, query.toString());
	}
}
