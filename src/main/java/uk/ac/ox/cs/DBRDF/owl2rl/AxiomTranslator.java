/*
 * Turns the logical axioms of an OWL ontology into rules and facts for the wrapped storage.
 * translate records each axiom in m_axiom and then lets it call back the visit method for its
 * kind. The visit methods build atoms with OWLHelper or hand class expressions to
 * SubclassTranslator and SuperclassTranslator, which receive this object as their storage. Rules
 * made here go through addRule, which forwards only those passing the isSafe check. Axiom kinds
 * without a visit method in this class reach handleDefault and are reported, and reports are kept
 * only when an error collection was given.
 */
package uk.ac.ox.cs.DBRDF.owl2rl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyExpression;
import org.semanticweb.owlapi.model.OWLDataPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLDifferentIndividualsAxiom;
import org.semanticweb.owlapi.model.OWLDisjointClassesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointDataPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentDataPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLEquivalentObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLFunctionalDataPropertyAxiom;
import org.semanticweb.owlapi.model.OWLFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLHasKeyAxiom;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLInverseFunctionalObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLInverseObjectPropertiesAxiom;
import org.semanticweb.owlapi.model.OWLIrreflexiveObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLAsymmetricObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLNegativeDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLNegativeObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLPropertyExpression;
import org.semanticweb.owlapi.model.OWLPropertyRange;
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.OWLSubDataPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom;
import org.semanticweb.owlapi.model.OWLSubPropertyChainOfAxiom;
import org.semanticweb.owlapi.model.OWLSymmetricObjectPropertyAxiom;
import org.semanticweb.owlapi.model.OWLTransitiveObjectPropertyAxiom;
import org.semanticweb.owlapi.util.OWLAxiomVisitorAdapter;

import uk.ac.ox.cs.DBRDF.ReasonerException;
import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.ConjunctiveQuery;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Rule;
import uk.ac.ox.cs.DBRDF.model.Term;
import uk.ac.ox.cs.DBRDF.model.Variable;

/**
 * Translates the logical axioms of an OWL 2 RL ontology into rules and facts. An axiom that cannot be
 * translated, and a rule that would not be safe, is reported as a {@link ReasonerException}.
 */
public class AxiomTranslator extends OWLAxiomVisitorAdapter implements AxiomStorage {
	
	/**
	 * These are reused across the fixed-shape rules, each rule binding them on its own; rules
	 * built from class expressions take fresh variables from a VariableSupply instead.
	 */
	protected static final Variable X = Variable.create("X"); 
	protected static final Variable Y = Variable.create("Y"); 
	protected static final Variable Z = Variable.create("Z"); 
	
	protected final AxiomStorage m_axiomStorage; 
	protected final Collection<ReasonerException> m_errors; 
	/**
	 * This is the axiom being translated, set by translate before each visit so that reports and
	 * the class translators can name it; calling accept without setting it first reports the wrong
	 * axiom.
	 */
	protected OWLAxiom m_axiom; 

	public AxiomTranslator(AxiomStorage axiomStorage, Collection<ReasonerException> errors) {
		m_axiomStorage = axiomStorage; 
		m_errors = errors; 
	}
	
	/**
	 * Translates the logical axioms of the ontology, and of its imports closure when includeImports is true.
	 */
	public void translate(OWLOntology ontology, boolean includeImports) {
		// Without imports only the given ontology is read; with them, the axioms of every ontology
		// in the imports closure are translated in turn.
		Set<OWLOntology> ontologies = includeImports ? ontology.getImportsClosure() : Collections.singleton(ontology); 
		for (OWLOntology currentOntology : ontologies)
			for (OWLAxiom axiom : currentOntology.getLogicalAxioms()) {
				// This must come before accept, since the visit methods and the translators they
				// create read m_axiom.
				m_axiom = axiom; 
				axiom.accept(this); 
			}
	}
	
	/**
	 * With no error collection, problems are dropped without a trace and translation carries on.
	 */
	protected void report(String errorCode, Object... arguments) {
		if (m_errors != null)
			m_errors.add(new ReasonerException(errorCode, arguments)); 
	}

