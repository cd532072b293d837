/*
 * Translates a conjunctive query into a single SQL SELECT string. Each added atom is mapped by the
 * atom processor to a backing table with its own alias (t0, t1, …). The first column holding a
 * variable becomes that variable's binding, later occurrences become column-to-column equalities,
 * and ground terms become column-to-ID equalities. toSQL gathers every ground term, resolves them
 * to IDs through the entity manager in one call, and then writes SELECT, FROM and WHERE from the
 * accumulated lists. Variables used in answer terms or NOT EXISTS constraints must be bound by
 * some atom added through addAtom before toSQL runs; this is checked only when the SQL is written.
 */
package uk.ac.ox.cs.DBRDF.querying;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.BlankNode;
import uk.ac.ox.cs.DBRDF.model.ConjunctiveQuery;
import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.model.Individual;
import uk.ac.ox.cs.DBRDF.model.Literal;
import uk.ac.ox.cs.DBRDF.model.Term;
import uk.ac.ox.cs.DBRDF.model.Variable;
import uk.ac.ox.cs.DBRDF.repository.AtomProcessor;
import uk.ac.ox.cs.DBRDF.repository.EntityManager;
import uk.ac.ox.cs.DBRDF.util.SQLUtilities;

/**
 * Encapsulates the state of the logic responsible for translating a conjunctive
 * query to SQL.
 *
 */
public class ConjunctiveQueryBuilder {
  /** Associates data tables with atoms. */
  protected final AtomProcessor m_atomProcessor;
  
  /** Assigns IDs to individuals, literals, and blank nodes. */
  protected final EntityManager m_entityManager;
  
  /** Associates variable bindings with columns of tables. */
  protected final Map<Variable, ColumnReference> m_bindings;
  
  /** References to tables used by the query. */
  protected final List<TableReference> m_tableReferences;
  
  /** The equalities between two columns of tables used by the query. */
  protected final List<TwoColumnsEquality> m_twoColumnsEqualities;
  
  /** The equalities between a column and a ground term. */
  protected final List<ColumnGroundTermEquality> m_columnGroundTermEqualities;
  
  /** The NOT EXISTS constraints that need to be evaluated. */
  protected final List<AtomProcessor.BackingTableData> m_notExistsConstraints;
  
  /** The answer terms of this query. */
  protected final List<Term> m_answerTerms;
  
  /** Indicates whether the query results are unique. */
  protected boolean m_distinct;
  
  /**
   * Creates an empty builder with no tables, bindings or answer terms, and with DISTINCT off.
   */
  public ConjunctiveQueryBuilder(
      AtomProcessor atomProcessor,
      EntityManager entityManager) {
    m_atomProcessor = atomProcessor;
    m_entityManager = entityManager;
    m_bindings = new LinkedHashMap<Variable, ColumnReference>();
    m_tableReferences = new ArrayList<TableReference>();
    m_twoColumnsEqualities = new ArrayList<TwoColumnsEquality>();
    m_columnGroundTermEqualities = new ArrayList<ColumnGroundTermEquality>();
    m_notExistsConstraints = new ArrayList<AtomProcessor.BackingTableData>();
    m_answerTerms = new ArrayList<Term>();
    m_distinct = false;
  }
  
  /**
   * Adds body atoms in body order, so the aliases t0, t1, … follow that order, then adds the
   * answer terms and the DISTINCT flag.
   */
  public ConjunctiveQueryBuilder(
        AtomProcessor conjunctProcessor,
        EntityManager entityManager,
        ConjunctiveQuery conjunctiveQuery) throws SQLException {
    this(conjunctProcessor, entityManager);
    for (int bodyIndex = 0; bodyIndex < conjunctiveQuery.getNumberOfBodyAtoms(); bodyIndex++)
      addAtom(conjunctiveQuery.getBodyAtom(bodyIndex));
    for (int answerTermIndex = 0; answerTermIndex < conjunctiveQuery.getNumberOfAnswerTerms(); answerTermIndex++)
      addAnswerTerm(conjunctiveQuery.getAnswerTerm(answerTermIndex));
    if (conjunctiveQuery.isDistinct())
      setDistinct();
  }
  
  public void setDistinct() {
    m_distinct = true;
  }
  
  public int getNumberOfAnswerTerms() {
    return m_answerTerms.size();
  }
  
  public void addAnswerTerm(Term term) {
    m_answerTerms.add(term);
  }
  
