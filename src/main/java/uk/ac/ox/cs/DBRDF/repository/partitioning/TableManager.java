package uk.ac.ox.cs.DBRDF.repository.partitioning;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Individual;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Term;
import uk.ac.ox.cs.DBRDF.repository.AtomProcessor;

public class TableManager implements AtomProcessor {
	
	protected final Map<String, Table> m_urisToTables;
	
	protected final Set<String> m_tableNames;
	
	public TableManager() {
		m_urisToTables = new LinkedHashMap<String, Table>();
		m_tableNames = new LinkedHashSet<String>();
	}
		
	public void addTable(Table table) {
		m_urisToTables.put(table.getIRI(), table);
		m_tableNames.add(table.getTableName());
	}
	
	public Table getTable(String uri) {
		return m_urisToTables.get(uri);
	}
	
	public Table newTable(String uri, int arity) throws SQLException {
		// Create a suitable table base name
		String tableBaseName = null;
		int i = uri.lastIndexOf('#');
		if (i != -1)
			tableBaseName = uri.substring(i + 1);
		else {
			i = uri.lastIndexOf('/');
			if (i != -1)
				tableBaseName = uri.substring(i + 1);
			else
				tableBaseName = uri;
		}
		// Filter out disallowed characters
		for (i = 0; i < tableBaseName.length(); i++)
			if (!isAllowedInSQL(tableBaseName.charAt(i)))
				tableBaseName = tableBaseName.substring(0, i) + '_' + tableBaseName.substring(i + 1);
		// Ensure the table name is not empty
		if (tableBaseName.length() == 0)
			tableBaseName = "unnamed";
		// Prefix the table name and ensure it is not too long
		tableBaseName = "dbrdf_" + tableBaseName;
		if (tableBaseName.length() > 1000)
			tableBaseName = tableBaseName.substring(0, 1000);
		// Ensure the table name is not already in use
		String tableName = tableBaseName;
		if (m_tableNames.contains(tableName)) {
			i = 0;
			while (m_tableNames.contains(tableBaseName + i)) i++;
			tableName = tableBaseName + i;
		}
		// Create a new table object
		Table table = new Table(uri, tableName, arity);
		addTable(table);
		return table;
	}

	public Collection<Table> getTables() {
		return Collections.unmodifiableCollection(m_urisToTables.values());
	}

	@Override
	public BackingTableData getBackingTable(Atom atom) throws SQLException {
		if (Predicate.INTERNAL_RDF.equals(atom.getPredicate())) {
			if (atom.getNumberOfArguments() != 3)
				return null;
			if (Individual.RDF_TYPE.equals(atom.getArgument(1))) {
				Term object = atom.getArgument(2);
				if (!(object instanceof Individual))
					return null;
				atom = Atom.create(Predicate.create(((Individual)object).getIRI(), 1), atom.getArgument(0));
			}
			else {
				Term predicate = atom.getArgument(1);
				if (!(predicate instanceof Individual))
					return null;
				atom = Atom.create(Predicate.create(((Individual)predicate).getIRI(), 2), atom.getArgument(0), atom.getArgument(2));
			}
		}
		
		Table table = getTable(atom.getPredicate().getIRI());
		if (table == null)
			return null;
		else
			return new BackingTableData(table.getTableName(), table.m_columnNames, atom.getArguments());
	}
	
	/**
	 * Gets the SQL command for creating a given table.
	 * 
	 * @param builder the builder that receives the create table command.
	 * @param isLocalTemporary whether a temporary table should be created in the session or an actual table on the database.
	 * @param isUnlogged whether an unlogged table should be created in the session or an actual table on the database.
	 * @param table the table to create.
	 */
	public void getCreateTableSQL(StringBuilder builder, boolean isLocalTemporary, boolean isUnlogged, Table table) {
		builder.append("CREATE ");
		if (isLocalTemporary)
			builder.append("LOCAL TEMPORARY ");
		else if (isUnlogged)
			builder.append("UNLOGGED ");
		builder.append("TABLE \"");
		builder.append(table.getTableName());
		builder.append("\"(");
		for (int i = 0; i < table.getArity(); i++) {
			if (i != 0) builder.append(", ");
			builder.append(table.getColumnName(i));
			builder.append(" integer");
		}
		builder.append(")");
		if (isLocalTemporary)
			builder.append(" ON COMMIT DROP");
	}