	/**
	 * A rule failing the check is reported together with the axiom it came from and never reaches
	 * the storage; later axioms are still translated.
	 */
	@Override
	public void addRule(Rule rule) {
		// safe: every variable of the head stands in the body, as a query's answer variables must
		if (ConjunctiveQuery.create(false, rule.getHeadAtom().getArguments(), rule.getBodyAtoms()).isSafe())
			m_axiomStorage.addRule(rule); 
		else
			report("UNSAFE_RULE_IN_AXIOM", rule, m_axiom); 
	}

	/**
	 * Facts are forwarded without any check.
	 */
	@Override
	public void addAtom(Atom atom) {
		m_axiomStorage.addAtom(atom); 
	}
	
	/**
	 * Each fixed-shape rule goes through here, so it is interned and then checked by addRule.
	 */
	protected void rule(Atom head, Atom... body) {
		addRule(Rule.create(head, body)); 
	}

	/**
	 * Reached for each axiom kind not overridden in this class, such as reflexive properties or
	 * disjoint unions, which are reported rather than translated.
	 */
	@Override
	protected void handleDefault(OWLAxiom axiom) {
		report("UNSUPPORTED_AXIOM", axiom); 
	}
	
	/**
	 * A fresh VariableSupply per call keeps this axiom's variables apart, and its first variable
	 * stands for the shared individual, so SubClassOf(A, B) gives B(x) from A(x). A null body from
	 * the subclass side stops the axiom with no rule.
	 */
	protected void subClassOf(OWLClassExpression subClassExpression, OWLClassExpression superClassExpression) {
		// superClassExpression(x) <- subClassExpression(x)
		VariableSupply variableSupply = new VariableSupply(); 
		Variable variable = variableSupply.nextFreshVariable(); 
		BodyExpression body = new SubclassTranslator(m_axiom, m_errors, variableSupply).getBodyExpressionFor(subClassExpression, variable, new BodyExpression()); 
		if (body != null)
			new SuperclassTranslator(this, m_axiom, m_errors, variableSupply).generateRules(superClassExpression, variable, body); 
	}

	@Override
	public void visit(OWLSubClassOfAxiom axiom) {
		subClassOf(axiom.getSubClass(), axiom.getSuperClass()); 
	}

	@Override
	public void visit(OWLEquivalentClassesAxiom axiom) {
		// Each pair becomes two inclusions, one per direction: three classes give six subClassOf
		// calls.
		List<OWLClassExpression> classExpressions = axiom.getClassExpressionsAsList(); 
		for (int i = 0; i < classExpressions.size(); ++i)
			for (int j = i + 1; j < classExpressions.size(); ++j) {
				subClassOf(classExpressions.get(i), classExpressions.get(j)); 
				subClassOf(classExpressions.get(j), classExpressions.get(i)); 
			}
	}

	@Override
	public void visit(OWLDisjointClassesAxiom axiom) {
		// FALSE <- C_i(x) & C_j(x)
		List<OWLClassExpression> classExpressions = axiom.getClassExpressionsAsList(); 
		// Only pairs i < j, since disjointness is symmetric: three classes give three pairs.
		for (int i = 0; i < classExpressions.size(); ++i)
			for (int j = i + 1; j < classExpressions.size(); ++j) {
				// Both class expressions are translated at the same variable into one body, class
				// j first and class i added to it, so the rule needs one individual in both; a
				// null from either stops the pair.
				VariableSupply variableSupply = new VariableSupply(); 
				Variable variable = variableSupply.nextFreshVariable(); 
				SubclassTranslator subclassTranslator = new SubclassTranslator(m_axiom, m_errors, variableSupply); 
				BodyExpression body = subclassTranslator.getBodyExpressionFor(classExpressions.get(j), variable, new BodyExpression()); 
				if (body != null)
					body = subclassTranslator.getBodyExpressionFor(classExpressions.get(i), variable, body); 
				if (body != null)
					body.getRules(this, Atom.FALSE); 
			}
	}

	/**
	 * Any property that is not an object property expression is treated as a data property.
	 */
	protected static Atom A(OWLPropertyExpression<?, ?> property, Term subject, Term object) {
		if (property instanceof OWLObjectPropertyExpression)
			return OWLHelper.A((OWLObjectPropertyExpression)property, subject, object); 
		return OWLHelper.A((OWLDataPropertyExpression)property, subject, object); 
	}
	
