/*
 * Takes one component of rules and prepares them for materialisation. The constructor gathers the
 * head predicates as IDB predicates and splits the rules into recursive and nonrecursive ones. It
 * rates each IDB predicate as nonrecursive, linearly recursive or nonlinearly recursive, and gives
 * each recursive one auxiliary predicates backed by temporary tables. Rules are turned into SQL
 * INSERT ... SELECT statements through ConjunctiveQueryBuilder and written to a PrintWriter.
 * gatherGroundTerms fills the ground-term map that evaluateRule later passes to toSQL.
 */
package uk.ac.ox.cs.DBRDF.reasoning;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Rule;
import uk.ac.ox.cs.DBRDF.model.Term;
import uk.ac.ox.cs.DBRDF.model.Variable;
import uk.ac.ox.cs.DBRDF.querying.ConjunctiveQueryBuilder;
import uk.ac.ox.cs.DBRDF.repository.AggregateAtomProcessor;
import uk.ac.ox.cs.DBRDF.repository.AtomProcessor;
import uk.ac.ox.cs.DBRDF.repository.Repository;
import uk.ac.ox.cs.DBRDF.repository.partitioning.Table;
import uk.ac.ox.cs.DBRDF.repository.partitioning.TableManager;

/**
 * Materialises logical consequences of a set of rules, independently of the remaining rules.
 *
 */
public class ComponentEvaluator {
	
	/**
	 * How a predicate appears in the body of one rule, as computed by classifyPredicateInRule.
	 */
	enum PredicateOccurrence {
		
		NONE, LINEAR, NONLINEAR;
		
	}
	
	/**
	 * Classification of an IDB predicate across all recursive rules of the component.
	 */
	enum IDBPredicateType {
		
		NONRECURSIVE, LINEAR_RECURSIVE, NONLINEAR_RECURSIVE;
		
	}
	
	/**
	 * Per-head-predicate state; m_type stays null until the constructor classifies it, the
	 * auxiliary predicates and tables stay null for NONRECURSIVE predicates, and the old predicate
	 * and table are set only for NONLINEAR_RECURSIVE ones.
	 */
	protected static class IDBPredicateInfo {
		
		protected final Predicate m_predicate;
		protected IDBPredicateType m_type;
		protected Predicate m_predicateDeltaOld;
		protected Predicate m_predicateOld;
		protected Predicate m_predicateDeltaNew;
		protected Table m_tableDeltaOld;
		protected Table m_tableOld;
		protected Table m_tableDeltaNew;
		
		public IDBPredicateInfo(Predicate predicate) {
			m_predicate = predicate;
			m_type = null;
		}
		
	}
	
	/**
	 * Indicates whether a distinct operation should be performed before storing the results of a rule evaluation.
	 */
	enum DistinctMode {
		/**
		 * AS_NEEDED applies DISTINCT to every rule except copy rules, as decided in evaluateRule.
		 */
		ON, OFF, AS_NEEDED
	};
	
	protected final Repository m_repository;
	protected final Set<Rule> m_allRules;
	protected final Set<Rule> m_nonrecursiveRules;
	protected final Set<Rule> m_recursiveRules;
	protected final Map<Predicate, IDBPredicateInfo> m_idbPredicates;
	/**
	 * Values may be null, since gatherGroundTerms inserts keys with null values.
	 */
	protected final Map<GroundTerm, Integer> m_groundTermsToIDs;
	protected final TableManager m_temporaryTables;
	protected final AtomProcessor m_jointAtomProcessor;
		
