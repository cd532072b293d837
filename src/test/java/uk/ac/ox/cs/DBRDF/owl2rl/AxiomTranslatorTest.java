/*
 * Checks the rules, facts and error reports that AxiomTranslator produces for small ontologies.
 * translate wraps the axioms in a functional-syntax document, renders each rule and fact to text
 * through an anonymous AxiomStorage, and sorts the rules, facts and error lines. Each test
 * compares these sorted lists with expected strings sorted by sorted(), so the order in which
 * output is emitted does not matter. JUnit 4 makes a new instance for each test method, so the
 * three lists start empty in every test.
 */
package uk.ac.ox.cs.DBRDF.owl2rl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.OWLOntology;

import uk.ac.ox.cs.DBRDF.Prefixes;
import uk.ac.ox.cs.DBRDF.ReasonerException;
import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Rule;

/**
 * The rules and facts that each kind of axiom gives, and the axioms and expressions that are reported.
 */
public class AxiomTranslatorTest {
	
	/**
	 * The output is kept as rendered text, so the assertions compare exact strings, including
	 * variable names and the a1: prefix.
	 */
	protected final List<String> m_rules = new ArrayList<String>(); 
	protected final List<String> m_facts = new ArrayList<String>(); 
	protected final List<String> m_errors = new ArrayList<String>(); 
	
	/**
	 * Translates the axioms, given in functional syntax with the prefix ':' for http://ex.org/#, 
	 * and prints rules and facts with the prefix 'a1:' for it.
	 */
	protected void translate(String axioms) throws Exception {
		// The axioms are placed inside a fixed ontology header that declares ':' and 'xsd:'.
		OWLOntology ontology = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(new StringDocumentSource(
			"Prefix(:=<http://ex.org/#>)\nPrefix(xsd:=<http://www.w3.org/2001/XMLSchema#>)\nOntology(<http://ex.org/o>\n" + axioms + "\n)")); 
		final Prefixes prefixes = new Prefixes(); 
		prefixes.declareSemanticWebPrefixes(); 
		prefixes.guessPrefixIRIAndRegisterIfNeeded("http://ex.org/#", "a1:"); 
		List<ReasonerException> errors = new ArrayList<ReasonerException>(); 
		// Every rule or fact is rendered with the same prefixes as soon as the translator adds it.
		new AxiomTranslator(new AxiomStorage() {
			@Override
			public void addRule(Rule rule) {
				StringBuilder builder = new StringBuilder(); 
				rule.toString(builder, prefixes); 
				m_rules.add(builder.toString()); 
			}
			@Override
			public void addAtom(Atom atom) {
				StringBuilder builder = new StringBuilder(); 
				atom.toString(builder, prefixes); 
				m_facts.add(builder.toString()); 
			}
		}, errors).translate(ontology, true); 
		// An error is recorded as its code plus the text of its first argument, which is the
		// offending axiom, expression or rule.
		for (ReasonerException error : errors)
			m_errors.add(error.getErrorCode() + " " + error.getArgument(0)); 
		m_rules.sort(null); 
		m_facts.sort(null); 
		m_errors.sort(null); 
	}
	
	/**
	 * Returns a sorted mutable copy, in the same order as the sorted result lists.
	 */
	protected static List<String> sorted(String... strings) {
		List<String> result = new ArrayList<String>(Arrays.asList(strings)); 
		result.sort(null); 
		return result; 
	}
	
	@Test
	public void classAxioms() throws Exception {
		// Covers intersections with an existential in the subclass, a universal in the superclass,
		// unions, max cardinality one, equivalence and three-way disjointness.
		translate(
			"SubClassOf(ObjectIntersectionOf(:A ObjectSomeValuesFrom(:r :B)) ObjectIntersectionOf(:C ObjectAllValuesFrom(:s :D)))\n" + 
			"SubClassOf(ObjectUnionOf(:E ObjectHasValue(:r :a)) ObjectHasValue(:s :b))\n" + 
			"SubClassOf(DataSomeValuesFrom(:p rdfs:Literal) DataHasValue(:q \"1\"^^xsd:integer))\n" + 
			"SubClassOf(:F ObjectMaxCardinality(1 :r :B))\n" + 
			"EquivalentClasses(:G :H)\n" + 
			"DisjointClasses(:A :B :C)"); 
		// Later operands are prepended to the body, so they appear first. For A ⊓ ∃r.B, A(X) goes
		// in first, then B(X1), then r(X, X1), which prints as r(X, X1), B(X1), A(X).
		// DisjointClasses of three classes gives one rule for each pair, three in all.
		assertEquals(sorted(
			"a1:C(X) :- a1:r(X, X1), a1:B(X1), a1:A(X) .", 
			"a1:D(X2) :- a1:s(X, X2), a1:r(X, X1), a1:B(X1), a1:A(X) .", 
			"a1:s(X, a1:b) :- a1:E(X) .", 
			"a1:s(X, a1:b) :- a1:r(X, a1:a) .", 
			"a1:q(X, \"1\"^^xsd:integer) :- a1:p(X, X1) .", 
			"owl:sameAs(X1, X2) :- a1:r(X, X2), a1:r(X, X1), a1:B(X2), a1:B(X1), a1:F(X) .", 
			"a1:H(X) :- a1:G(X) .", 
			"a1:G(X) :- a1:H(X) .", 
			"owl:Nothing(<internal:false>) :- a1:A(X), a1:B(X) .", 
			"owl:Nothing(<internal:false>) :- a1:A(X), a1:C(X) .", 
			"owl:Nothing(<internal:false>) :- a1:B(X), a1:C(X) ."), m_rules); 
		// The message prints the error list if any errors were reported.
		assertEquals(m_errors.toString(), 0, m_errors.size()); 
	}
	