	protected void subPropertyOf(OWLPropertyExpression<?, ?> subProperty, OWLPropertyExpression<?, ?> superProperty) {
		// With sub R and super S this gives S(X, Y) :- R(X, Y), for object and data properties
		// alike.
		rule(A(superProperty, X, Y), A(subProperty, X, Y)); 
	}
	
	protected void equivalentProperties(Collection<? extends OWLPropertyExpression<?, ?>> propertySet) {
		// Copied into a list for index access; pairs i < j get both directions, so n properties
		// yield n(n - 1) rules.
		List<OWLPropertyExpression<?, ?>> properties = new ArrayList<OWLPropertyExpression<?, ?>>(propertySet); 
		for (int i = 0; i < properties.size(); ++i)
			for (int j = i + 1; j < properties.size(); ++j) {
				subPropertyOf(properties.get(i), properties.get(j)); 
				subPropertyOf(properties.get(j), properties.get(i)); 
			}
	}
	
	protected void disjointProperties(Collection<? extends OWLPropertyExpression<?, ?>> propertySet) {
		// FALSE <- R_i(x, y) & R_j(x, y)
		List<OWLPropertyExpression<?, ?>> properties = new ArrayList<OWLPropertyExpression<?, ?>>(propertySet); 
		// Only pairs i < j: three properties give three constraint rules.
		for (int i = 0; i < properties.size(); ++i)
			for (int j = i + 1; j < properties.size(); ++j)
				rule(Atom.FALSE, A(properties.get(i), X, Y), A(properties.get(j), X, Y)); 
	}
	
	/**
	 * Serves object and data properties; for a data property the derived sameAs links two values
	 * of one subject.
	 */
	protected void functional(OWLPropertyExpression<?, ?> property) {
		// y = z <- R(x, y) & R(x, z)
		rule(Atom.create(Predicate.SAME_AS, Y, Z), A(property, X, Y), A(property, X, Z)); 
	}
	
	/**
	 * x and y come from a fresh VariableSupply so the superclass translator can add variables
	 * without clashing. A data range always applies to y; a class expression applies to x for a
	 * domain and to y for a range, so ObjectPropertyRange(p, C) gives C(y) :- p(x, y).
	 */
	protected void domainOrRange(OWLPropertyExpression<?, ?> property, OWLPropertyRange classOrDataRange, boolean isRange) {
		// domain(x) <- R(x, y), or range(y) <- R(x, y)
		VariableSupply variableSupply = new VariableSupply(); 
		Variable x = variableSupply.nextFreshVariable(); 
		Variable y = variableSupply.nextFreshVariable(); 
		BodyExpression body = new BodyExpression().prepend(A(property, x, y)); 
		SuperclassTranslator superclassTranslator = new SuperclassTranslator(this, m_axiom, m_errors, variableSupply); 
		if (classOrDataRange instanceof OWLDataRange)
			superclassTranslator.generateRules((OWLDataRange)classOrDataRange, y, body); 
		else
			superclassTranslator.generateRules((OWLClassExpression)classOrDataRange, isRange ? y : x, body); 
	}

	@Override
	public void visit(OWLSubObjectPropertyOfAxiom axiom) {
		subPropertyOf(axiom.getSubProperty(), axiom.getSuperProperty()); 
	}

	@Override
	public void visit(OWLEquivalentObjectPropertiesAxiom axiom) {
		equivalentProperties(axiom.getProperties()); 
	}

	@Override
	public void visit(OWLInverseObjectPropertiesAxiom axiom) {
		// Both directions are needed: with inverses p and q, p(X, Y) gives q(Y, X) and q(X, Y)
		// gives p(Y, X).
		rule(OWLHelper.A(axiom.getSecondProperty(), Y, X), OWLHelper.A(axiom.getFirstProperty(), X, Y)); 
		rule(OWLHelper.A(axiom.getFirstProperty(), Y, X), OWLHelper.A(axiom.getSecondProperty(), X, Y)); 
	}

	@Override
	public void visit(OWLDisjointObjectPropertiesAxiom axiom) {
		disjointProperties(axiom.getProperties()); 
	}

