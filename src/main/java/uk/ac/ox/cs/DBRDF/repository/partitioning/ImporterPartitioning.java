/*
 * Buffers incoming RDF triples per class or property and writes them in batches into the
 * per-predicate tables of a vertically partitioned repository. importTriple sends rdf:type triples
 * to the class buffer, keyed by the object, and every other triple to the property buffer, keyed
 * by the predicate. A buffer is written out once it reaches the database type's batch update
 * limit. Each write makes sure the backing table exists, resolves the terms to integer ids through
 * the entity manager, batch-inserts the rows, commits and empties the buffer. flush and
 * finishImport write out what remains in every buffer.
 */
package uk.ac.ox.cs.DBRDF.repository.partitioning;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.model.Individual;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.repository.Importer;

/**
 * Implements data import in {@link RepositoryPartitioning}.
 */
public class ImporterPartitioning extends Importer {

	/** The repository to import the data in. */
	protected final RepositoryPartitioning m_repository;

	/** A buffer for storing class instances before flushing them to the database. */
	protected final Map<Individual, List<GroundTerm>> m_bufferedClassInstances;

	/** A buffer for storing property instances before flushing them to the database. */
	protected final Map<Individual, List<GroundTerm[]>> m_bufferedPropertyInstances;

	public ImporterPartitioning(RepositoryPartitioning repository) throws SQLException {
		super(repository);

		m_repository = repository;
		// Insertion order is kept, so flush() writes buffers in the order their class or property
		// was first seen.
		m_bufferedClassInstances = new LinkedHashMap<Individual, List<GroundTerm>>();
		m_bufferedPropertyInstances= new LinkedHashMap<Individual, List<GroundTerm[]>>();
	}

	@Override
	public void startImport() throws SQLException {
	}

	@Override
	public void importTriple(GroundTerm subject, GroundTerm predicate, GroundTerm object) throws SQLException {
		// Only IRI predicates can name a table, and for rdf:type the object is cast to Individual
		// below, so both checks must run before any buffering.
		if (!(predicate instanceof Individual))
			throw new SQLException("Triples with literal predicates are not supported in vertical partitioning.");
		if (Individual.RDF_TYPE.equals(predicate) && !(object instanceof Individual))
			throw new SQLException("rdf:type with literal objects are not supported in vertical partitioning.");
		
		if (Individual.RDF_TYPE.equals(predicate)) {
			List<GroundTerm> instances = m_bufferedClassInstances.get(object);
			if (instances == null) {
				instances = new ArrayList<GroundTerm>();
				m_bufferedClassInstances.put((Individual)object, instances);
			}
			instances.add(subject);
			// With a limit of 1000, the thousandth buffered subject triggers a write. The write
			// clears the list but keeps the map entry, so later triples for the same class reuse
			// it.
			if (instances.size() >= m_repository.getDatabaseType().batchUpdateLimit())
				flushClassInstances(object, instances);
		}
		else {
			List<GroundTerm[]> instances = m_bufferedPropertyInstances.get(predicate);
			if (instances == null) {
				instances = new ArrayList<GroundTerm[]>();
				m_bufferedPropertyInstances.put((Individual)predicate, instances);
			}
			instances.add(new GroundTerm[] { subject, object });
			if (instances.size() >= m_repository.getDatabaseType().batchUpdateLimit())
				flushPropertyInstances(predicate, instances);
		}
	}

