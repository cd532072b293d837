package uk.ac.ox.cs.DBRDF.reasoning;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Rule;
import uk.ac.ox.cs.DBRDF.repository.Repository;
import uk.ac.ox.cs.DBRDF.repository.partitioning.TableManager;

/**
 * This class implements a reasoner that generates SQL scripts for the evaluation of a datalog program.
 * Such a script contains the SQL commands to create temporary tables, to insert facts into them,
 * and to repeatedly query the database until no new facts can be derived.
 * The commands are embedded in a PostgreSQL function called <code>do_reasoning_all()</code>
 * or <code>do_reasoning_&lt;component index&gt;()</code>.
 *
 * This class can work on either the entire datalog program or on a specified part of it,
 * which corresponds to a component in a component set of the datalog program.
 *
 */
public class ScriptReasoner {

    /**
     * This is the repository used to connect to the database and to store RDF quads.
     */
    protected final Repository m_repository;
    /**
     * This is the component set for the reasoning problem to be solved.
     */
    protected final ComponentSet m_componentSet;

    /**
     * This constructs a <code>ScriptReasoner</code>.
     *
     * @param repository is the repository used to connect to the database.
     * @param componentSet is the component set to process.
     * @see uk.ac.ox.cs.DBRDF.reasoning.ComponentSet
     */
    public ScriptReasoner(final Repository repository, final ComponentSet componentSet) {
        m_repository = repository;
        m_componentSet = componentSet;
    }

    /**
     * @return the repository that is used for data exchange between the database and the reasoner.
     */
    public Repository getRepository() {
        return m_repository;
    }

    /**
     * @return the component set to process.
     */
    public ComponentSet getComponentSet() {
        return m_componentSet;
    }

