/*
 * Derives the facts implied by a set of rules by running generated SQL directly against the
 * repository's database, one rule component at a time. applyRules makes sure every atom in every
 * rule has a backing table and gathers ground terms from all components, resolves them in a single
 * call, and then builds one DirectComponentEvaluator per component. Each evaluator's constructor
 * writes all of its SQL as strings up front, and evaluate runs those strings in a fixed order.
 * Nonrecursive rules run once; recursive rules run in seminaive rounds through delta_old, old and
 * delta_new tables until a round reports no rows copied into the main tables. All of this goes
 * through one connection, which evaluate commits per component and applyRules closes at the end.
 */
package uk.ac.ox.cs.DBRDF.reasoning;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Rule;
import uk.ac.ox.cs.DBRDF.repository.Repository;
import uk.ac.ox.cs.DBRDF.repository.partitioning.TableManager;
import uk.ac.ox.cs.DBRDF.util.SQLUtilities;

public class DirectReasoner
{
    protected final Repository m_repository;

    protected final ComponentSet m_componentSet;

    public DirectReasoner(Repository repository, ComponentSet componentSet) {
        m_repository = repository;
        m_componentSet = componentSet;
    }

    public Repository getRepository() {
        return m_repository;
    }

    public ComponentSet getComponentSet() {
        return m_componentSet;
    }

    /**
     * Returns the sum of the counts that each component's evaluate reports. The work is split into
     * two loops because the evaluators generate their SQL in their constructors from the shared
     * groundTermsToIDs map, so every component's terms must be gathered and resolved before the
     * first evaluator is built.
     */
    public int applyRules() throws SQLException {
        Map<GroundTerm, Integer> groundTermsToIDs = new LinkedHashMap<GroundTerm, Integer>();
        TableManager temporaryTables = new TableManager();
        int totalTuples = 0;
        Connection connection = m_repository.getConnection();
        try {
            for (int index = 0; index < m_componentSet.getNumberOfComponents(); ++index) {
                ComponentSet.Component component = m_componentSet.getComponent(index);
                // Tables are ensured before any SQL is generated or run for the component, so
                // later statements can refer to them.
                ensureTablesExist(connection, component);
                ComponentEvaluator.gatherGroundTerms(m_repository, component.getRules(), groundTermsToIDs);
            }
            // A single resolve call covers the terms gathered from every component, not one call
            // per component.
            m_repository.getEntityManager().resolve(connection, groundTermsToIDs);
            for (int index = 0; index < m_componentSet.getNumberOfComponents(); ++index) {
                ComponentSet.Component component = m_componentSet.getComponent(index);
                DirectComponentEvaluator directComponentEvaluator = new DirectComponentEvaluator(
                    m_repository,
                    groundTermsToIDs,
                    temporaryTables,
                    connection,
                    component);
                // Components run in index order on the same connection, so later components can
                // read rows derived by earlier ones.
                totalTuples += directComponentEvaluator.evaluate(connection);
            }
            return totalTuples;
        }
        finally {
            // The connection is closed whether evaluation finishes normally or throws.
            connection.close();
        }
    }

    /**
     * The head atom is checked before the body atoms, in body order. A commit is issued right
     * after each call that returns true, and no commit follows a call that returns false.
     */
    protected void ensureTablesExist(Connection connection, ComponentSet.Component component) throws SQLException {
        for (Rule rule : component.getRules()) {
            if (m_repository.ensureBackingTableExists(connection, rule.getHeadAtom(), true))
                connection.commit();
            for (int bodyIndex = 0; bodyIndex < rule.getNumberOfBodyAtoms(); ++bodyIndex) {
                if (m_repository.ensureBackingTableExists(connection, rule.getBodyAtom(bodyIndex), true))
                    connection.commit();
            }
        }
    }

    /**
     * Turns one component into lists of SQL strings in its constructor, and runs them in evaluate.
     * Each string in a list is one unit of execution; some hold several statements separated by ";
     * ".
     */
    protected static class DirectComponentEvaluator extends ComponentEvaluator
    {
        protected final List<String> m_createTemporaryTablesSQL = new ArrayList<String>();

        protected final List<String> m_nonrecursiveRulesSQL = new ArrayList<String>();

        protected final List<String> m_initializeDeltaOldSQL = new ArrayList<String>();

        protected final List<String> m_seminaiveRulesSQL = new ArrayList<String>();

        protected final List<PropagateSQL> m_propagateStatementsSQL = new ArrayList<PropagateSQL>();