	/**
	 * Flushes all the instances of a given class to the database.
	 * 
	 * @param classTerm the term that represents the class.
	 * @param instances the instances of the class.
	 * @throws SQLException 
	 */
	protected void flushClassInstances(GroundTerm classTerm, List<GroundTerm> instances) throws SQLException {
		// The class term sits in the object position of an rdf:type atom, which picks the class
		// table. This runs even for an empty buffer, so flush() ensures a table for every buffered
		// key. A commit follows only when the call returns true.
		if (m_repository.ensureBackingTableExists(
				m_connection, 
				Atom.create(Predicate.INTERNAL_RDF, Individual.RDF_TYPE, Individual.RDF_TYPE, classTerm), 
				false
				))
			m_connection.commit();
		
		if (instances.isEmpty()) return;
		
		// Each distinct term is entered once, so a subject repeated in the buffer is resolved only
		// once. The insert loop then reads each id back from this map.
		Map<GroundTerm, Integer> map = new LinkedHashMap<GroundTerm, Integer>();
		for (GroundTerm instance : instances)
			map.put(instance, null);
		m_repository.getEntityManager().resolve(m_connection, map);
		
		Table table = m_repository.getTable(((Individual)classTerm).getIRI());
		
		StringBuilder builder = new StringBuilder();
		builder.append("INSERT INTO \"");
		builder.append(table.getTableName());
		builder.append("\"(");
		builder.append(table.getColumnName(0));
		builder.append(") VALUES (?)");
		PreparedStatement insertStatement = m_connection.prepareStatement(builder.toString());
		try {
			for (GroundTerm instance : instances) {
				insertStatement.setInt(1, map.get(instance));
				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
		}
		finally {
			insertStatement.close();
		}
		
		// The buffer is cleared only after a successful commit, so a failing insert leaves it
		// intact.
		m_connection.commit();
		instances.clear();
	}

	/**
	 * Flushes all the instances of a given property to the database.
	 * 
	 * @param propertyTerm the term that represents the property.
	 * @param instances the instances of the property.
	 * @throws SQLException 
	 */
	protected void flushPropertyInstances(GroundTerm propertyTerm, List<GroundTerm[]> instances) throws SQLException {
		// Here the property term takes the predicate position, which selects the two-column
		// property table instead of a class table.
		if (m_repository.ensureBackingTableExists(
				m_connection, 
				Atom.create(Predicate.INTERNAL_RDF, Individual.RDF_TYPE, propertyTerm, Individual.RDF_TYPE), 
				false
				))
			m_connection.commit();
		
		if (instances.isEmpty()) return;
		
		Map<GroundTerm, Integer> map = new LinkedHashMap<GroundTerm, Integer>();
		// Subjects and objects share one map, so a term used in both positions is resolved once.
		for (GroundTerm[] instance : instances) {
			map.put(instance[0], null);
			map.put(instance[1], null);
		}
		m_repository.getEntityManager().resolve(m_connection, map);
		
		Table table = m_repository.getTable(((Individual)propertyTerm).getIRI());
		
		StringBuilder builder = new StringBuilder();
		builder.append("INSERT INTO \"");
		builder.append(table.getTableName());
		builder.append("\"(");
		builder.append(table.getColumnName(0));
		builder.append(", ");
		builder.append(table.getColumnName(1));
		builder.append(") VALUES (?, ?)");
		PreparedStatement insertStatement = m_connection.prepareStatement(builder.toString());
		try {
			for (GroundTerm[] instance : instances) {
				insertStatement.setInt(1, map.get(instance[0]));
				insertStatement.setInt(2, map.get(instance[1]));
				insertStatement.addBatch();
			}
			insertStatement.executeBatch();
		}
		finally {
			insertStatement.close();
		}
		
		m_connection.commit();
		instances.clear();
		
	}

	@Override
	public void flush() throws SQLException {
		// All class buffers are written before any property buffer.
		for (Map.Entry<Individual, List<GroundTerm>> entry : m_bufferedClassInstances.entrySet())
			flushClassInstances(entry.getKey(), entry.getValue());

		for (Map.Entry<Individual, List<GroundTerm[]>> entry : m_bufferedPropertyInstances.entrySet())
			flushPropertyInstances(entry.getKey(), entry.getValue());
	}

	@Override
	public void finishImport() throws SQLException {
		// Writes out any rows still below the batch limit.
		flush();
	}

}