	@Test
	public void objectPropertyAxioms() throws Exception {
		// Thirteen axioms are translated. Inverses swap the arguments, and the chain links X0 to
		// X3 with the inverse of s reversed.
		translate(
			"SubObjectPropertyOf(:r ObjectInverseOf(:s))\n" + 
			"EquivalentObjectProperties(:r :t)\n" + 
			"InverseObjectProperties(:r :u)\n" + 
			"DisjointObjectProperties(:r :v)\n" + 
			"SubObjectPropertyOf(ObjectPropertyChain(:r ObjectInverseOf(:s) :t) :w)\n" + 
			"ObjectPropertyDomain(:r :A)\n" + 
			"ObjectPropertyRange(:r ObjectIntersectionOf(:B :C))\n" + 
			"FunctionalObjectProperty(:f)\n" + 
			"InverseFunctionalObjectProperty(:g)\n" + 
			"SymmetricObjectProperty(:h)\n" + 
			"AsymmetricObjectProperty(:i)\n" + 
			"TransitiveObjectProperty(:j)\n" + 
			"IrreflexiveObjectProperty(:k)"); 
		// Sixteen rules are expected: the equivalence, the inverse and the range over two
		// conjuncts each give two rules.
		assertEquals(sorted(
			"a1:s(Y, X) :- a1:r(X, Y) .", 
			"a1:t(X, Y) :- a1:r(X, Y) .", 
			"a1:r(X, Y) :- a1:t(X, Y) .", 
			"a1:u(Y, X) :- a1:r(X, Y) .", 
			"a1:r(Y, X) :- a1:u(X, Y) .", 
			"owl:Nothing(<internal:false>) :- a1:r(X, Y), a1:v(X, Y) .", 
			"a1:w(X0, X3) :- a1:r(X0, X1), a1:s(X2, X1), a1:t(X2, X3) .", 
			"a1:A(X) :- a1:r(X, X1) .", 
			"a1:B(X1) :- a1:r(X, X1) .", 
			"a1:C(X1) :- a1:r(X, X1) .", 
			"owl:sameAs(Y, Z) :- a1:f(X, Y), a1:f(X, Z) .", 
			"owl:sameAs(X, Z) :- a1:g(X, Y), a1:g(Z, Y) .", 
			"a1:h(Y, X) :- a1:h(X, Y) .", 
			"owl:Nothing(<internal:false>) :- a1:i(X, Y), a1:i(Y, X) .", 
			"a1:j(X, Z) :- a1:j(X, Y), a1:j(Y, Z) .", 
			"owl:Nothing(<internal:false>) :- a1:k(X, X) ."), m_rules); 
		assertEquals(m_errors.toString(), 0, m_errors.size()); 
	}
	
	@Test
	public void dataPropertyAxiomsAndKeys() throws Exception {
		// HasKey with one object property and one data property gives a single sameAs rule over
		// two A-individuals.
		translate(
			"SubDataPropertyOf(:p :q)\n" + 
			"EquivalentDataProperties(:p :r)\n" + 
			"DisjointDataProperties(:p :s)\n" + 
			"FunctionalDataProperty(:p)\n" + 
			"DataPropertyDomain(:p :A)\n" + 
			"DataPropertyRange(:p rdfs:Literal)\n" + 
			"HasKey(:A (:o) (:p))"); 
		// Seven rules come from seven axioms: the equivalence gives two, and DataPropertyRange
		// with rdfs:Literal gives none.
		assertEquals(sorted(
			"a1:q(X, Y) :- a1:p(X, Y) .", 
			"a1:r(X, Y) :- a1:p(X, Y) .", 
			"a1:p(X, Y) :- a1:r(X, Y) .", 
			"owl:Nothing(<internal:false>) :- a1:p(X, Y), a1:s(X, Y) .", 
			"owl:sameAs(Y, Z) :- a1:p(X, Y), a1:p(X, Z) .", 
			"a1:A(X) :- a1:p(X, X1) .", 
			"owl:sameAs(X, X1) :- a1:A(X), a1:A(X1), a1:o(X, X3), a1:o(X1, X3), a1:p(X, X2), a1:p(X1, X2) ."), m_rules); 
		assertEquals(m_errors.toString(), 0, m_errors.size()); 
	}
	