	/**
	 * Gets the SQL command for creating a given table.
	 * 
	 * @param writer the writer that writes the create table command.
	 * @param isLocalTemporary whether a temporary table should be created in the session or an actual table on the database.
	 * @param isUnlogged whether an unlogged table should be created.
	 * @param table the table to create.
	 */
	public void getCreateTableSQL(PrintWriter writer, boolean isLocalTemporary, boolean isUnlogged, Table table) {
		StringBuilder builder = new StringBuilder();
		getCreateTableSQL(builder, isLocalTemporary, isUnlogged, table);
		writer.print(builder.toString());
	}

	/**
	 * Gets the SQL command for dropping the indexes of a given table.
	 * 
	 * @param builder the builder that receives the command.
	 * @param table the table whose indexes are to be dropped.
	 */
	public void getDropIndexesSQL(StringBuilder builder, Table table) {
		builder.append("DROP INDEX IF EXISTS \"IDX_0_");
		builder.append(table.getTableName());
		builder.append("\" CASCADE");
		for (int i = 1; i < table.getArity(); i++) {
			builder.append("; ");
			builder.append("DROP INDEX IF EXISTS \"IDX_");
			builder.append(i);
			builder.append('_');
			builder.append(table.getTableName());
			builder.append("\" CASCADE");
		}
	}

	/**
	 * Gets the SQL command for dropping the indexes of a given table.
	 * 
	 * @param writer the writer that writes the command.
	 * @param table the table whose indexes are to be dropped.
	 */
	public void getDropIndexesSQL(PrintWriter writer, Table table) {
		StringBuilder builder = new StringBuilder();
		getDropIndexesSQL(builder, table);
		writer.print(builder.toString());
	}

	/**
	 * Gets the SQL command to create all the indexes of a given table.
	 * 
	 * @param builder the builder that receives the command.
	 * @param table the table to index.
	 */
	public void getCreateIndexesSQL(StringBuilder builder, Table table) {
		builder.append("CREATE INDEX \"IDX_0_");
		builder.append(table.getTableName());
		builder.append("\" ON \"");
		builder.append(table.getTableName());
		builder.append("\"(");
		for (int i = 0; i < table.getArity(); i++) {
			if (i != 0) builder.append(", ");
			builder.append(table.getColumnName(i));
		}
		builder.append(')');
		for (int i = 1; i < table.getArity(); i++) {
			builder.append("; ");
			builder.append("CREATE INDEX \"IDX_");
			builder.append(i);
			builder.append('_');
			builder.append(table.getTableName());
			builder.append("\" ON \"");
			builder.append(table.getTableName());
			builder.append("\"(");
			builder.append(table.getColumnName(i));
			builder.append(')');
		}
	}

	/**
	 * Gets the SQL command to create all the indexes of a given table.
	 * 
	 * @param writer the writer that writes the command.
	 * @param table the table to index.
	 */
	public void getCreateIndexesSQL(PrintWriter writer, Table table) {
		StringBuilder builder = new StringBuilder();
		getCreateIndexesSQL(builder, table);
		writer.print(builder.toString());
	}

	/**
	 * Checks whether a given character is allowed in a well-formed SQL identifier.
	 * 
	 * @param character the character to check.
	 * @return <code>true</code> if the specified character is allowed in a well-formed SQL identifier.
	 */
	protected static boolean isAllowedInSQL(char character) {
		if ('a' <= character && character <= 'z')
			return true;
		if ('A' <= character && character <= 'Z')
			return true;
		if ('0' <= character && character <= '9')
			return true;
		if (character == '_')
			return true;
		return false;
	}

}