	public ComponentEvaluator(Repository repository, Map<GroundTerm, Integer> groundTermsToIDs, TableManager temporaryTables, Connection connection, ComponentSet.Component component) throws SQLException {
		m_repository = repository;
		m_allRules = component.getRules();
		m_nonrecursiveRules = new LinkedHashSet<Rule>();
		m_recursiveRules = new LinkedHashSet<Rule>();
		m_idbPredicates = new LinkedHashMap<Predicate, IDBPredicateInfo>();
		m_groundTermsToIDs = groundTermsToIDs;
		m_temporaryTables = temporaryTables;
		m_jointAtomProcessor = new AggregateAtomProcessor(m_temporaryTables, m_repository);
	
		// All head predicates must be collected before any rule is tested, because the recursion
		// checks below look at the complete key set.
		for (Rule rule : m_allRules) {
			Predicate predicate = rule.getHeadAtom().getPredicate();
			if (!m_idbPredicates.containsKey(predicate))
				m_idbPredicates.put(predicate, new IDBPredicateInfo(predicate));
		}
		// A rule counts as recursive if any body atom uses any IDB predicate of the component, not
		// only its own head; with rules A <- B and B <- E, the rule A <- B is recursive because B
		// is IDB.
		for (Rule rule : m_allRules)
			if (isRecursiveRule(rule, m_idbPredicates.keySet()))
				m_recursiveRules.add(rule);
			else
				m_nonrecursiveRules.add(rule);
		// The label lets one NONLINEAR occurrence settle the type and skip the remaining rules for
		// that predicate.
		entries:
		for (Map.Entry<Predicate, IDBPredicateInfo> entry : m_idbPredicates.entrySet()) {
			Predicate predicate = entry.getKey();
			boolean atLeastOneOccurrence = false;
			for (Rule rule : m_recursiveRules) {
				PredicateOccurrence predicateOccurrence = classifyPredicateInRule(rule, predicate, m_idbPredicates.keySet());
				if (PredicateOccurrence.NONLINEAR == predicateOccurrence) {
					entry.getValue().m_type = IDBPredicateType.NONLINEAR_RECURSIVE;
					continue entries;
				}
				else if (PredicateOccurrence.LINEAR == predicateOccurrence)
					atLeastOneOccurrence = true;
			}
			if (atLeastOneOccurrence)
				entry.getValue().m_type = IDBPredicateType.LINEAR_RECURSIVE;
			else
				entry.getValue().m_type = IDBPredicateType.NONRECURSIVE;
		}
		// Auxiliary names append a suffix to the IRI; for example IRI p of arity 2 yields
		// p$delta_old and p$delta_new, each with its own two-column temporary table.
		for (IDBPredicateInfo idbPredicateInfo : m_idbPredicates.values()) {
			if (idbPredicateInfo.m_type != IDBPredicateType.NONRECURSIVE) {
				String predicateIRI = idbPredicateInfo.m_predicate.getIRI();
				int arity = idbPredicateInfo.m_predicate.getArity();
				idbPredicateInfo.m_predicateDeltaOld = Predicate.create(predicateIRI + "$delta_old", arity);
				idbPredicateInfo.m_tableDeltaOld = m_temporaryTables.newTable(idbPredicateInfo.m_predicateDeltaOld.getIRI(), arity);
				if (idbPredicateInfo.m_type == IDBPredicateType.NONLINEAR_RECURSIVE) {
					idbPredicateInfo.m_predicateOld = Predicate.create(predicateIRI + "$old", arity);
					idbPredicateInfo.m_tableOld = m_temporaryTables.newTable(idbPredicateInfo.m_predicateOld.getIRI(), arity);
				}
				idbPredicateInfo.m_predicateDeltaNew = Predicate.create(predicateIRI + "$delta_new", arity);
				idbPredicateInfo.m_tableDeltaNew = m_temporaryTables.newTable(idbPredicateInfo.m_predicateDeltaNew.getIRI(), arity);
			}
		}			
	}
	
	/**
	 * Builds the rule copyInto(X0..Xn-1) <- copyFrom(X0..Xn-1), using copyFrom's arity for both
	 * atoms; under AS_NEEDED, isCopyRule matches this rule, so no DISTINCT is added.
	 */
	protected void copyPredicateExtension(Connection connection, PrintWriter writer, DistinctMode distinctMode, Predicate copyFrom, Predicate copyInto) throws SQLException {
		Term[] arguments = new Term[copyFrom.getArity()];
		for (int index = 0; index < arguments.length; ++index)
			arguments[index] = Variable.create("X" + index);
		Atom copyFromAtom = Atom.create(copyFrom, arguments);
		Atom copyIntoAtom = Atom.create(copyInto, arguments);
		Rule copyRule = Rule.create(copyIntoAtom, copyFromAtom);
		evaluateRule(connection, writer, distinctMode, copyRule);
	}
	
	/**
	 * Writes INSERT INTO "table"(columns) followed by the SELECT that the builder produces; each
	 * checkDuplicatesAgainst atom becomes a NOT EXISTS constraint, so rows already present in that
	 * atom's table are not inserted.
	 */
	protected void evaluateRule(Connection connection, PrintWriter writer, DistinctMode distinctMode, Rule rule, Atom... checkDuplicatesAgainst) throws SQLException {
		ConjunctiveQueryBuilder conjunctiveQueryBuilder = new ConjunctiveQueryBuilder(m_jointAtomProcessor, m_repository.getEntityManager());
		if (distinctMode == DistinctMode.ON || (distinctMode == DistinctMode.AS_NEEDED && !isCopyRule(rule)))
			conjunctiveQueryBuilder.setDistinct();
		for (int bodyIndex = 0; bodyIndex < rule.getNumberOfBodyAtoms(); ++bodyIndex) {
			Atom bodyAtom = rule.getBodyAtom(bodyIndex);
			conjunctiveQueryBuilder.addAtom(bodyAtom);
		}
		for (Atom atom : checkDuplicatesAgainst)
			conjunctiveQueryBuilder.addNotExistsConstraint(atom);
		// The check comes before anything is printed, so an unbacked head atom raises SQLException
		// without leaving a partial statement in the writer.
		AtomProcessor.BackingTableData backingTableData = m_jointAtomProcessor.getBackingTable(rule.getHeadAtom());
		if (backingTableData == null)
			throw new SQLException("Atom '" + rule.getHeadAtom().toString() + "' is not backed by an existing table.");
		writer.print("INSERT INTO \"");
		writer.print(backingTableData.getTableName());
		writer.print("\"(");
		// Answer terms are added in column order, so the SELECT list lines up with the column list
		// printed beside it.
		for (int columnIndex = 0; columnIndex < backingTableData.getNumberOfColumns(); ++columnIndex) {
			Term term = backingTableData.getTerm(columnIndex);
			conjunctiveQueryBuilder.addAnswerTerm(term);
			if (columnIndex != 0)
				writer.print(", ");
			writer.print(backingTableData.getTableColumn(columnIndex));
		}
		writer.print(") ");
		conjunctiveQueryBuilder.toSQL(connection, writer, false, m_groundTermsToIDs);
	}
	