    /**
     * This generates the PostgreSQL code necessary to evaluate all components in the component set.
     * The SQL code will be sent to the <code>writer</code>.
     * <p>
     * This method will also call {@link #ensureTablesExist(java.sql.Connection, uk.ac.ox.cs.DBRDF.reasoning.ComponentSet.Component)}
     * for all components.
     *
     * @param writer is a print writer to which the PostgreSQL code will be sent.
     * @throws SQLException
     */
    public void getScriptForAllComponents(final PrintWriter writer) throws SQLException {
        final Map<GroundTerm, Integer> groundTermsToIDs = new LinkedHashMap<GroundTerm, Integer>();
        // A single TableManager serves every component in the combined function, whereas
        // getScriptForComponent creates a fresh one per component.
        final TableManager temporaryTables = new TableManager();

        final Connection connection = m_repository.getConnection();
        try {
            // Gather entities
            for (int componentIndex = 0; componentIndex < m_componentSet.getNumberOfComponents(); ++componentIndex) {
                final ComponentSet.Component component = m_componentSet.getComponent(componentIndex);
                // Backing tables have to exist before any SQL for the component is generated.
                ensureTablesExist(connection, component);
                ComponentEvaluator.gatherGroundTerms(m_repository, component.getRules(), groundTermsToIDs);
            }
            // IDs are resolved once, after the ground terms of all components have been gathered,
            // and before any SQL is printed that uses them.
            m_repository.getEntityManager().resolve(connection, groundTermsToIDs);

            // Create the top-level method
            startReasoningFunction(writer, "do_reasoning_all");
            for (int componentIndex = 0; componentIndex < m_componentSet.getNumberOfComponents(); ++componentIndex) {
                final ComponentSet.Component component = m_componentSet.getComponent(componentIndex);
                printComponentInfo(writer, component);
                printComponent(groundTermsToIDs, temporaryTables, connection, writer, component);
            }
            endReasoningFunction(writer, "do_reasoning_all");
            // The generated text is only written to the writer here, and the function is neither
            // created nor run.
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Generates the PostgreSQL code necessary to evaluate a component.
     * The SQL code will be sent to the <code>writer</code>.
     * <p>
     * This method will also call {@link #ensureTablesExist(java.sql.Connection, uk.ac.ox.cs.DBRDF.reasoning.ComponentSet.Component)}
     * for <code>component</code>.
     *
     * @param writer is a print writer to which the code will be sent.
     * @param component is the component for which the code should be generated.
     * @throws SQLException
     */
    public void getScriptForComponent(final PrintWriter writer, final ComponentSet.Component component) throws SQLException {
        final Map<GroundTerm, Integer> groundTermsToIDs = new LinkedHashMap<GroundTerm, Integer>();
        final Connection connection = m_repository.getConnection();
        try {
            ensureTablesExist(connection, component);
            ComponentEvaluator.gatherGroundTerms(m_repository, component.getRules(), groundTermsToIDs);
            m_repository.getEntityManager().resolve(connection, groundTermsToIDs);

            // This name must match the call that the component processors make with the same
            // component index.
            final String componentName = "do_reasoning_" + component.m_componentIndex;
            startReasoningFunction(writer, componentName);
            printComponentInfo(writer, component);
            printComponent(groundTermsToIDs, new TableManager(), connection, writer, component);
            endReasoningFunction(writer, componentName);
            writer.println();
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Ensures that all head and body atoms of the rules in <code>component</code> have backing tables in the database.
     * If a table doesn't exist, it will be created and the change committed.
     *
     * @param connection is a connection to the database.
     * @param component is the component for which we wish to ensure the existence of backing tables.
     * @throws SQLException
     */
    protected void ensureTablesExist(final Connection connection, final ComponentSet.Component component) throws SQLException {
        for (final Rule rule : component.getRules()) {
            // Each newly created backing table is committed at once, so it is visible to other
            // connections, such as those of the worker threads.
            if (m_repository.ensureBackingTableExists(connection, rule.getHeadAtom(), true))
                connection.commit();
            for (int bodyIndex = 0; bodyIndex < rule.getNumberOfBodyAtoms(); ++bodyIndex)
                if (m_repository.ensureBackingTableExists(connection, rule.getBodyAtom(bodyIndex), true))
                    connection.commit();
        }
    }

    /**
     * This method is called at the beginning of generating the SQL code for a reasoning function.
     * It prints the function header and the variable declarations.
     *
     * @param writer is the writer to which the code will be sent.
     * @param reasoningFunctionName is the name of the SQL function for the reasoning.
     */
    protected static void startReasoningFunction(final PrintWriter writer, final String reasoningFunctionName) {
        writer.println("------------------------------------------------------------------------------------------");
        writer.print("-- START FUNCTION: ");
        writer.println(reasoningFunctionName);
        writer.println();
        writer.print("CREATE OR REPLACE FUNCTION ");
        writer.print(reasoningFunctionName);
        // The body is dollar-quoted, and the function returns total_tuples, the number of rows its
        // statements report as inserted into the target predicates.
        writer.println("() RETURNS integer AS $$");
        writer.println("DECLARE");
        writer.println("    rows_nr integer;");
        writer.println("    delta_old_size integer;");
        writer.println("    total_tuples integer;");
        writer.println("BEGIN");
        writer.println("    total_tuples := 0;");
        writer.println();
    }

    /**
     * This method is called at the end of generating the SQL code for a reasoning function.
     * It prints the function footer.
     *
     * @param writer is the writer to which the code will be sent.
     * @param reasoningFunctionName is the name of the SQL function for the reasoning.
     */
    protected static void endReasoningFunction(final PrintWriter writer, final String reasoningFunctionName) {
        writer.println("    RETURN total_tuples;");
        writer.println("END;");
        writer.println("$$ LANGUAGE plpgsql;");
        writer.println();
        writer.print("-- END FUNCTION:   ");
        writer.print(reasoningFunctionName);
        writer.println();
        writer.println("------------------------------------------------------------------------------------------");
    }

    /**
     * Prints information about the component being evaluated, before its SQL code is printed.
     *
     * @param writer is the writer to which the information should be printed.
     * @param component is the component for which we are printing information.
     */
    protected static void printComponentInfo(final PrintWriter writer, final ComponentSet.Component component) {
        writer.println("    ----------------------------------------");
        writer.print("    ---- COMPONENT ");
        writer.println(component.m_componentIndex);
        // A component with no predecessors gets no DEPENDS ON line.
        if (!component.m_precedingComponents.isEmpty()) {
            writer.print("    ---- DEPENDS ON: ");
            boolean first = true;
            for (final ComponentSet.Component predecessorComponent : component.m_precedingComponents) {
                if (first)
                    first = false;
                else
                    writer.print(", ");
                writer.print(predecessorComponent.m_componentIndex);
            }
            writer.println();
        }
        writer.println("    ----------------------------------------");
        writer.println();
    }

    /**
     * This does the actual work of printing the SQL code for a component.
     *
     * @param groundTermsToIDs  contains all ground terms that should be evaluated, and their IDs.
     * @param temporaryTables is a manager object which we use for creating temporary tables.
     * @param connection is the connection to the database.
     * @param writer is the writer to which the SQL code should be generated.
     * @param component is the component that should be evaluated.
     * @throws SQLException
     */
    protected void printComponent(final Map<GroundTerm, Integer> groundTermsToIDs, final TableManager temporaryTables, final Connection connection, final PrintWriter writer, final ComponentSet.Component component) throws SQLException {
        final ComponentEvaluator componentEvaluator = new ComponentEvaluator(m_repository, groundTermsToIDs, temporaryTables, connection, component);
        // Nonrecursive rules are emitted before the recursive part, so their facts are present
        // when the recursive tables are seeded. Each statement's row count is added to
        // total_tuples, which the function returns.
        if (!componentEvaluator.m_nonrecursiveRules.isEmpty()) {
            // Evaluate the nonrecursive rules
            writer.print("    -- Nonrecursive rules");
            writer.println();
            for (final Rule rule : componentEvaluator.m_nonrecursiveRules) {
                writer.println();
                writer.print("    -- [Rule] ");
                writer.println(rule.toString());
                writer.print("    ");
                componentEvaluator.evaluateRule(connection, writer, ComponentEvaluator.DistinctMode.AS_NEEDED, rule, rule.getHeadAtom());
                writer.println(';');
                writer.println("    GET DIAGNOSTICS rows_nr = ROW_COUNT;");
                writer.println("    total_tuples := total_tuples + rows_nr;");
            }
            writer.println();
        }

        // Evaluate the recursive rules
        if (componentEvaluator.m_recursiveRules.isEmpty())
            return;

        // Prepare the temporary tables
        writer.println("    -- Prepare temporary tables for recursive rules");
        writer.println();
        // delta_old_size decides whether the WHILE loop runs at all. If the initial copies into
        // the $delta_old tables add no rows, the recursive rules are never evaluated.
        writer.println("    delta_old_size := 0;");
        writer.println();
        for (final ComponentEvaluator.IDBPredicateInfo predicateInfo : componentEvaluator.m_idbPredicates.values()) {
            // The $delta_old, $old and $delta_new tables are created independently, each only if
            // this predicate has one.
            if (predicateInfo.m_tableDeltaOld != null) {
                writer.print("    ");
                componentEvaluator.m_temporaryTables.getCreateTableSQL(writer, true, false, predicateInfo.m_tableDeltaOld);
                writer.println(';');
                writer.print("    ");
                // The current extension of the predicate is the first delta. It already holds the
                // facts of the nonrecursive rules above, because those statements come earlier in
                // the function. Indexes are created only after the table is filled.
                componentEvaluator.copyPredicateExtension(connection, writer, ComponentEvaluator.DistinctMode.OFF, predicateInfo.m_predicate, predicateInfo.m_predicateDeltaOld);
                writer.println(';');
                writer.println("    GET DIAGNOSTICS rows_nr = ROW_COUNT;");
                writer.println("    delta_old_size := delta_old_size + rows_nr;");
                writer.print("    ");
                componentEvaluator.m_temporaryTables.getCreateIndexesSQL(writer, predicateInfo.m_tableDeltaOld);
                writer.println(';');
            }

            if (predicateInfo.m_tableOld != null) {
                writer.print("    ");
                componentEvaluator.m_temporaryTables.getCreateTableSQL(writer, true, false, predicateInfo.m_tableOld);
                writer.println(';');
                writer.print("    ");
                componentEvaluator.m_temporaryTables.getCreateIndexesSQL(writer, predicateInfo.m_tableOld);
                writer.println(';');
            }

            if (predicateInfo.m_tableDeltaNew != null) {
                writer.print("    ");
                componentEvaluator.m_temporaryTables.getCreateTableSQL(writer, true, false, predicateInfo.m_tableDeltaNew);
                writer.println(';');
            }
        }
        writer.println();

        // Iterate and evaluate the recursive rules
        writer.println("    -- Iterate recursive rules");
        writer.println();
        writer.print("    WHILE delta_old_size <> 0 LOOP");
        writer.println();
        // The counter is reset at the start of each round and refilled only during propagation, so
        // it counts the facts of that round alone.
        writer.print("        delta_old_size := 0;");
        writer.println();
        writer.println();
        writer.print("        -- Evaluate seminaive rules");
        writer.println();
        for (final Rule rule : componentEvaluator.m_recursiveRules) {
            final Atom headAtom = rule.getHeadAtom();
            final Predicate headPredicate = headAtom.getPredicate();
            final Predicate headDeltaNewPredicate = Predicate.create(headPredicate.getIRI() + "$delta_new", headPredicate.getArity());
            final Atom seminaiveHeadAtom = headAtom.replacePredicate(headDeltaNewPredicate);

            for (int bodyAtomIndex = 0; bodyAtomIndex < rule.getNumberOfBodyAtoms(); ++bodyAtomIndex) {
                // A rule yields one seminaive statement for each body atom whose predicate is an
                // IDB predicate of this component. Atoms with other predicates are left as they
                // are. The atom at the current index is read from its $delta_old variant, and
                // after evaluation it is set to its $old variant in bodyAtomsBuffer.
                final Atom bodyAtomsBuffer[] = rule.getBodyAtoms();
                final Atom bodyAtom = bodyAtomsBuffer[bodyAtomIndex];
                final Predicate predicate = bodyAtom.getPredicate();
                if (componentEvaluator.m_idbPredicates.keySet().contains(predicate)) {
                    // Replace R[i] with R'[i]
                    final Predicate rPrimePredicate = Predicate.create(predicate.getIRI() + "$delta_old", predicate.getArity());
                    bodyAtomsBuffer[bodyAtomIndex] = bodyAtom.replacePredicate(rPrimePredicate);

                    // Evaluate the updated rule
                    final Rule seminaiveRule = Rule.create(seminaiveHeadAtom, bodyAtomsBuffer);
                    writer.println();
                    writer.print("        -- ");
                    writer.println(seminaiveRule.toString());
                    writer.print("        ");
                    // The head of the seminaive rule writes to the $delta_new variant of the head
                    // predicate, while the original headAtom is still passed in. DistinctMode.OFF
                    // is used because rows in $delta_new are only copied onward with
                    // DistinctMode.ON during propagation.
                    componentEvaluator.evaluateRule(connection, writer, ComponentEvaluator.DistinctMode.OFF, seminaiveRule, headAtom);
                    writer.println(';');
                    writer.println();

                    // Replace R'[i] with the $old version of R[i]
                    bodyAtomsBuffer[bodyAtomIndex] = bodyAtom.replacePredicate(Predicate.create(predicate.getIRI() + "$old", predicate.getArity()));
                }
            }
        }

        // Propagate $delta_new data to $delta_old, $old, and idb predicate tables
        writer.println();
        writer.println("        -- Propagate $delta_new");
        for (final ComponentEvaluator.IDBPredicateInfo predicateInfo : componentEvaluator.m_idbPredicates.values()) {
            // NONRECURSIVE predicates have nothing to propagate.
            if (predicateInfo.m_type != ComponentEvaluator.IDBPredicateType.NONRECURSIVE) {
                writer.println();

                // The order of the propagation steps matters. $delta_old is appended to $old
                // before $delta_old is truncated, and $delta_new is copied into the main predicate
                // and into $delta_old before $delta_new is truncated. Truncating any table earlier
                // would drop that round's facts from the later tables.
                if (predicateInfo.m_predicateOld != null) {
                    writer.print("        ");
                    componentEvaluator.copyPredicateExtension(connection, writer, ComponentEvaluator.DistinctMode.OFF, predicateInfo.m_predicateDeltaOld, predicateInfo.m_predicateOld);
                    writer.println(';');
                }

                writer.print("        ");
                // Only the rows this copy reports feed delta_old_size, so the loop ends in the
                // first round that adds no rows to the main predicate. The rows copied into
                // $delta_old below are not counted.
                componentEvaluator.copyPredicateExtension(connection, writer, ComponentEvaluator.DistinctMode.ON, predicateInfo.m_predicateDeltaNew, predicateInfo.m_predicate);
                writer.println(';');
                writer.println("        GET DIAGNOSTICS rows_nr = ROW_COUNT;");
                writer.println("        total_tuples := total_tuples + rows_nr;");
                writer.println("        delta_old_size := delta_old_size + rows_nr;");

                writer.print("        TRUNCATE TABLE \"");
                // For every predicate that is not NONRECURSIVE, m_tableDeltaOld and
                // m_tableDeltaNew are dereferenced here, so both must exist for it.
                writer.print(predicateInfo.m_tableDeltaOld.getTableName());
                writer.println("\";");

                writer.print("        ");
                componentEvaluator.copyPredicateExtension(connection, writer, ComponentEvaluator.DistinctMode.ON, predicateInfo.m_predicateDeltaNew, predicateInfo.m_predicateDeltaOld);
                writer.println(';');
                writer.print("        TRUNCATE TABLE \"");
                writer.print(predicateInfo.m_tableDeltaNew.getTableName());
                writer.println("\";");
            }
        }
        writer.println();
        writer.println("    END LOOP;");
        writer.println();

        writer.println("    -- END Recursive rules");
        writer.println();
    }

    /**
     * Performs {@link #getScriptForAllComponents(java.io.PrintWriter)}, then executes the generated script.
     * This is an alternative implementation to {@link #doReasoningByComponents(int)},
     * which evaluates the entire program in a single PostgreSQL function.
     *
     * @return the number of derived facts.
     * @throws SQLException
     */
    public long doReasoningAll() throws SQLException {
        // Generate the script
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        getScriptForAllComponents(printWriter);
        printWriter.flush();
        final String script = stringWriter.toString();

        // Evaluate the script
        final Connection connection = m_repository.getConnection();
        try {

            // Generate the PostgreSQL function
            Statement statement = connection.createStatement();
            try {
                // This statement only creates or replaces the PostgreSQL function. The function is
                // run by the separate SELECT below.
                statement.executeUpdate(script);
            } finally {
                statement.close();
            }

            // Execute it
            long result;
            statement = connection.createStatement();
            try {
                final ResultSet resultSet = statement.executeQuery("SELECT do_reasoning_all()");
                try {
                    resultSet.next();
                    result = resultSet.getLong(1);
                } finally {
                    resultSet.close();
                }
            } finally {
                statement.close();
            }

            // The facts derived by the function become permanent only with this commit.
            connection.commit();
            return result;
        } finally {
            connection.close();
        }
    }

    /**
     * This class is responsible for evaluating a datalog program based on its components,
     * using a pool of worker threads that are coordinated by the calling thread.
     * This is the main difference to {@link #doReasoningAll()},
     * where the entire datalog is processed as a single PostgreSQL function.
     * <p>
     * When a new ReasoningScheduler is created, it will generate the PostgreSQL code
     * for all components, and generate PostgreSQL functions accordingly.
     */
    protected class ReasoningScheduler {

        /**
         * Contains all components that are ready for processing i.e. whose predecessors have all been processed.
         */
        protected final Set<ComponentSet.Component> m_readyForProcessing = new LinkedHashSet<ComponentSet.Component>();
        /**
         * Contains all components that have been processed.
         */
        protected final Set<ComponentSet.Component> m_processed = new LinkedHashSet<ComponentSet.Component>();
        /**
         * Contains all available component processors.
         */
        protected final List<ComponentProcessor> m_freeProcessors = new ArrayList<ComponentProcessor>();
        /**
         * Contains the total number of inferred triples.
         */
        protected long m_numberOfAddedTriples;
        /**
         * Contains the first error that a component processor met, or null if none has.
         */
        protected SQLException m_failure;

        /**
         * Creates a new reasoning scheduler for the current {@link #m_componentSet} in {@link #m_repository}.
         *
         * @throws SQLException
         */
        public ReasoningScheduler() throws SQLException {
            final Connection connection = m_repository.getConnection();
            try {
                for (int componentIndex = 0; componentIndex < m_componentSet.getNumberOfComponents(); ++componentIndex) {
                    final ComponentSet.Component component = m_componentSet.getComponent(componentIndex);
                    // Only components with no predecessors start out ready. The others become
                    // ready in notifyComponentDone.
                    if (component.m_precedingComponents.isEmpty())
                        m_readyForProcessing.add(component);


                    // Generate the script
                    final StringWriter stringWriter = new StringWriter();
                    final PrintWriter printWriter = new PrintWriter(stringWriter);
                    getScriptForComponent(printWriter, component);
                    printWriter.flush();
                    final String script = stringWriter.toString();

                    // Execute the script
                    final Statement statement = connection.createStatement();
                    try {
                        statement.executeUpdate(script);
                    } finally {
                        statement.close();
                    }
                }

                // The per-component functions are created on this connection, and workers use
                // their own connections. They can therefore call the functions only after this
                // commit, which happens before doInferencing starts any worker.
                connection.commit();
            } finally {
                connection.close();
            }
        }

        /**
         * Calls {@link #wait()} until all components have been processed.
         *
         * @param threadsNr is the number of component processors to create.
         * @return the number of inferred triples.
         * @throws InterruptedException
         * @throws SQLException if a component processor failed; this is thrown once all processors are idle.
         */
        public synchronized long doInferencing(final int threadsNr) throws InterruptedException, SQLException {
            // The counters are reset and threadsNr worker threads are started.
            m_numberOfAddedTriples = 0;
            m_freeProcessors.clear();
            for (int processorIndex = 0; processorIndex < threadsNr; ++processorIndex) {
                final ComponentProcessor componentProcessor = new ComponentProcessor();
                m_freeProcessors.add(componentProcessor);
                componentProcessor.start();
            }

            for (;;) {
                // After a failure, shutdown waits until every processor is back in
                // m_freeProcessors, so no worker is still running a function when the threads are
                // told to exit.
                if (m_failure != null && m_freeProcessors.size() < threadsNr)
                    wait();
                else if (m_readyForProcessing.isEmpty() && !isDone() && m_failure == null)
                    wait();
                else if (isDone() || m_failure != null) {
                    for (final ComponentProcessor processor : m_freeProcessors) {
                        processor.doExit();
                        processor.join();
                    }
                    m_freeProcessors.clear();
                    if (m_failure != null)
                        throw m_failure;
                    return m_numberOfAddedTriples;
                }
                else {
                    // The first ready component in insertion order is removed before a processor
                    // is awaited. If a failure arrives while waiting, that component is simply not
                    // run, because the failure ends the whole run.
                    final Iterator<ComponentSet.Component> iterator = m_readyForProcessing.iterator();
                    final ComponentSet.Component component = iterator.next();
                    iterator.remove();

                    while (m_freeProcessors.isEmpty() && m_failure == null)
                        wait();
                    if (m_failure != null)
                        continue;

                    // The processor leaves the free list before it gets its task. It returns there
                    // only through notifyComponentDone or notifyComponentFailed.
                    final ComponentProcessor componentProcessor = m_freeProcessors.remove(m_freeProcessors.size() - 1);
                    componentProcessor.processComponent(component);
                }
            }
        }

        /**
         * @return true iff all components have been processed.
         */
        protected boolean isDone() {
            // m_processed is a set, so a component counts only once even if it is reported twice.
            if (m_processed.size() == m_componentSet.getNumberOfComponents())
                return true;
            else
                return false;
        }

        /**
         * Called from a component processor thread when it is done evaluating its component.
         * This method will notify {@link #doInferencing(int)}.
         *
         * @param componentProcessor is the component processor that has finished its task.
         * @param component is the component that was processed.
         * @param numberOfAddedTriples is the number of triples inferred by processing the component.
         */
        public synchronized void notifyComponentDone(final ComponentProcessor componentProcessor, final ComponentSet.Component component, final long numberOfAddedTriples) {
            m_freeProcessors.add(componentProcessor);
            m_processed.add(component);
            m_numberOfAddedTriples += numberOfAddedTriples;
            for (final ComponentSet.Component successor : component.getSucceedingComponents())
                if (m_processed.containsAll(successor.m_precedingComponents))
                    m_readyForProcessing.add(successor);
            notify();
        }

        /**
         * Called from a component processor thread that met an error and quits.
         * This method will notify {@link #doInferencing(int)}, which then throws the first such error.
         *
         * @param componentProcessor is the component processor that has failed.
         * @param failure is the error that it met.
         */
        public synchronized void notifyComponentFailed(final ComponentProcessor componentProcessor, final SQLException failure) {
            // A processor that fails before it ever gets a task is still in the free list. This
            // check keeps it from being listed twice.
            if (!m_freeProcessors.contains(componentProcessor))
                m_freeProcessors.add(componentProcessor);
            // Only the first error is kept and later ones are dropped.
            if (m_failure == null)
                m_failure = failure;
            notify();
        }

        /**
         * This class processes components.
         *
         * The sequence of actions for this class is:
         * <ol>
         *   <li>{@link #ComponentProcessor()} is called to create a component processor.</li>
         *   <li>{@link #start()} is called on the newly create component processor.</li>
         *   <li>{@link #processComponent(uk.ac.ox.cs.DBRDF.reasoning.ComponentSet.Component)} is called by the parent scheduler
         *       each time a component is assigned to this processor.</li>
         *   <li>{@link #doExit()} is called to make the thread quit.</li>
         * </ol>
         */
        protected class ComponentProcessor extends Thread {

            /**
             * This is true if this thread is to quit. Otherwise it must be false.
             */
            protected boolean m_done;
            /**
             * This is set by the parent reasoning scheduler when a task
             * has been assigned to this component processor.
             * If the parent hasn't assigned a task, this is null.
             */
            protected ComponentSet.Component m_component;

            /**
             * Constructs a component processor thread.
             * Note that after construction, {@link #start} must be called on the thread.
             */
            public ComponentProcessor() {
                // As a daemon thread, a processor that is never told to exit does not keep the JVM
                // alive.
                setDaemon(true);
                m_done = false;
            }

            /**
             * Assigns a component to this processor as a task to be processed.
             * After assigning the component the {@link #notify()} method is called.
             *
             * @param component is the component to be processed.
             */
            public synchronized void processComponent(final ComponentSet.Component component) {
                m_component = component;
                notify();
            }

            /**
             * Signals to the task that it should quit.
             */
            public synchronized void doExit() {
                m_done = true;
                notify();
            }

            @Override
            public void run() {
                try {
                    final Connection connection = m_repository.getConnection();
                    try {

                        // Work until told to exit
                        for (;;) {
                            final ComponentSet.Component componentToProcess;
                            final long addedTriplesNumber;

                            synchronized (this) {
                                // The flags are checked before waiting, and again after each
                                // wake-up. A processComponent or doExit call made before this
                                // thread reaches wait is therefore not lost, and spurious wake-ups
                                // are harmless.
                                while (m_component == null && !m_done)
                                    wait();
                                // An exit request wins over a pending component.
                                if (m_done)
                                    break;
                                componentToProcess = m_component;
                                // The slot is cleared, so the processor waits for a new assignment
                                // rather than running the same component again.
                                m_component = null;
                            }

                            // Process the component
                            final Statement statement = connection.createStatement();
                            try {
                                final ResultSet resultSet = statement.executeQuery("SELECT do_reasoning_" + componentToProcess.m_componentIndex + "()");
                                try {
                                    resultSet.next();
                                    addedTriplesNumber = resultSet.getLong(1);
                                } finally {
                                    resultSet.close();
                                }
                            } finally {
                                statement.close();
                            }
                            // Each component's derived facts are committed before it is reported
                            // done. Successors run on other connections and have to see these
                            // facts.
                            connection.commit();

                            // This call is made outside the processor's own monitor. The scheduler
                            // holds its monitor while it calls processComponent, so taking the
                            // locks in the reverse order here could deadlock.
                            notifyComponentDone(this, componentToProcess, addedTriplesNumber);
                        }
                    } finally {
                        connection.close();
                    }
                } catch (final SQLException e) {
                    // Any SQLException, including one from getConnection, ends this thread and is
                    // reported to the scheduler.
                    notifyComponentFailed(this, e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Performs {@link #getScriptForComponent(java.io.PrintWriter, uk.ac.ox.cs.DBRDF.reasoning.ComponentSet.Component) }
     * for each component and then executes the script.
     * <p>
     * At the end of this method all components are processed.
     *
     * @param threadsNr is the number of threads to use for evaluating the components.
     * @return the number of derived facts.
     * @throws SQLException
     */
    public long doReasoningByComponents(final int threadsNr) throws SQLException, InterruptedException {
        final ReasoningScheduler reasoningScheduler = new ReasoningScheduler();
        return reasoningScheduler.doInferencing(threadsNr);
    }

}
