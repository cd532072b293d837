/*
 * Holds an insertion-ordered, duplicate-free set of datalog rules. The set can start empty, be
 * copied from another set, or be filled by translating an OWL ontology. Callers can add equality
 * axioms for sameAs and differentFrom, or strip out every rule that mentions sameAs. The rules can
 * be printed as datalog text after PREFIX lines, and the prefixes are generated from the predicate
 * IRIs when the caller gives none.
 */
package uk.ac.ox.cs.DBRDF.reasoning;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLOntology;

import uk.ac.ox.cs.DBRDF.Prefixes;
import uk.ac.ox.cs.DBRDF.ReasonerException;
import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Rule;
import uk.ac.ox.cs.DBRDF.model.Variable;
import uk.ac.ox.cs.DBRDF.owl2rl.AxiomStorage;
import uk.ac.ox.cs.DBRDF.owl2rl.AxiomTranslator;

public class RuleSet
{
    /**
     * Insertion order is kept, so printing follows the order in which rules were added; duplicate
     * rules (per Rule equality) are stored once.
     */
    protected final Set<Rule> m_rules;

    public RuleSet() {
        m_rules = new LinkedHashSet<Rule>();
    }

    public RuleSet(Set<Rule> rules) {
        this();
        m_rules.addAll(rules);
    }

    public RuleSet(OWLOntology ontology, Collection<ReasonerException> errors) {
        this();
        // Only the translator's rules are kept; atoms passed to addAtom are discarded, and
        // translation problems go into the caller's errors collection.
        AxiomTranslator axiomTranslator = new AxiomTranslator(new AxiomStorage() {
            @Override
            public void addRule(Rule rule) {
                RuleSet.this.addRule(rule);
            }

            @Override
            public void addAtom(Atom atom) {
            }

        }, errors);
        axiomTranslator.translate(ontology, true);
    }

    public void addRule(Rule rule) {
        m_rules.add(rule);
    }

    public Set<Rule> getAllRules() {
        return Collections.unmodifiableSet(m_rules);
    }

    /**
     * Neither set is cleared first, so results accumulate into whatever the caller passes. Head
     * predicates go into both sets; body predicates go only into allPredicates.
     */
    public void getPredicates(Set<Predicate> allPredicates, Set<Predicate> idbPredicates) {
        for (Rule rule : m_rules) {
            allPredicates.add(rule.getHeadAtom().getPredicate());
            idbPredicates.add(rule.getHeadAtom().getPredicate());
            for (int index = 0; index < rule.getNumberOfBodyAtoms(); ++index)
                allPredicates.add(rule.getBodyAtom(index).getPredicate());
        }
    }

    /**
     * The predicates are collected before any rule is added here, so the loops below see only
     * predicates from the original rules. Symmetry and transitivity of sameAs are added first.
     */
    public void axiomatizeEqualityIfNeeded() {
        Set<Predicate> allPredicates = new LinkedHashSet<Predicate>();
        Set<Predicate> idbPredicates = new LinkedHashSet<Predicate>();
        getPredicates(allPredicates, idbPredicates);
        if (allPredicates.contains(Predicate.SAME_AS)) {
            Variable X = Variable.create("X");
            Variable Y = Variable.create("Y");
            Variable Z = Variable.create("Z");
            m_rules.add(Rule.create(
                    Atom.create(Predicate.SAME_AS, X, Y),
                    Atom.create(Predicate.SAME_AS, Y, X)));
            m_rules.add(Rule.create(
                    Atom.create(Predicate.SAME_AS, X, Z),
                    Atom.create(Predicate.SAME_AS, X, Y),
                    Atom.create(Predicate.SAME_AS, Y, Z)));
            // Every predicate other than sameAs gets one substitution rule per argument position.
            // For a binary p this gives p(Y,X1) :- p(X0,X1), sameAs(X0,Y) and p(X0,Y) :- p(X0,X1),
            // sameAs(X1,Y).
            for (Predicate predicate : allPredicates) {
                if (Predicate.SAME_AS.equals(predicate))
                    continue;
                Variable[] variables = new Variable[predicate.getArity()];
                for (int index = 0; index < predicate.getArity(); ++index)
                    variables[index] = Variable.create("X" + index);
                for (int index = 0; index < predicate.getArity(); ++index) {
                    Variable oldVariable = variables[index];
                    // The body atom is built before the slot is overwritten with Y. Restoring the
                    // slot afterwards makes each rule replace exactly one argument.
                    Atom body1 = Atom.create(predicate, variables);
                    Atom body2 = Atom.create(Predicate.SAME_AS, oldVariable, Y);
                    variables[index] = Y;
                    Atom head = Atom.create(predicate, variables);
                    m_rules.add(Rule.create(head, body1, body2));
                    variables[index] = oldVariable;
                }
            }
        }
        // Any derived differentFrom fact leads to FALSE, which is the rule's head.
        if (allPredicates.contains(Predicate.DIFFERENT_FROM)) {
            m_rules.add(Rule.create(
                Atom.FALSE,
                Atom.create(Predicate.DIFFERENT_FROM, Variable.create("X"), Variable.create("Y"))
            ));
        }
    }