  /**
   * Looks up the atom's backing table and gives it a fresh alias. For example, a first atom R(?x,
   * a) becomes t0, binds ?x to t0's first backing column and records t0's second column = ID(a). A
   * later atom S(?x) becomes t1 and adds the join condition binding(?x) = t1's column.
   */
  public void addAtom(Atom atom) throws SQLException {
    AtomProcessor.BackingTableData backingTableData = m_atomProcessor.getBackingTable(atom);
    if (backingTableData == null)
      throw new SQLException("Backing table for atom '" + atom.toString() + "' not found.");
    // The alias suffix is the current list size, and the list only grows, so no two atoms share an
    // alias.
    TableReference tableReference = new TableReference(backingTableData.getTableName(), "t" + m_tableReferences.size());
    m_tableReferences.add(tableReference);
    for (int columnIndex = 0; columnIndex < backingTableData.getNumberOfColumns(); columnIndex++) {
      Term current = backingTableData.getTerm(columnIndex);
      if (current instanceof Variable) {
        ColumnReference existingBinding = m_bindings.get(current);
        // Only a variable's first occurrence is stored as its binding, so answer terms and NOT
        // EXISTS constraints always refer to that first column.
        if (existingBinding == null)
          m_bindings.put((Variable)current, new ColumnReference(tableReference, backingTableData.getTableColumn(columnIndex)));
        else
          m_twoColumnsEqualities.add(new TwoColumnsEquality(
              existingBinding,
              new ColumnReference(tableReference, backingTableData.getTableColumn(columnIndex))));
      }
      else
        m_columnGroundTermEqualities.add(new ColumnGroundTermEquality(
            new ColumnReference(tableReference, backingTableData.getTableColumn(columnIndex)),
            (GroundTerm)current));
    }
  }
  
  /**
   * Stores the backing data without adding a table or alias; its variables are resolved against
   * m_bindings only when toSQL writes the subquery.
   */
  public void addNotExistsConstraint(Atom atom) throws SQLException {
    AtomProcessor.BackingTableData backingTableData = m_atomProcessor.getBackingTable(atom);
    if (backingTableData == null)
      throw new SQLException("Backing table for atom '" + atom.toString() + "' not found.");
    m_notExistsConstraints.add(backingTableData);
  }
  