	@Test
	public void assertionsGiveFactsAndConstraints() throws Exception {
		// Ground assertions become facts. ObjectInverseOf swaps the individuals, the intersection
		// gives a fact for each conjunct, and the anonymous individual _:n is kept.
		translate(
			"ClassAssertion(:A :a)\n" + 
			"ClassAssertion(ObjectIntersectionOf(:B ObjectHasValue(:r :b)) :a)\n" + 
			"ClassAssertion(ObjectAllValuesFrom(:r :C) :a)\n" + 
			"ObjectPropertyAssertion(ObjectInverseOf(:r) :a :b)\n" + 
			"DataPropertyAssertion(:p :a \"x\")\n" + 
			"DataPropertyAssertion(:p :a \"y\"@en)\n" + 
			"DataPropertyAssertion(:p _:n \"2\"^^xsd:integer)\n" + 
			"SameIndividual(:a :b)\n" + 
			"DifferentIndividuals(:a :c)\n" + 
			"NegativeObjectPropertyAssertion(:r :a :c)\n" + 
			"NegativeDataPropertyAssertion(:p :a \"z\")"); 
		// A plain literal gets xsd:string, and a language-tagged literal is expected as
		// "y@en"^^rdf:text. DifferentIndividuals gives a differentFrom fact, not a rule.
		assertEquals(sorted(
			"a1:A(a1:a)", 
			"a1:B(a1:a)", 
			"a1:r(a1:a, a1:b)", 
			"a1:r(a1:b, a1:a)", 
			"a1:p(a1:a, \"x\"^^xsd:string)", 
			"a1:p(a1:a, \"y@en\"^^rdf:text)", 
			"owl:sameAs(a1:a, a1:b)", 
			"a1:p(_:n, \"2\"^^xsd:integer)", 
			"owl:differentFrom(a1:a, a1:c)"), m_facts); 
		// The universal and the two negative assertions are the only axioms here that become
		// rules. Each negative assertion has an owl:Nothing head.
		assertEquals(sorted(
			"a1:C(X) :- a1:r(a1:a, X) .", 
			"owl:Nothing(<internal:false>) :- a1:r(a1:a, a1:c) .", 
			"owl:Nothing(<internal:false>) :- a1:p(a1:a, \"z\"^^xsd:string) ."), m_rules); 
	}
	
	@Test
	public void unsupportedAxiomsExpressionsAndUnsafeRulesAreReported() throws Exception {
		// Mixes unsupported axioms, a universal in the subclass, a datatype other than
		// rdfs:Literal, and owl:Thing as the subclass. owl:Thing adds no body atom, which leaves
		// G(X) with an empty body.
		translate(
			"DisjointUnion(:A :B :C)\n" + 
			"ReflexiveObjectProperty(:r)\n" + 
			"SubClassOf(ObjectAllValuesFrom(:r :A) :B)\n" + 
			"SubClassOf(DataSomeValuesFrom(:p xsd:integer) :B)\n" + 
			"EquivalentClasses(:D ObjectUnionOf(:E ObjectSomeValuesFrom(:r :F)))\n" + 
			"SubClassOf(owl:Thing :G)\n" + 
			"Declaration(Class(:H))\n" + 
			"AnnotationAssertion(rdfs:label :H \"h\")"); 
		// Six errors are expected; the declaration and the annotation produce neither errors nor
		// rules.
		assertEquals(sorted(
			"UNSAFE_RULE_IN_AXIOM <http://ex.org/#G>(X) :-  .", 
			"UNSUPPORTED_AXIOM DisjointUnion(<http://ex.org/#A> <http://ex.org/#B> <http://ex.org/#C> )", 
			"UNSUPPORTED_AXIOM ReflexiveObjectProperty(<http://ex.org/#r>)", 
			"UNSUPPORTED_EXPRESSION_IN_AXIOM ObjectAllValuesFrom(<http://ex.org/#r> <http://ex.org/#A>)", 
			"UNSUPPORTED_EXPRESSION_IN_AXIOM ObjectUnionOf(<http://ex.org/#E> ObjectSomeValuesFrom(<http://ex.org/#r> <http://ex.org/#F>))", 
			"UNSUPPORTED_EXPRESSION_IN_AXIOM xsd:integer"), m_errors); 
		// the direction of the equivalence that OWL 2 RL allows is kept
		assertEquals(sorted(
			"a1:D(X) :- a1:E(X) .", 
			"a1:D(X) :- a1:r(X, X1), a1:F(X1) ."), m_rules); 
	}
	
}