    /**
     * Removed rules are returned in their original order. Removal goes through the iterator so the
     * set is not changed behind the loop.
     */
    public Set<Rule> removeEqualityRules() {
        Set<Rule> removedRules = new LinkedHashSet<Rule>();
        Iterator<Rule> iterator = m_rules.iterator();
        while (iterator.hasNext()) {
            Rule rule = iterator.next();
            if (containsEquality(rule)) {
                removedRules.add(rule);
                iterator.remove();
            }
        }
        return removedRules;
    }

    protected boolean containsEquality(Rule rule) {
        if (Predicate.SAME_AS.equals(rule.getHeadAtom().getPredicate()))
            return true;
        for (int index = 0; index < rule.getNumberOfBodyAtoms(); ++index)
            if (Predicate.SAME_AS.equals(rule.getBodyAtom(index).getPredicate()))
                return true;
        return false;
    }

    /**
     * Prefixes are derived from this set's own predicates through getAutoPrefixes.
     */
    public void printAsDatalog(PrintWriter writer) {
        Prefixes prefixes = getAutoPrefixes();
        printAsDatalog(writer, prefixes);
    }

    public void printAsDatalog(PrintWriter writer, Prefixes prefixes) {
        for (Map.Entry<String, String> mapping : prefixes.getPrefixNameToPrefixIRIMappings()) {
            writer.print("PREFIX ");
            writer.print(mapping.getKey());
            writer.print(" <");
            writer.print(mapping.getValue());
            writer.println('>');
        }
        writer.println();
        StringBuilder builder = new StringBuilder();
        for (Rule rule : m_rules) {
            // A single builder is reused for all rules and cleared before each one.
            builder.delete(0, builder.length());
            rule.toString(builder, prefixes);
            writer.println(builder.toString());
        }
    }

    /**
     * The standard semantic web prefixes are declared first. After that, candidate names a1:, a2:,
     * and so on are offered for head and body predicate IRIs. Whenever the registration call
     * returns non-null, the current name counts as used and the next free aN: becomes the
     * candidate.
     */
    public Prefixes getAutoPrefixes() {
        Prefixes prefixes = new Prefixes();
        prefixes.declareSemanticWebPrefixes();
        int prefixID = ensureFreePrefixID(prefixes, 1);
        String prefixName = "a" + prefixID + ":";
        for (Rule rule : m_rules) {
            String oldPrefixIRI = prefixes.guessPrefixIRIAndRegisterIfNeeded(rule.getHeadAtom().getPredicate().getIRI(), prefixName);
            if (oldPrefixIRI != null) {
                prefixID = ensureFreePrefixID(prefixes, prefixID);
                prefixName = "a" + prefixID + ":";
            }
            for (int index = 0; index < rule.getNumberOfBodyAtoms(); ++index) {
                oldPrefixIRI = prefixes.guessPrefixIRIAndRegisterIfNeeded(rule.getBodyAtom(index).getPredicate().getIRI(), prefixName);
                if (oldPrefixIRI != null) {
                    prefixID = ensureFreePrefixID(prefixes, prefixID);
                    prefixName = "a" + prefixID + ":";
                }
            }
        }
        return prefixes;
    }

    /**
     * Probes upward from prefixID until a name is free. For example, if a1: and a2: are
     * registered, a start of 1 returns 3.
     */
    protected int ensureFreePrefixID(Prefixes prefixes, int prefixID) {
        while (prefixes.isPrefixNameRegistered("a" + prefixID + ":"))
            ++prefixID;
        return prefixID;
    }

}