        public DirectComponentEvaluator(Repository repository, Map<GroundTerm, Integer> groundTermsToIDs, TableManager temporaryTables, Connection connection, ComponentSet.Component component) throws SQLException {
            super(repository, groundTermsToIDs, temporaryTables, connection, component);
            // Temporary tables are needed only for recursive evaluation. For each IDB predicate,
            // the delta_old and old tables get indexes when the database type allows indexes on
            // temporary tables, while delta_new never gets any. All of one predicate's statements
            // go into a single string.
            if (!m_recursiveRules.isEmpty()) {
                for (IDBPredicateInfo idbPredicateInfo : m_idbPredicates.values()) {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    if (idbPredicateInfo.m_tableDeltaOld != null) {
                        m_temporaryTables.getCreateTableSQL(printWriter, true, false, idbPredicateInfo.m_tableDeltaOld);
                        printWriter.println("; ");
                        if (m_repository.getDatabaseType().supportsIndexesOnTemporaryTables()) {
                            m_temporaryTables.getCreateIndexesSQL(printWriter, idbPredicateInfo.m_tableDeltaOld);
                            printWriter.println("; ");
                        }
                    }
                    if (idbPredicateInfo.m_tableOld != null) {
                        m_temporaryTables.getCreateTableSQL(printWriter, true, false, idbPredicateInfo.m_tableOld);
                        printWriter.println("; ");
                        if (m_repository.getDatabaseType().supportsIndexesOnTemporaryTables()) {
                            m_temporaryTables.getCreateIndexesSQL(printWriter, idbPredicateInfo.m_tableOld);
                            printWriter.println("; ");
                        }
                    }
                    if (idbPredicateInfo.m_tableDeltaNew != null) {
                        m_temporaryTables.getCreateTableSQL(printWriter, true, false, idbPredicateInfo.m_tableDeltaNew);
                        printWriter.println("; ");
                    }
                    printWriter.flush();
                    m_createTemporaryTablesSQL.add(stringWriter.toString());
                }
            }
            if (!m_nonrecursiveRules.isEmpty()) {
                for (Rule rule : m_nonrecursiveRules) {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    // Nonrecursive rules write straight into their own head predicate, using the
                    // AS_NEEDED distinct mode.
                    evaluateRule(connection, printWriter, ComponentEvaluator.DistinctMode.AS_NEEDED, rule, rule.getHeadAtom());
                    printWriter.flush();
                    m_nonrecursiveRulesSQL.add(stringWriter.toString());
                }
            }
            if (!m_recursiveRules.isEmpty()) {
                for (IDBPredicateInfo idbPredicateInfo : m_idbPredicates.values()) {
                    if (idbPredicateInfo.m_tableDeltaOld != null) {
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(stringWriter);
                        // The predicate's current extension is copied into delta_old without
                        // DISTINCT. The row counts of these copies decide whether the first
                        // seminaive round runs at all.
                        copyPredicateExtension(connection, printWriter, ComponentEvaluator.DistinctMode.OFF, idbPredicateInfo.m_predicate, idbPredicateInfo.m_predicateDeltaOld);
                        printWriter.flush();
                        m_initializeDeltaOldSQL.add(stringWriter.toString());
                    }
                }
                for (Rule rule : m_recursiveRules) {
                    Atom headAtom = rule.getHeadAtom();
                    // The head predicate keeps its arity and gains the "$delta_new" suffix, so new
                    // derivations land in the delta_new table rather than in the main table.
                    Atom newHeadAtom = headAtom.replacePredicate(Predicate.create(headAtom.getPredicate().getIRI() + "$delta_new", headAtom.getPredicate().getArity()));
                    for (int bodyIndex = 0; bodyIndex < rule.getNumberOfBodyAtoms(); ++bodyIndex) {
                        Atom[] bodyAtoms = rule.getBodyAtoms();
                        Atom bodyAtom = bodyAtoms[bodyIndex];
                        // Each body position that holds an IDB predicate of this component gives
                        // one seminaive variant, in which that position reads "$delta_old". For
                        // example, a rule with two IDB body atoms yields two statements, and a
                        // recursive rule with none yields no statement.
                        if (m_idbPredicates.keySet().contains(bodyAtom.getPredicate())) {
                            Predicate predicate = bodyAtom.getPredicate();
                            bodyAtoms[bodyIndex] = bodyAtom.replacePredicate(Predicate.create(predicate.getIRI() + "$delta_old", predicate.getArity()));
                            Rule seminaiveRule = Rule.create(newHeadAtom, bodyAtoms);
                            StringWriter stringWriter = new StringWriter();
                            PrintWriter printWriter = new PrintWriter(stringWriter);
                            // The original head atom is passed along with the rewritten rule.
                            evaluateRule(connection, printWriter, ComponentEvaluator.DistinctMode.OFF, seminaiveRule, headAtom);
                            printWriter.flush();
                            m_seminaiveRulesSQL.add(stringWriter.toString());
                            // After the variant's SQL is generated, this position in bodyAtoms is
                            // switched to the "$old" predicate.
                            bodyAtoms[bodyIndex] = bodyAtom.replacePredicate(Predicate.create(predicate.getIRI() + "$old", predicate.getArity()));
                        }
                    }
                }
                // Propagation SQL is built only for IDB predicates whose type is not NONRECURSIVE.
                // Each of them gets three parts, run in this order: delta_old into old, delta_new
                // into the main table, then the rotation of delta_new into delta_old.
                for (IDBPredicateInfo idbPredicateInfo : m_idbPredicates.values()) {
                    if (idbPredicateInfo.m_type != ComponentEvaluator.IDBPredicateType.NONRECURSIVE) {
                        String propagateDeltaOldToOld;
                        if (idbPredicateInfo.m_predicateOld != null) {
                            StringWriter stringWriter = new StringWriter();
                            PrintWriter printWriter = new PrintWriter(stringWriter);
                            copyPredicateExtension(connection, printWriter, ComponentEvaluator.DistinctMode.OFF, idbPredicateInfo.m_predicateDeltaOld, idbPredicateInfo.m_predicateOld);
                            printWriter.flush();
                            propagateDeltaOldToOld = stringWriter.toString();
                        }
                        else {
                            propagateDeltaOldToOld = null;
                        }
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(stringWriter);
                        // The row count returned by this statement is what evaluate adds to the
                        // round's total, so it alone decides whether another round runs.
                        copyPredicateExtension(connection, printWriter, ComponentEvaluator.DistinctMode.ON, idbPredicateInfo.m_predicateDeltaNew, idbPredicateInfo.m_predicate);
                        printWriter.flush();
                        final String propagateDeltaNewToMain = stringWriter.toString();
                        stringWriter = new StringWriter();
                        printWriter = new PrintWriter(stringWriter);
                        StringBuilder builder = new StringBuilder();
                        // The rotation truncates delta_old, copies delta_new into it with
                        // DISTINCT, then truncates delta_new. This leaves the next round's
                        // delta_old holding this round's new facts and delta_new empty.
                        m_repository.getDatabaseType().getTruncateTableSQL(builder, idbPredicateInfo.m_tableDeltaOld.getTableName());
                        printWriter.print(builder.toString());
                        printWriter.println("; ");
                        copyPredicateExtension(connection, printWriter, ComponentEvaluator.DistinctMode.ON, idbPredicateInfo.m_predicateDeltaNew, idbPredicateInfo.m_predicateDeltaOld);
                        printWriter.println("; ");
                        builder.delete(0, builder.length());
                        m_repository.getDatabaseType().getTruncateTableSQL(builder, idbPredicateInfo.m_tableDeltaNew.getTableName());
                        printWriter.print(builder.toString());
                        printWriter.flush();
                        final String propagateRest = stringWriter.toString();
                        m_propagateStatementsSQL.add(new PropagateSQL(propagateDeltaOldToOld, propagateDeltaNewToMain, propagateRest));
                    }
                }
            }
        }