	@Override
	public void visit(OWLSubPropertyChainOfAxiom axiom) {
		// S(x_0, x_n) <- R_1(x_0, x_1) & ... & R_n(x_n-1, x_n)
		List<OWLObjectPropertyExpression> chain = axiom.getPropertyChain(); 
		// The chain is linked through numbered variables X0 to Xn, named apart from X, Y and Z:
		// the chain R1, R2 with super S gives S(X0, X2) :- R1(X0, X1), R2(X1, X2).
		Atom[] body = new Atom[chain.size()]; 
		for (int index = 0; index < body.length; ++index)
			body[index] = OWLHelper.A(chain.get(index), Variable.create("X" + index), Variable.create("X" + (index + 1))); 
		rule(OWLHelper.A(axiom.getSuperProperty(), Variable.create("X0"), Variable.create("X" + body.length)), body); 
	}

	@Override
	public void visit(OWLObjectPropertyDomainAxiom axiom) {
		domainOrRange(axiom.getProperty(), axiom.getDomain(), false); 
	}

	@Override
	public void visit(OWLObjectPropertyRangeAxiom axiom) {
		domainOrRange(axiom.getProperty(), axiom.getRange(), true); 
	}

	@Override
	public void visit(OWLFunctionalObjectPropertyAxiom axiom) {
		functional(axiom.getProperty()); 
	}

	@Override
	public void visit(OWLInverseFunctionalObjectPropertyAxiom axiom) {
		// Two subjects sharing an object are equated: sameAs(X, Z) :- P(X, Y), P(Z, Y).
		rule(Atom.create(Predicate.SAME_AS, X, Z), OWLHelper.A(axiom.getProperty(), X, Y), OWLHelper.A(axiom.getProperty(), Z, Y)); 
	}

	@Override
	public void visit(OWLSymmetricObjectPropertyAxiom axiom) {
		rule(OWLHelper.A(axiom.getProperty(), Y, X), OWLHelper.A(axiom.getProperty(), X, Y)); 
	}

	@Override
	public void visit(OWLAsymmetricObjectPropertyAxiom axiom) {
		// Any pair linked both ways derives FALSE.
		rule(Atom.FALSE, OWLHelper.A(axiom.getProperty(), X, Y), OWLHelper.A(axiom.getProperty(), Y, X)); 
	}

	@Override
	public void visit(OWLTransitiveObjectPropertyAxiom axiom) {
		// Two steps compose into one: P(X, Y) and P(Y, Z) give P(X, Z).
		rule(OWLHelper.A(axiom.getProperty(), X, Z), OWLHelper.A(axiom.getProperty(), X, Y), OWLHelper.A(axiom.getProperty(), Y, Z)); 
	}

	@Override
	public void visit(OWLIrreflexiveObjectPropertyAxiom axiom) {
		// Only one variable is used, so only self-links match.
		rule(Atom.FALSE, OWLHelper.A(axiom.getProperty(), X, X)); 
	}

	@Override
	public void visit(OWLSubDataPropertyOfAxiom axiom) {
		subPropertyOf(axiom.getSubProperty(), axiom.getSuperProperty()); 
	}

	@Override
	public void visit(OWLEquivalentDataPropertiesAxiom axiom) {
		equivalentProperties(axiom.getProperties()); 
	}

	@Override
	public void visit(OWLDisjointDataPropertiesAxiom axiom) {
		disjointProperties(axiom.getProperties()); 
	}

	@Override
	public void visit(OWLFunctionalDataPropertyAxiom axiom) {
		functional(axiom.getProperty()); 
	}

	@Override
	public void visit(OWLDataPropertyDomainAxiom axiom) {
		domainOrRange(axiom.getProperty(), axiom.getDomain(), false); 
	}

	@Override
	public void visit(OWLDataPropertyRangeAxiom axiom) {
		domainOrRange(axiom.getProperty(), axiom.getRange(), true); 
	}

