/*
 * Maps RDF ground terms to integer IDs and back by querying the `__entities` table on every call,
 * with no caching between calls. `resolve` first looks up existing IDs through `selectIDs` and
 * `resolveQueryResult`. It then batch-inserts any term still unmatched under a fresh ID drawn from
 * `m_nextID`, and writes the counter back to `__next_entity_id`. `unresolve` fetches terms for IDs
 * in a single `IN` query. Map entries with a null value mark what still needs resolving, and
 * results are written into the caller's map. `flush` does nothing, because every insert is already
 * written.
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
import uk.ac.ox.cs.DBRDF.util.SQLUtilities;

public class EntityManagerDirect implements EntityManagerImplementation {

	//////////////////////
	////    FIELDS    ////
	//

	protected final boolean m_useValueTables;
	/**
	 * Next ID to hand out, read once from `__next_entity_id`; it is incremented once per inserted
	 * term and stored back after each batch insert.
	 */
	protected int m_nextID;

	//////////////////////
	////  CONSTRUCTOR ////
	//

	public EntityManagerDirect(Connection connection,boolean useValueTables) throws SQLException {
		m_useValueTables=useValueTables;
		java.sql.Statement statement=connection.createStatement();
		try {
			// Only the first row is read; an empty table is an error because there would be no
			// starting ID.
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
	public void resolve(Connection connection,Map<GroundTerm,Integer> entries) throws SQLException {
		if (entries.isEmpty()) return;

		// Fills in IDs for terms already stored, so any entry still null afterwards is a new term
		// that needs inserting.
		selectIDs(connection,entries);
		PreparedStatement insertStatement=null;
		try {
			for (Map.Entry<GroundTerm,Integer> entry : entries.entrySet()) {
				if (entry.getValue()!=null) continue;

				// The statement is prepared lazily, so a call in which every term already exists
				// issues no INSERT and no counter update.
				if (insertStatement==null) insertStatement=connection.prepareStatement("INSERT INTO __entities(id, lexical_form, datatype_iri) VALUES (?,?,?)");

				GroundTerm term=entry.getKey();
				String lf;
				String di;
				// The kind of term is encoded in `datatype_iri`: individuals and blank nodes get
				// internal marker values, while literals keep their own datatype IRI. Both reading
				// methods decode the same markers.
				if (term instanceof Individual) {
					lf=((Individual)term).getIRI();
					di="internal:individual";
				} else if (term instanceof BlankNode) {
					lf=((BlankNode)term).getID();
					di="internal:bnode";
				} else {
					lf=((Literal)term).getLexicalForm();
					di=((Literal)term).getDatatypeIRI();
				}

				// For example, with `m_nextID` at 10, two new terms get IDs 10 and 11, and the
				// counter ends at 12.
				entry.setValue(m_nextID);
				insertStatement.setInt(1,m_nextID);
				insertStatement.setString(2,lf);
				insertStatement.setString(3,di);
				insertStatement.addBatch();
				m_nextID++;
			}
			if (insertStatement!=null) {
				insertStatement.executeBatch();
				// The counter is written back so that an instance built later on this database
				// starts past the IDs just used.
				SQLUtilities.executeStatement(connection,new StringBuilder("UPDATE __next_entity_id SET id = ").append(m_nextID).toString());
			}
		} finally {
			if (insertStatement!=null) insertStatement.close();
		}
	}

	/** {@inheritDoc} */
	public void unresolve(Connection connection,Map<Integer,GroundTerm> entries) throws SQLException {
		if (entries.isEmpty()) return;

		StringBuilder query=new StringBuilder();
		query.append("SELECT id, lexical_form, datatype_iri FROM __entities WHERE id IN (");
		boolean first=true;
		for (Map.Entry<Integer,GroundTerm> entry : entries.entrySet()) {
			// Only IDs without a term are queried; IDs not found in the table keep their null
			// value.
			if (entry.getValue()==null) {
				if (first) first=false; else query.append(", ");
				query.append(entry.getKey());
			}
		}
		query.append(')');

		java.sql.Statement statement=connection.createStatement();
		try {
			java.sql.ResultSet rs=statement.executeQuery(query.toString());
			try {
				while (rs.next()) {
					int id=rs.getInt(1);
					String lf=rs.getString(2);
					String di=rs.getString(3);
					GroundTerm term;
					if ("internal:individual".equals(di)) term=Individual.create(lf);
					else if ("internal:bnode".equals(di)) term=BlankNode.create(lf);
					else term=Literal.create(lf,di);
					entries.put(id,term);
				}
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}
	}

	/** {@inheritDoc} */
	public void flush(Connection connection,DatabaseType databaseType) throws SQLException {
	}

	///////////////////////////////////////////
	////    EM INTERNAL IMPLEMENTATION     ////
	//

	protected void selectIDs(Connection connection,Map<GroundTerm,Integer> entries) throws SQLException {
		// Builds one query covering every entry whose value is null, matching both lexical form
		// and datatype. The SQL shape is chosen by `m_useValueTables`, and values are embedded as
		// text through `SQLUtilities.appendLiteral`. For two terms, this gives either `(VALUES (a,
		// x), (b, y)) AS b(lf, di)` joined on both columns, or `(e.lexical_form = a AND
		// e.datatype_iri = x) OR (...)`.
		StringBuilder query=new StringBuilder();
		// either join against an inline VALUES table or use a disjunction of conditions
		if (m_useValueTables) query.append("SELECT e.id, e.lexical_form, e.datatype_iri FROM __entities AS e, (VALUES ");
		else query.append("SELECT e.id, e.lexical_form, e.datatype_iri FROM __entities AS e WHERE ");

		boolean somethingAppended=false;
		for (Map.Entry<GroundTerm,Integer> entry : entries.entrySet()) {
			if (entry.getValue()!=null) continue;
			GroundTerm term=entry.getKey();
			String lf;
			String di;
			if (term instanceof Individual) {
				lf=((Individual)term).getIRI();
				di="internal:individual";
			} else if (term instanceof BlankNode) {
				lf=((BlankNode)term).getID();
				di="internal:bnode";
			} else {
				lf=((Literal)term).getLexicalForm();
				di=((Literal)term).getDatatypeIRI();
			}

			if (m_useValueTables) {
				if (somethingAppended) query.append(", "); else somethingAppended=true;
				query.append('('); SQLUtilities.appendLiteral(query,lf); query.append(", "); SQLUtilities.appendLiteral(query,di); query.append(')');
			} else {
				if (somethingAppended) query.append(" OR "); else somethingAppended=true;
				query.append("(e.lexical_form = "); SQLUtilities.appendLiteral(query,lf); query.append(" AND e.datatype_iri = "); SQLUtilities.appendLiteral(query,di); query.append(')');
			}
		}
		// When nothing is unresolved no query runs, which also avoids sending an empty VALUES list
		// or a bare WHERE.
		if (somethingAppended) {
			if (m_useValueTables) query.append(") AS b(lf, di) WHERE e.lexical_form = b.lf AND e.datatype_iri = b.di");
			resolveQueryResult(connection,query.toString(),entries);
		}
	}

	/**
	 * Rebuilds each returned row into a term and stores its ID under that term. A caller's entry
	 * is therefore filled only when the rebuilt term is equal to its key.
	 */
	protected void resolveQueryResult(Connection connection,String query,Map<GroundTerm,Integer> entries) throws SQLException {
		java.sql.Statement statement=connection.createStatement();
		try {
			java.sql.ResultSet rs=statement.executeQuery(query);
			try {
				while (rs.next()) {
					int id=rs.getInt(1);
					String lf=rs.getString(2);
					String di=rs.getString(3);
					GroundTerm term;
					if ("internal:individual".equals(di)) term=Individual.create(lf);
					else if ("internal:bnode".equals(di)) term=BlankNode.create(lf);
					else term=Literal.create(lf,di);
					entries.put(term,id);
				}
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}
	}

}