        /**
         * Runs the statements built by the constructor: temporary tables first, then the
         * nonrecursive rules, then the seminaive loop. The result counts the rows reported by the
         * nonrecursive statements plus, for each round, the rows reported by the delta_new-to-main
         * copies. The initial delta_old copies are not included in the result.
         */
        public int evaluate(Connection connection) throws SQLException {
            int totalTuples = 0;
            for (String statement : m_createTemporaryTablesSQL)
                SQLUtilities.executeStatements(connection, statement);
            for (String statement : m_nonrecursiveRulesSQL)
                totalTuples += SQLUtilities.executeStatement(connection, statement);
            if (!m_recursiveRules.isEmpty()) {
                int deltaOldSize = 0;
                for (String statement : m_initializeDeltaOldSQL)
                    deltaOldSize += SQLUtilities.executeStatement(connection, statement);
                // If the initial copies report zero rows in total, no round runs. Otherwise rounds
                // repeat until the delta_new-to-main copies of a round report zero rows in total.
                while (deltaOldSize != 0) {
                    deltaOldSize = 0;
                    // The counts from the seminaive rule statements are ignored; only the
                    // propagation counts below are summed.
                    for (String statement : m_seminaiveRulesSQL)
                        SQLUtilities.executeStatement(connection, statement);
                    for (PropagateSQL propagateSQL : m_propagateStatementsSQL) {
                        if (propagateSQL.m_propagateDeltaOldToOld != null)
                            SQLUtilities.executeStatement(connection, propagateSQL.m_propagateDeltaOldToOld);
                        deltaOldSize += SQLUtilities.executeStatement(connection, propagateSQL.m_propagateDeltaNewToMain);
                        // propagateRest holds several statements, so it goes through
                        // executeStatements rather than executeStatement.
                        SQLUtilities.executeStatements(connection, propagateSQL.m_propagateRest);
                    }
                    totalTuples += deltaOldSize;
                }
            }
            // A single commit covers all of the component's statements.
            connection.commit();
            return totalTuples;
        }

        /**
         * The three SQL strings that move one recursive predicate's tuples between tables at the
         * end of a round. m_propagateDeltaOldToOld is null when the predicate has no old table,
         * and evaluate skips it in that case.
         */
        protected static class PropagateSQL
        {
            public final String m_propagateDeltaOldToOld;

            public final String m_propagateDeltaNewToMain;

            public final String m_propagateRest;

            public PropagateSQL(String propagateDeltaOldToOld, String propagateDeltaNewToMain, String propagateRest) {
                m_propagateDeltaOldToOld = propagateDeltaOldToOld;
                m_propagateDeltaNewToMain = propagateDeltaNewToMain;
                m_propagateRest = propagateRest;
            }
        }
    }
}