  /**
   * A caller-supplied map can carry IDs across calls. Keys already present keep their values, and
   * only missing ground terms are added with a null placeholder for the entity manager to fill. A
   * null map is replaced by a fresh local one.
   */
  public void toSQL(
      Connection connection,
      StringBuilder result,
      boolean selectIRIs,
      Map<GroundTerm, Integer> groundTermsToIDs) throws SQLException {
    if (groundTermsToIDs == null)
      groundTermsToIDs = new LinkedHashMap<GroundTerm, Integer>();
    for (Term answerTerm : m_answerTerms)
      if ((answerTerm instanceof GroundTerm) && !groundTermsToIDs.containsKey(answerTerm))
        groundTermsToIDs.put((GroundTerm)answerTerm, null);
    for (ColumnGroundTermEquality columnGroundTermEquality : m_columnGroundTermEqualities)
      if (!groundTermsToIDs.containsKey(columnGroundTermEquality.m_groundTerm))
        groundTermsToIDs.put(columnGroundTermEquality.m_groundTerm, null);
    for (AtomProcessor.BackingTableData backingTableData : m_notExistsConstraints)
      for (int columnIndex = 0; columnIndex < backingTableData.getNumberOfColumns(); columnIndex++) {
        Term current = backingTableData.getTerm(columnIndex);
        if ((current instanceof GroundTerm) && !groundTermsToIDs.containsKey(current))
          groundTermsToIDs.put((GroundTerm)current, null);
      }
    // All ground terms are resolved in one call before any SQL is written; groundTermToID later
    // rejects any entry that is still null.
    m_entityManager.resolve(connection, groundTermsToIDs);
    // Output the SQL query.
    result.append("SELECT ");
    if (m_distinct)
      result.append("DISTINCT ");
    // These hold joins to the __entities table that are needed only for IRI output, kept apart so
    // they come after the query's own tables and conditions.
    List<TableReference> additionalTableReferences = new ArrayList<TableReference>();
    List<TwoColumnsEquality> additionalTwoColumnsEqualities = new ArrayList<TwoColumnsEquality>();
    // With no answer terms the select list is the constant 1, so the query only reports whether
    // matches exist.
    if (!m_answerTerms.isEmpty()) {
      boolean first = true;
      for (Term answerTerm : m_answerTerms) {
        if (first)
          first = false;
        else
          result.append(", ");
        // In IRI mode each answer term yields two columns, a lexical form and a datatype IRI, so
        // the result has twice as many columns as answer terms.
        if (selectIRIs) {
          if (answerTerm instanceof Variable) {
            ColumnReference columnReference = m_bindings.get(answerTerm);
            if (columnReference == null)
              throw new SQLException("Variable '" + answerTerm + "' not bound by the query.");
            // Each variable answer term gets its own __entities alias, even if the same variable
            // appears twice. For example, ?x bound to t0.c gives "e0.lexical_form,
            // e0.datatype_iri" plus the condition t0.c = e0.id.
            TableReference tableReference = new TableReference("__entities", "e" + additionalTableReferences.size());
            additionalTableReferences.add(tableReference);
            additionalTwoColumnsEqualities.add(new TwoColumnsEquality(columnReference, new ColumnReference(tableReference, "id")));
            result.append(tableReference.m_alias);
            result.append(".lexical_form, ");
            result.append(tableReference.m_alias);
            result.append(".datatype_iri");
          }
          else if (answerTerm instanceof Individual) {
            SQLUtilities.appendLiteral(result, ((Individual)answerTerm).getIRI());
            result.append(", \"internal:individual\"");
          }
          else if (answerTerm instanceof BlankNode) {
            SQLUtilities.appendLiteral(result, ((BlankNode)answerTerm).getID());
            result.append(", \"internal:bnode\"");
          }
          else {
            // Any ground term that is neither an Individual nor a BlankNode is assumed to be a
            // Literal.
            Literal literal = (Literal)answerTerm;
            SQLUtilities.appendLiteral(result, literal.getLexicalForm());
            result.append(", ");
            SQLUtilities.appendLiteral(result, literal.getDatatypeIRI());
          }
        }
        else {
          // Without IRI mode the numeric IDs are selected: the bound column for a variable, or the
          // resolved ID written inline for a ground term.
          if (answerTerm instanceof Variable) {
            ColumnReference columnReference = m_bindings.get(answerTerm);
            if (columnReference == null)
              throw new SQLException("Variable '" + answerTerm + "' not bound by the query.");
            columnReference.append(result);
          }
          else // Ground term
            result.append(groundTermToID(groundTermsToIDs, (GroundTerm)answerTerm));
        }
      }
    }
    else
      result.append('1');
    // FROM clause.
    result.append(" FROM ");
    // Tables are joined by commas, with every join condition in WHERE. The shared first flag keeps
    // the separators correct across both lists.
    boolean first = true;
    for (TableReference tableReference : m_tableReferences) {
      if (first)
        first = false;
      else
        result.append(", ");
      tableReference.append(result);
    }
    for (TableReference tableReference : additionalTableReferences) {
      if (first)
        first = false;
      else
        result.append(", ");
      tableReference.append(result);
    }
    // WHERE clause.
    first = true;
    // One first flag covers all four condition lists, so only the first emitted condition is
    // preceded by WHERE. If every list is empty, no WHERE clause is written.
    for (TwoColumnsEquality twoColumnEquality : m_twoColumnsEqualities) {
      if (first) {
        first = false;
        result.append(" WHERE ");
      }
      else
        result.append(" AND ");
      twoColumnEquality.append(result);
    }
    for (TwoColumnsEquality twoColumnEquality : additionalTwoColumnsEqualities) {
      if (first) {
        first = false;
        result.append(" WHERE ");
      }
      else
        result.append(" AND ");
      twoColumnEquality.append(result);
    }
    for (ColumnGroundTermEquality columnGroundTermEquality : m_columnGroundTermEqualities) {
      if (first) {
        first = false;
        result.append(" WHERE ");
      }
      else
        result.append(" AND ");
      columnGroundTermEquality.append(result, groundTermsToIDs);
    }
    // Each constraint becomes a correlated subquery over its table aliased ex. For example, a
    // table T whose columns hold ?x and b gives NOT EXISTS (SELECT 1 FROM "T" ex WHERE ex.c0 =
    // t0.c AND ex.c1 = 42), where 42 is b's resolved ID.
    for (AtomProcessor.BackingTableData notExistsConstraint : m_notExistsConstraints) {
      if (first) {
        first = false;
        result.append(" WHERE ");
      }
      else
        result.append(" AND ");
      result.append("NOT EXISTS (SELECT 1 FROM \"");
      result.append(notExistsConstraint.getTableName());
      result.append("\" ex");
      // A constraint table with zero columns gets a subquery with no WHERE, which holds whenever
      // that table has any row.
      for (int columnIndex = 0; columnIndex < notExistsConstraint.getNumberOfColumns(); columnIndex++) {
        if (columnIndex == 0)
          result.append(" WHERE ");
        else
          result.append(" AND ");
        result.append("ex.");
        result.append(notExistsConstraint.getTableColumn(columnIndex));
        result.append(" = ");
        Term current = notExistsConstraint.getTerm(columnIndex);
        if (current instanceof Variable) {
          // A variable seen only inside NOT EXISTS atoms has no binding, which makes the whole
          // translation fail.
          ColumnReference columnReference = m_bindings.get(current);
          if (columnReference == null)
            throw new SQLException("Binding for variable '" + current + "' does not exist.");
          columnReference.append(result);
        }
        else // Ground term
          result.append(groundTermToID(groundTermsToIDs, (GroundTerm)current));
      }
      result.append(')');
    }
  }
  