	@Override
	public void visit(OWLHasKeyAxiom axiom) {
		// x = y <- C(x) & C(y) & P_1(x, z_1) & P_1(y, z_1) & ... & P_n(x, z_n) & P_n(y, z_n)
		VariableSupply variableSupply = new VariableSupply(); 
		// Each key property gets its own fresh z, shared by its x and y atoms, so the two
		// individuals must have a common value for every key property; prepending the y atom and
		// then the x atom puts x's atom first for each property.
		Variable x = variableSupply.nextFreshVariable(); 
		Variable y = variableSupply.nextFreshVariable(); 
		BodyExpression body = new BodyExpression(); 
		for (OWLDataPropertyExpression property : axiom.getDataPropertyExpressions()) {
			Variable z = variableSupply.nextFreshVariable(); 
			body = body.prepend(OWLHelper.A(property, y, z)).prepend(OWLHelper.A(property, x, z)); 
		}
		for (OWLObjectPropertyExpression property : axiom.getObjectPropertyExpressions()) {
			Variable z = variableSupply.nextFreshVariable(); 
			body = body.prepend(OWLHelper.A(property, y, z)).prepend(OWLHelper.A(property, x, z)); 
		}
		SubclassTranslator subclassTranslator = new SubclassTranslator(m_axiom, m_errors, variableSupply); 
		// The key's class is translated twice into the same body, for y and then for x; a null
		// from either stops the axiom.
		body = subclassTranslator.getBodyExpressionFor(axiom.getClassExpression(), y, body); 
		if (body != null)
			body = subclassTranslator.getBodyExpressionFor(axiom.getClassExpression(), x, body); 
		if (body != null)
			body.getRules(this, Atom.create(Predicate.SAME_AS, x, y)); 
	}

	@Override
	public void visit(OWLClassAssertionAxiom axiom) {
		// The individual's term takes the place of a variable, with an empty body, so the class
		// expression is applied to that individual.
		new SuperclassTranslator(this, m_axiom, m_errors, new VariableSupply()).generateRules(axiom.getClassExpression(), OWLHelper.S(axiom.getIndividual()), new BodyExpression()); 
	}

	@Override
	public void visit(OWLObjectPropertyAssertionAxiom axiom) {
		// Assertions become facts through addAtom and skip the rule path.
		addAtom(OWLHelper.A(axiom.getProperty(), OWLHelper.S(axiom.getSubject()), OWLHelper.S(axiom.getObject()))); 
	}

	@Override
	public void visit(OWLDataPropertyAssertionAxiom axiom) {
		addAtom(OWLHelper.A(axiom.getProperty(), OWLHelper.S(axiom.getSubject()), OWLHelper.S(axiom.getObject()))); 
	}

	@Override
	public void visit(OWLNegativeObjectPropertyAssertionAxiom axiom) {
		// A negative assertion becomes a rule with a ground body: FALSE is derived as soon as the
		// asserted pair is present.
		rule(Atom.FALSE, OWLHelper.A(axiom.getProperty(), OWLHelper.S(axiom.getSubject()), OWLHelper.S(axiom.getObject()))); 
	}

	@Override
	public void visit(OWLNegativeDataPropertyAssertionAxiom axiom) {
		rule(Atom.FALSE, OWLHelper.A(axiom.getProperty(), OWLHelper.S(axiom.getSubject()), OWLHelper.S(axiom.getObject()))); 
	}

	@Override
	public void visit(OWLSameIndividualAxiom axiom) {
		List<OWLIndividual> individuals = axiom.getIndividualsAsList(); 
		// One sameAs fact per pair i < j, in one direction only: three individuals give three
		// facts.
		for (int i = 0; i < individuals.size(); ++i)
			for (int j = i + 1; j < individuals.size(); ++j)
				addAtom(Atom.create(Predicate.SAME_AS, OWLHelper.S(individuals.get(i)), OWLHelper.S(individuals.get(j)))); 
	}

	@Override
	public void visit(OWLDifferentIndividualsAxiom axiom) {
		List<OWLIndividual> individuals = axiom.getIndividualsAsList(); 
		// Likewise one differentFrom fact per unordered pair.
		for (int i = 0; i < individuals.size(); ++i)
			for (int j = i + 1; j < individuals.size(); ++j)
				addAtom(Atom.create(Predicate.DIFFERENT_FROM, OWLHelper.S(individuals.get(i)), OWLHelper.S(individuals.get(j)))); 
	}
}
