/*
 * Buffers RDF triples and writes them in batches into the single __triples table, storing each
 * term as the integer ID the repository's entity manager assigns to it. importTriple queues each
 * triple and triggers flush when the buffer reaches the database type's batch limit. flush
 * resolves every distinct term to an ID, then sends one JDBC batch of inserts. finishImport must
 * be called last: it writes the remainder, closes the prepared statement and commits the
 * connection.
 */
package uk.ac.ox.cs.DBRDF.repository.tripletable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.repository.Importer;

public class ImporterTripleTable extends Importer {
	protected final RepositoryTripleTable m_repository;
	/**
	 * Each entry is a subject, predicate, object array; it holds only triples not yet sent to the
	 * database.
	 */
	protected final List<GroundTerm[]> m_bufferedTriples;
	protected final PreparedStatement m_insertStatement;
	
	public ImporterTripleTable(RepositoryTripleTable repository) throws SQLException {
		super(repository);
		m_repository = repository;
		m_bufferedTriples = new ArrayList<GroundTerm[]>();
		m_insertStatement = m_connection.prepareStatement("INSERT INTO __triples(s, p, o) VALUES (?, ?, ?)");
	}

	@Override
	public void startImport() throws SQLException {
	}
	
	@Override
	public void importTriple(GroundTerm subject, GroundTerm predicate, GroundTerm object) throws SQLException {
		m_bufferedTriples.add(new GroundTerm[] { subject, predicate, object });
		// With a limit of 1000, the 1000th queued triple triggers a flush, so the buffer never
		// holds more than the limit.
		if (m_bufferedTriples.size() >= m_repository.getDatabaseType().batchUpdateLimit())
			flush();
	}
	
	@Override
	public void flush() throws SQLException {
		if (m_bufferedTriples.isEmpty())
			return;
		// The map collects each distinct term once, so a term repeated across the buffer is
		// resolved a single time; two triples (a,p,b) and (b,p,c) give four keys a, p, b, c.
		Map<GroundTerm, Integer> map = new LinkedHashMap<GroundTerm, Integer>();
		for (GroundTerm[] triple : m_bufferedTriples) {
			map.put(triple[0], null);
			map.put(triple[1], null);
			map.put(triple[2], null);
		}
		// resolve is expected to put an Integer ID for every key, because the values are unboxed
		// by setInt below.
		m_repository.getEntityManager().resolve(m_connection, map);
		for (GroundTerm[] triple : m_bufferedTriples) {
			m_insertStatement.setInt(1, map.get(triple[0]));
			m_insertStatement.setInt(2, map.get(triple[1]));
			m_insertStatement.setInt(3, map.get(triple[2]));
			m_insertStatement.addBatch();
		}
		m_insertStatement.executeBatch();
		// The batch and the buffer are both cleared so the next flush starts empty and resends
		// nothing.
		m_insertStatement.clearBatch();
		m_bufferedTriples.clear();
	}

	@Override
	public void finishImport() throws SQLException {
		// The remaining triples are flushed while the statement is still open, and the commit
		// comes last so it covers every batch sent.
		flush();
		m_insertStatement.close();
		m_connection.commit();
	}

}