  /**
   * Builds the full string first, so nothing is printed if translation throws partway.
   */
  public void toSQL(
      Connection connection,
      PrintWriter output,
      boolean selectIRIs,
      Map<GroundTerm, Integer> groundTermsToIDs) throws SQLException {
    StringBuilder buffer = new StringBuilder();
    toSQL(connection, buffer, selectIRIs, groundTermsToIDs);
    output.print(buffer.toString());
  }
  
  /**
   * Throws SQLException instead of letting a null Integer fail on unboxing. This can only happen
   * if the entity manager left a collected term unresolved.
   */
  protected static int groundTermToID(Map<GroundTerm, Integer> groundTermsToIDs, GroundTerm term) throws SQLException {
    Integer id = groundTermsToIDs.get(term);
    if (id == null)
      throw new SQLException("Internal error: ground term '" + term + "' has not been resolved to an ID.");
    return id;
  }
  
  /**
   * A table occurrence in FROM, written as the quoted table name followed by its alias, for
   * example "R" t0.
   */
  protected static class TableReference {
    public final String m_tableName;
    public final String m_alias;
    
    public TableReference(String tableName, String alias) {
      m_tableName = tableName;
      m_alias = alias;
    }
    
    public void append(StringBuilder result) {
      result.append('"');
      result.append(m_tableName);
      result.append("\" ");
      result.append(m_alias);
    }
  }
  
  /**
   * A column of one table occurrence, written unquoted as alias.column, for example t0.c.
   */
  protected static class ColumnReference {
    public final TableReference m_tableReference;
    public final String m_columnName;
    
    public ColumnReference(TableReference tableReference, String columnName) {
      m_tableReference = tableReference;
      m_columnName = columnName;
    }
    
    public void append(StringBuilder result) {
      result.append(m_tableReference.m_alias);
      result.append('.');
      result.append(m_columnName);
    }
  }
  
  /**
   * A join condition written as left = right, with no parentheses.
   */
  protected static class TwoColumnsEquality {
    public final ColumnReference m_columnReference1;
    public final ColumnReference m_columnReference2;
    
    public TwoColumnsEquality(ColumnReference columnReference1, ColumnReference columnReference2) {
      m_columnReference1 = columnReference1;
      m_columnReference2 = columnReference2;
    }
    
    public void append(StringBuilder result) {
      m_columnReference1.append(result);
      result.append(" = ");
      m_columnReference2.append(result);
    }
  }
  
  /**
   * A condition comparing a column with a ground term's resolved numeric ID. The ID is looked up
   * only when appended, so resolution must have run first.
   */
  protected static class ColumnGroundTermEquality {
    public final ColumnReference m_columnReference;
    public final GroundTerm m_groundTerm;
    
    public ColumnGroundTermEquality(ColumnReference columnReference, GroundTerm groundTerm) {
      m_columnReference = columnReference;
      m_groundTerm = groundTerm;
    }
    
    public void append(StringBuilder result, Map<GroundTerm, Integer> groundTermsToIDs) throws SQLException {
      m_columnReference.append(result);
      result.append(" = ");
      result.append(groundTermToID(groundTermsToIDs, m_groundTerm));
    }
  }
}
