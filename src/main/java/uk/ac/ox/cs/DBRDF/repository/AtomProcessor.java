/*
 * Maps an atom to a database table. An implementation returns a BackingTableData that holds the
 * table name, the column for each argument position and the atom's argument terms, or it returns
 * null when it does not handle the atom, which lets an aggregate try the next processor.
 */
package uk.ac.ox.cs.DBRDF.repository;

import java.sql.SQLException;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Term;

public interface AtomProcessor {

	public static class BackingTableData {

		protected final String m_tableName;
		protected final String[] m_tableColumns;
		protected final Term[] m_arguments;
		
		public BackingTableData(String tableName, String[] tableColumns, Term[] arguments) {
			m_tableName = tableName;
			m_tableColumns = tableColumns;
			m_arguments = arguments;
		}
		
		public String getTableName() {
			return m_tableName;
		}
		
		public int getNumberOfColumns() {
			return m_tableColumns.length;	
		}
		
		/**
		 * The column and term arrays are read with the same argument index, so their positions
		 * must line up.
		 */
		public String getTableColumn(int argumentIndex) {
			return m_tableColumns[argumentIndex];
		}
		
		public Term getTerm(int argumentIndex) {
			return m_arguments[argumentIndex];
		}
	}
	
	public BackingTableData getBackingTable(Atom atom) throws SQLException;
	
}
