package uk.ac.ox.cs.DBRDF.repository.partitioning;

/**
 * A table that stores the instances of a class or a property in vertical partitioning.
 */
public class Table {
	
	/** The URI that describes this table (i.e., the URI of a class for unary tables, or of a property for binary tables). */
	protected final String m_iri;
	
	/** The name of this table in the underlying database system. */
	protected final String m_tableName;
	
	/** The names of columns of this table, indexed by the column index starting at zero. */
	protected final String[] m_columnNames;
	
	/**
	 * Constructor.
	 * 
	 * @param uri the IRI describing this table.
	 * @param tableName the name of the table.
	 * @param arity the arity of the table.
	 */
	public Table(String uri, String tableName, int arity) {
		m_iri = uri;
		m_tableName = tableName;
		m_columnNames = new String[arity];
		switch (arity) {
		case 2:
			m_columnNames[1] = "o";
		case 1:
			m_columnNames[0] = "s";
			break;
		default:
			for (int i = 0; i < arity; i++)
				m_columnNames[i] = "a" + i;
		}
	}
	
	/**
	 * @return the IRI describing this table.
	 */
	public String getIRI() {
		return m_iri;
	}
	
	/**
	 * @return the name of this table in the underlying database system.
	 */
	public String getTableName() {
		return m_tableName;
	}
	
	/**
	 * @return the arity of this table.
	 */
	public int getArity() {
		return m_columnNames.length;
	}
	
	/**
	 * Gets the name of the i-th column of the table.
	 * @param index the index of a column, starting at zero.
	 * @return the name of the i-th column of the table.
	 */
	public String getColumnName(int index) {
		return m_columnNames[index];
	}

}
