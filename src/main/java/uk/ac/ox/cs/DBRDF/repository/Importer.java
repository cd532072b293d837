/*
 * Base class for loading triples into a repository. Each importer opens one repository connection
 * when it is constructed and keeps it until close. Subclasses supply startImport, importTriple,
 * flush and finishImport.
 */
package uk.ac.ox.cs.DBRDF.repository;

import java.sql.Connection;
import java.sql.SQLException;

import uk.ac.ox.cs.DBRDF.model.GroundTerm;

public abstract class Importer {

	protected final Repository m_repository;
	protected final Connection m_connection;

	public Importer(Repository repository) throws SQLException {
		m_repository = repository;
		m_connection = m_repository.getConnection();
	}

	public void close() throws SQLException {
		m_connection.close();
	}

	@Override
	protected void finalize() {
		try {
			close();
		} catch (SQLException ignore) {
		}
	}

	public abstract void startImport() throws SQLException;

	public abstract void importTriple(GroundTerm subject, GroundTerm predicate, GroundTerm object) throws SQLException;

	public abstract void flush() throws SQLException;

	public abstract void finishImport() throws SQLException;
}
