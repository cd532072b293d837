/*
 * Keeps the whole term-to-ID mapping in memory, loading every row of `__entities` and the counter
 * from `__next_entity_id` at construction. `resolve` and `unresolve` consult only the maps and
 * never touch the connection. IDs assigned to unseen terms are held in the "New" maps until
 * `flush` batch-inserts them, stores the counter, and merges them into the "Old" maps. `flush`
 * drops the table's indexes before inserting and recreates them afterwards.
 */
package uk.ac.ox.cs.DBRDF.repository.entitymanager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import uk.ac.ox.cs.DBRDF.model.BlankNode;
import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.model.Individual;
import uk.ac.ox.cs.DBRDF.model.Literal;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.repository.EntityManager;
import uk.ac.ox.cs.DBRDF.util.SQLUtilities;

public class EntityManagerInMemory implements EntityManagerImplementation {

	//////////////////////
	////    FIELDS    ////
	//

	protected final Map<GroundTerm,Integer> m_terms2IntegersOld=new java.util.LinkedHashMap<GroundTerm,Integer>();
	/**
	 * The "Old" maps mirror rows already in `__entities`, and the "New" maps hold IDs assigned
	 * since the last flush. Insertion order is kept, so `flush` inserts rows in the order their
	 * IDs were handed out.
	 */
	protected final Map<Integer,GroundTerm> m_integers2TermsOld=new java.util.LinkedHashMap<Integer,GroundTerm>();
	protected final Map<GroundTerm,Integer> m_terms2IntegersNew=new java.util.LinkedHashMap<GroundTerm,Integer>();
	protected final Map<Integer,GroundTerm> m_integers2TermsNew=new java.util.LinkedHashMap<Integer,GroundTerm>();
	/**
	 * Next unused ID; it only grows in memory until `flush` stores it.
	 */
	protected int m_nextID;

	//////////////////////
	////  CONSTRUCTOR ////
	//

	public EntityManagerInMemory(Connection connection) throws SQLException {
		java.sql.Statement statement=connection.createStatement();
		try {
			// Reads the entire table, so memory grows with the number of stored terms.
			java.sql.ResultSet rs=statement.executeQuery("SELECT id, lexical_form, datatype_iri FROM __entities");
			try {
				while (rs.next()) {
					int id=rs.getInt(1);
					String lexicalForm=rs.getString(2);
					String datatypeIRI=rs.getString(3);
					GroundTerm term;
					if ("internal:individual".equals(datatypeIRI)) term=Individual.create(lexicalForm);
					else if ("internal:bnode".equals(datatypeIRI)) term=BlankNode.create(lexicalForm);
					else term=Literal.create(lexicalForm,datatypeIRI);
					m_terms2IntegersOld.put(term,id);
					m_integers2TermsOld.put(id,term);
				}
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}
		statement=connection.createStatement();
		try {
			java.sql.ResultSet rs=statement.executeQuery("SELECT id FROM __next_entity_id");
			try {
				if (rs.next()) m_nextID=rs.getInt(1);
				else throw new SQLException("Invalid contents of the '__next_entity_id' table.");
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}
	}

	//////////////////////////////////////////////////
	////    ENTITY MANAGER IMPLEMENTATION LOGIC    ////
	//

	/** {@inheritDoc} */
	public void resolve(Connection connection,Map<GroundTerm,Integer> entries) throws java.sql.SQLException {
		for (Map.Entry<GroundTerm,Integer> entry : entries.entrySet()) {
			if (entry.getValue()!=null) continue;
			GroundTerm term=entry.getKey();
			// Old is checked first, then New, so a term seen earlier, flushed or not, keeps its
			// single ID. For example, with `m_nextID` 7, an unseen term gets 7 and the counter
			// becomes 8.
			Integer id=m_terms2IntegersOld.get(term);
			if (id==null) {
				id=m_terms2IntegersNew.get(term);
				if (id==null) {
					id=m_nextID++;
					m_terms2IntegersNew.put(term,id);
					m_integers2TermsNew.put(id,term);
				}
			}
			entry.setValue(id);
		}
	}

	/** {@inheritDoc} */
	public void unresolve(Connection connection,Map<Integer,GroundTerm> entries) throws java.sql.SQLException {
		for (Map.Entry<Integer,GroundTerm> entry : entries.entrySet()) {
			if (entry.getValue()!=null) continue;
			Integer id=entry.getKey();
			GroundTerm term=m_integers2TermsOld.get(id);
			// An ID in neither map is set to null, leaving the entry unresolved.
			if (term==null) term=m_integers2TermsNew.get(id);
			entry.setValue(term);
		}
	}

	public void flush(Connection connection,DatabaseType databaseType) throws java.sql.SQLException {
		// With nothing new, the indexes are left untouched and no statement runs.
		if (m_terms2IntegersNew.isEmpty()) return;

		// The indexes are dropped before the bulk insert and rebuilt at the end of this method.
		EntityManager.dropIndexes(connection,databaseType);

		int entriesInBatch;
		PreparedStatement batchStatement=connection.prepareStatement("INSERT INTO __entities(id, lexical_form, datatype_iri) VALUES (?,?,?)");
		try {
			entriesInBatch=0;
			for (Map.Entry<GroundTerm,Integer> entry : m_terms2IntegersNew.entrySet()) {
				GroundTerm term=entry.getKey();
				String lexicalForm;
				String datatypeIRI;
				if (term instanceof Individual) {
					lexicalForm=((Individual)term).getIRI();
					datatypeIRI="internal:individual";
				} else if (term instanceof BlankNode) {
					lexicalForm=((BlankNode)term).getID();
					datatypeIRI="internal:bnode";
				} else {
					lexicalForm=((Literal)term).getLexicalForm();
					datatypeIRI=((Literal)term).getDatatypeIRI();
				}
				batchStatement.setInt(1,entry.getValue());
				// lexical forms longer than 2500 characters are stored truncated
				if (lexicalForm.length()<=2500) batchStatement.setString(2,lexicalForm); 
				else batchStatement.setString(2,lexicalForm.substring(0,2500));
				batchStatement.setString(3,datatypeIRI);
				batchStatement.addBatch();
				entriesInBatch++;
				// The batch is sent only once the count exceeds the limit; with a limit of 1000,
				// each batch holds 1001 rows.
				if (entriesInBatch>databaseType.batchUpdateLimit()) {
					batchStatement.executeBatch();
					batchStatement.clearBatch();
					entriesInBatch=0;
				}
			}
			if (entriesInBatch>0) batchStatement.executeBatch();
		} finally {
			batchStatement.close();
		}
		// This is stored after the rows, so a later constructor starts past every ID inserted
		// here.
		SQLUtilities.executeStatement(connection,new StringBuilder("UPDATE __next_entity_id SET id = ").append(m_nextID).toString());

		// Merging into Old and clearing New means the next flush does not insert these rows again,
		// while lookups still find them.
		m_terms2IntegersOld.putAll(m_terms2IntegersNew);
		m_terms2IntegersNew.clear();
		m_integers2TermsOld.putAll(m_integers2TermsNew);
		m_integers2TermsNew.clear();

		EntityManager.createIndexes(connection,databaseType);
	}

}
