/*
 * Chains atom processors so that the first one able to map an atom to a backing table wins.
 */
package uk.ac.ox.cs.DBRDF.repository;

import java.sql.SQLException;

import uk.ac.ox.cs.DBRDF.model.Atom;

public class AggregateAtomProcessor implements AtomProcessor {

	protected AtomProcessor[] m_atomProcessors;
	
	public AggregateAtomProcessor(AtomProcessor... atomProcessors) {
		this.m_atomProcessors = atomProcessors;
	}
	
	@Override
	public BackingTableData getBackingTable(Atom atom) throws SQLException {
		// The order of the constructor arguments sets the priority, and an empty array always
		// yields null.
		for (AtomProcessor atomProcessor : m_atomProcessors) {
			BackingTableData backingTable = atomProcessor.getBackingTable(atom);
			if (backingTable != null)
				return backingTable;
		}
		return null;
	}

}