	/**
	 * A copy rule has exactly one body atom whose arguments equal the head's position by position;
	 * the predicates may differ, so q(X,Y) <- p(X,Y) matches but q(Y,X) <- p(X,Y) does not.
	 */
	protected boolean isCopyRule(Rule rule) {
		if (rule.getNumberOfBodyAtoms() != 1)
			return false;
		Atom headAtom = rule.getHeadAtom();
		Atom bodyAtom = rule.getBodyAtom(0);
		if (headAtom.getNumberOfArguments() != bodyAtom.getNumberOfArguments())
			return false;
		for (int index = headAtom.getNumberOfArguments() - 1; index >= 0; --index)
			if (!headAtom.getArgument(index).equals(bodyAtom.getArgument(index)))
				return false;
		return true;
	}
	
	/**
	 * Returns true as soon as any body atom's predicate is in the given set; a rule with no body
	 * atoms is nonrecursive.
	 */
	protected boolean isRecursiveRule(Rule rule, Set<Predicate> idbPredicates) {
		for (int bodyIndex = 0; bodyIndex < rule.getNumberOfBodyAtoms(); ++bodyIndex)
			if (idbPredicates.contains(rule.getBodyAtom(bodyIndex).getPredicate()))
				return true;
		return false;
	}
	
	/**
	 * The count covers body atoms of every IDB predicate, so LINEAR means the given predicate is
	 * the only IDB atom; p(X) <- p(Y), q(X,Y) with q also IDB counts 2 and gives NONLINEAR, as
	 * does a body with p twice.
	 */
	protected PredicateOccurrence classifyPredicateInRule(Rule rule, Predicate predicate, Set<Predicate> idbPredicates) {
		int numberOfIDBAtomsInBody = 0;
		boolean containsPredicate = false;
		for (int bodyIndex = 0; bodyIndex < rule.getNumberOfBodyAtoms(); ++bodyIndex) {
			Predicate bodyPredicate = rule.getBodyAtom(bodyIndex).getPredicate();
			if (idbPredicates.contains(bodyPredicate))
				++numberOfIDBAtomsInBody;
			if (bodyPredicate.equals(predicate))
				containsPredicate = true;
		}
		if (!containsPredicate)
			return PredicateOccurrence.NONE;
		else if (numberOfIDBAtomsInBody == 1)
			return PredicateOccurrence.LINEAR;
		else
			return PredicateOccurrence.NONLINEAR;
	}
	
	/**
	 * Visits the head and every body atom of each rule, so constants anywhere in the rules become
	 * keys of the map.
	 */
	public static void gatherGroundTerms(Repository repository, Collection<Rule> rules, Map<GroundTerm, Integer> groundTermsToIDs) throws SQLException {
		for (Rule rule : rules) {
			gatherGroundTerms(repository, rule.getHeadAtom(), groundTermsToIDs);
			for (int bodyIndex = 0; bodyIndex < rule.getNumberOfBodyAtoms(); ++bodyIndex)
				gatherGroundTerms(repository, rule.getBodyAtom(bodyIndex), groundTermsToIDs);
		}
	}
	
	/**
	 * Puts only the ground terms among the backing table's column terms, each with a null value,
	 * so a term already in the map has its value replaced by null.
	 */
	protected static void gatherGroundTerms(Repository repository, Atom atom, Map<GroundTerm, Integer> groundTermsToIDs) throws SQLException {
		AtomProcessor.BackingTableData backingTableData = repository.getBackingTable(atom);
		for (int columnIndex = 0; columnIndex < backingTableData.getNumberOfColumns(); ++columnIndex) {
			Term term = backingTableData.getTerm(columnIndex);
			if (term instanceof GroundTerm)
				groundTermsToIDs.put((GroundTerm)term, null);
		}
	}
	
}
