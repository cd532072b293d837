/*
 * Builds rule sets from unary rules over the single variable X. It checks the Datalog text that
 * RuleSet prints, and how ComponentSet orders and links the components it computes from the rules'
 * dependencies.
 */
package uk.ac.ox.cs.DBRDF.reasoning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Rule;
import uk.ac.ox.cs.DBRDF.model.Variable;

/**
 * The prefixes that a rule set prints with, and the order of the components that it is split into.
 */
public class RuleSetTest {
	
	/**
	 * A single variable is shared by every atom, so each rule is unary and only the predicates
	 * differ.
	 */
	protected static final Variable X = Variable.create("X");
	
	/**
	 * Every predicate gets arity 1, and the body atoms keep the order in which they are given.
	 */
	protected static Rule rule(String head, String... body) {
		Atom[] bodyAtoms = new Atom[body.length];
		for (int index = 0; index < body.length; ++index)
			bodyAtoms[index] = Atom.create(Predicate.create(body[index], 1), X);
		return Rule.create(Atom.create(Predicate.create(head, 1), X), bodyAtoms);
	}
	
	/**
	 * Collects the head predicate IRIs of a component's rules. The assertions compare these as
	 * sets, so the order of the rules does not matter.
	 */
	protected static Set<String> iris(ComponentSet.Component component) {
		Set<String> result = new LinkedHashSet<String>();
		for (Rule rule : component.getRules())
			result.add(rule.getHeadAtom().getPredicate().getIRI());
		return result;
	}

	@Test
	public void prefixNamesAreGivenInTurnAndSkipKnownNamespaces() {
		RuleSet ruleSet = new RuleSet();
		// owl:Thing uses the predeclared owl: prefix. The new namespaces are expected to become
		// a1: and a2: in the order they first appear.
		ruleSet.addRule(rule("http://a.org/onto#C", "http://www.w3.org/2002/07/owl#Thing", "http://b.org/terms/D"));
		// urn:G has no '#' or '/', and '$' is not a local-name character in
		// Prefixes.abbreviateIRI. Both are expected printed in full inside angle brackets.
		ruleSet.addRule(rule("http://a.org/onto#E", "http://b.org/terms/F", "urn:G", "http://a.org/onto#H$old"));
		StringWriter buffer = new StringWriter();
		PrintWriter writer = new PrintWriter(buffer);
		// The expected output is the six standard prefixes, the two guessed ones, a blank line,
		// and then the rules.
		ruleSet.printAsDatalog(writer);
		writer.flush();
		assertEquals(Arrays.asList(
			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>",
			"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>",
			"PREFIX owl: <http://www.w3.org/2002/07/owl#>",
			"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>",
			"PREFIX swrl: <http://www.w3.org/2003/11/swrl#>",
			"PREFIX swrlb: <http://www.w3.org/2003/11/swrlb#>",
			"PREFIX a1: <http://a.org/onto#>",
			"PREFIX a2: <http://b.org/terms/>",
			"",
			"a1:C(X) :- owl:Thing(X), a2:D(X) .",
			"a1:E(X) :- a2:F(X), <urn:G>(X), <http://a.org/onto#H$old>(X) ."), Arrays.asList(buffer.toString().split("\\R")));
	}

	@Test
	public void componentsComeAfterTheComponentsTheyDependOn() {
		// the rules are given against the order of their dependencies; C and D depend on each other
		RuleSet ruleSet = new RuleSet();
		// Each head depends on its body predicates: F on E and B, E on D, D on C, C on D and B,
		// and B on A.
		ruleSet.addRule(rule("F", "E", "B"));
		ruleSet.addRule(rule("E", "D"));
		ruleSet.addRule(rule("D", "C"));
		ruleSet.addRule(rule("C", "D", "B"));
		ruleSet.addRule(rule("B", "A"));
		// Four components are expected: {B}, {C, D}, {E} and {F}.
		ComponentSet componentSet = new ComponentSet(ruleSet);
		assertEquals(4, componentSet.getNumberOfComponents());
		assertEquals(Collections.singleton("B"), iris(componentSet.getComponent(0)));
		assertEquals(new LinkedHashSet<String>(Arrays.asList("D", "C")), iris(componentSet.getComponent(1)));
		assertEquals(Collections.singleton("E"), iris(componentSet.getComponent(2)));
		assertEquals(Collections.singleton("F"), iris(componentSet.getComponent(3)));
		// Each component's index must match its position. Every preceding link must point to an
		// earlier index and be mirrored by a succeeding link.
		for (int index = 0; index < componentSet.getNumberOfComponents(); ++index) {
			ComponentSet.Component component = componentSet.getComponent(index);
			assertEquals(index, component.getComponentIndex());
			for (ComponentSet.Component preceding : component.getPrecedingComponents()) {
				assertTrue(preceding.getComponentIndex() < index);
				assertTrue(preceding.getSucceedingComponents().contains(component));
			}
		}
		// the component without rules for A is left out
		assertEquals(new LinkedHashSet<ComponentSet.Component>(Arrays.asList(componentSet.getComponent(1), componentSet.getComponent(3))), componentSet.getComponent(0).getSucceedingComponents());
		// F's preceding components are only those its rule reads directly, B and E; the component
		// of C and D is not included.
		assertEquals(new LinkedHashSet<ComponentSet.Component>(Arrays.asList(componentSet.getComponent(0), componentSet.getComponent(2))), componentSet.getComponent(3).getPrecedingComponents());
	}

}
