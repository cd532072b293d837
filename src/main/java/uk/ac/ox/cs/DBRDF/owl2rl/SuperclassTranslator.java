package uk.ac.ox.cs.DBRDF.owl2rl;

import java.util.Collection;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLClassExpressionVisitor;
import org.semanticweb.owlapi.model.OWLDataAllValuesFrom;
import org.semanticweb.owlapi.model.OWLDataComplementOf;
import org.semanticweb.owlapi.model.OWLDataExactCardinality;
import org.semanticweb.owlapi.model.OWLDataHasValue;
import org.semanticweb.owlapi.model.OWLDataIntersectionOf;
import org.semanticweb.owlapi.model.OWLDataMaxCardinality;
import org.semanticweb.owlapi.model.OWLDataMinCardinality;
import org.semanticweb.owlapi.model.OWLDataOneOf;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLDataRangeVisitor;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLDataUnionOf;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLDatatypeRestriction;
import org.semanticweb.owlapi.model.OWLFacetRestriction;
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectComplementOf;
import org.semanticweb.owlapi.model.OWLObjectExactCardinality;
import org.semanticweb.owlapi.model.OWLObjectHasSelf;
import org.semanticweb.owlapi.model.OWLObjectHasValue;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectMaxCardinality;
import org.semanticweb.owlapi.model.OWLObjectMinCardinality;
import org.semanticweb.owlapi.model.OWLObjectOneOf;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectUnionOf;

import uk.ac.ox.cs.DBRDF.ReasonerException;
import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Literal;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Term;
import uk.ac.ox.cs.DBRDF.model.Variable;

/**
 * Translates the superclass side of an axiom into rules whose head comes from the superclass
 * expression and whose body is supplied by the caller. Forms that cannot be written as such rules
 * are reported through unsupportedClassExpression or unsupportedDataRange, and no rule is produced
 * for them.
 */
public class SuperclassTranslator implements OWLClassExpressionVisitor, OWLDataRangeVisitor {
	
	protected final AxiomStorage m_axiomStorage; 
	protected final OWLAxiom m_axiom; 
	protected final Collection<ReasonerException> m_errors; 
	protected final VariableSupply m_variableSupply; 
	/**
	 * The term x and the body that the current expression is asserted for. They are null before
	 * the first generateRules call and are restored after each call, so they are meaningful only
	 * inside a visit method.
	 */
	protected Term m_forTerm; 
	protected BodyExpression m_forBodyExpression; 

	/**
	 * The errors collection may be null. In that case unsupported expressions produce no rule and
	 * are not reported anywhere.
	 */
	protected SuperclassTranslator(AxiomStorage axiomStorage, OWLAxiom axiom, Collection<ReasonerException> errors, VariableSupply variableSupply) {
		m_axiomStorage = axiomStorage; 
		m_axiom = axiom; 
		m_errors = errors; 
		m_variableSupply = variableSupply; 
	}
	
	public void generateRules(OWLClassExpression superClassExpression, Term forTerm, BodyExpression forBodyExpression) {
		// Nested expressions such as intersections and AllValuesFrom call generateRules again and
		// overwrite both fields. The old values are restored in finally so that later sibling
		// operands, and the outer caller, see their own term and body again, even if a visit
		// throws.
		Term currentForTerm = m_forTerm; 
		BodyExpression currentForBodyExpression = m_forBodyExpression; 
		m_forTerm = forTerm; 
		m_forBodyExpression = forBodyExpression; 
		try {
			superClassExpression.accept(this); 
		} finally {
			m_forTerm = currentForTerm; 
			m_forBodyExpression = currentForBodyExpression; 
		}
	}

	/**
	 * Same save and restore as the class-expression overload, because data and class expressions
	 * share the two fields.
	 */
	public void generateRules(OWLDataRange superDataRange, Term forTerm, BodyExpression forBodyExpression) {
		Term currentForTerm = m_forTerm; 
		BodyExpression currentForBodyExpression = m_forBodyExpression; 
		m_forTerm = forTerm; 
		m_forBodyExpression = forBodyExpression; 
		try {
			superDataRange.accept(this); 
		} finally {
			m_forTerm = currentForTerm; 
			m_forBodyExpression = currentForBodyExpression; 
		}
	}
	
	protected void unsupportedClassExpression(OWLClassExpression classExpression) {
		if (m_errors != null)
			m_errors.add(new ReasonerException("UNSUPPORTED_EXPRESSION_IN_AXIOM", classExpression, m_axiom)); 
	}

	protected void unsupportedDataRange(OWLDataRange dataRange) {
		if (m_errors != null)
			m_errors.add(new ReasonerException("UNSUPPORTED_EXPRESSION_IN_AXIOM", dataRange, m_axiom)); 
	}

	/**
	 * owl:Thing is skipped because every term is already in it, so a rule with that head would add
	 * nothing.
	 */
	@Override
	public void visit(OWLClass ce) {
		// ce(x) <- body, where x denotes m_forTerm
		if (!ce.isTopEntity()) {
			Atom head = Atom.create(OWLHelper.S(ce), m_forTerm); 
			m_forBodyExpression.getRules(m_axiomStorage, head); 
		}
	}

	@Override
	public void visit(OWLObjectIntersectionOf ce) {
		// part of superClassExpression <- (super1 AND super2 AND ... AND superN)
		for (OWLClassExpression operand : ce.getOperands())
			generateRules(operand, m_forTerm, m_forBodyExpression); 
	}

	@Override
	public void visit(OWLObjectUnionOf ce) {
		// superClassExpression <- (super1 OR super2 OR ... OR superN)
		unsupportedClassExpression(ce); 
		return; 
	}

	/**
	 * A complement in the head becomes a constraint: body & operand(x) -> FALSE. The operand is
	 * translated as a body expression, so it must be a form that SubclassTranslator accepts.
	 */
	@Override
	public void visit(OWLObjectComplementOf ce) {
		// useless FALSE <- otherCE(x)
		SubclassTranslator subclassTranslator = new SubclassTranslator(m_axiom, m_errors, m_variableSupply); 
		// A null result means no body could be built for the operand, and no rule is emitted.
		BodyExpression currentBodyExpression = subclassTranslator.getBodyExpressionFor(ce.getOperand(), m_forTerm, m_forBodyExpression); 
		if (currentBodyExpression != null)
			currentBodyExpression.getRules(m_axiomStorage, Atom.FALSE); 
		return; 
	}

	@Override
	public void visit(OWLObjectOneOf ce) {
		// superClassExpression <- (x = a1 OR x = a2 OR ... OR x = aN), where x denotes m_forTerm
		unsupportedClassExpression(ce); 
		return; 
	}

	@Override
	public void visit(OWLObjectSomeValuesFrom ce) {
		// superClassExpression <- R(x, y) & fillerClassExpression(y), where x denotes m_forTerm
		unsupportedClassExpression(ce); 
		return; 
	}

	/**
	 * The fresh variable keeps y from clashing with variables already in the body. For example,
	 * with body C(x), A ⊑ ∀R.D gives D(y) <- R(x, y) & C(x).
	 */
	@Override
	public void visit(OWLObjectAllValuesFrom ce) {
		// fillerClass(y) <- body & R(x, y), for some fresh y, where x denotes m_forTerm 
		Variable newVariable = m_variableSupply.nextFreshVariable(); 
		
		BodyExpression currentBodyExpression = m_forBodyExpression; 
		currentBodyExpression = currentBodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, newVariable)); 
		
		generateRules(ce.getFiller(), newVariable, currentBodyExpression); 
	}

	@Override
	public void visit(OWLObjectHasValue ce) {
		// property(x, individual) <- body, where x denotes m_forTerm
		Atom head = OWLHelper.A(ce.getProperty(), m_forTerm, OWLHelper.S(ce.getValue())); 
		m_forBodyExpression.getRules(m_axiomStorage, head); 
	}

	@Override
	public void visit(OWLObjectHasSelf ce) {
		// property(x, x) <- body, where x denotes m_forTerm
		Atom head = OWLHelper.A(ce.getProperty(), m_forTerm, m_forTerm); 
		m_forBodyExpression.getRules(m_axiomStorage, head); 
	}

	@Override
	public void visit(OWLObjectMinCardinality ce) {
		// superClassExpression <- (R(x, y_1) & fillerClassExpression(y_1)& R(x, y_2) & fillerClassExpression(y_2) & ... & R(x, y_n) & fillerClassExpression(y_n))
		// plus y_i != y_j for i != j, if n > 1, where x denotes m_forTerm
		unsupportedClassExpression(ce); 
		return; 
	}

	@Override
	public void visit(OWLObjectMaxCardinality ce) {
		// Only cardinalities 0 and 1 are translated. From 2 upward, the expression is reported as
		// unsupported.
		if (ce.getCardinality() == 0) {
			// FALSE <- (R(x, y) & fillerClassExpression(y)), where x denotes m_forTerm 
			Variable Y = m_variableSupply.nextFreshVariable(); 
			
			BodyExpression currentBodyExpression = m_forBodyExpression; 
			// A top filler adds no atom, so the body is just R(x, y) plus the incoming body.
			if (!ce.getFiller().isTopEntity()) {
				SubclassTranslator subclassTranslator = new SubclassTranslator(m_axiom, m_errors, m_variableSupply); 
				currentBodyExpression = subclassTranslator.getBodyExpressionFor(ce.getFiller(), Y, currentBodyExpression); 
				
				// The filler could not be expressed as a body, so the whole rule is dropped.
				if (currentBodyExpression == null) return; 
			}
			currentBodyExpression = currentBodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, Y)); 
			
			currentBodyExpression.getRules(m_axiomStorage, Atom.FALSE); 
		} else
		if (ce.getCardinality() == 1) {
			// y_1 = y_2 <- (R(x, y_1) & fillerClassExpression(y_1) & R(x, y_2) & fillerClassExpression(y_2)), where x denotes m_forTerm
			Variable Y1 = m_variableSupply.nextFreshVariable(); 
			Variable Y2 = m_variableSupply.nextFreshVariable(); 
			
			BodyExpression currentBodyExpression = m_forBodyExpression; 
			if (!ce.getFiller().isTopEntity()) {
				SubclassTranslator subclassTranslator = new SubclassTranslator(m_axiom, m_errors, m_variableSupply); 
				
				currentBodyExpression = subclassTranslator.getBodyExpressionFor(ce.getFiller(), Y1, currentBodyExpression); 
				if (currentBodyExpression == null) return; 
				
				// This call extends the body that already contains filler(Y1), so both filler
				// constraints end up in the same rule.
				currentBodyExpression = subclassTranslator.getBodyExpressionFor(ce.getFiller(), Y2, currentBodyExpression); 
				if (currentBodyExpression == null) return; 
			}
			currentBodyExpression = currentBodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, Y1)); 
			currentBodyExpression = currentBodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, Y2)); 

			// The head is SAME_AS(Y1, Y2) rather than FALSE, so two successors are merged instead
			// of causing an inconsistency.
			currentBodyExpression.getRules(m_axiomStorage, Atom.create(Predicate.SAME_AS, Y1, Y2)); 
		} else {
			// superClassExpression <- (R(x, y_1) & fillerClassExpression(y_1) & R(x, y_2) & fillerClassExpression(y_2) & ... & R(x, y_n) & fillerClassExpression(y_n))
			// plus y_i = y_j <- (R(x, y_i) & fillerClassExpression(y_i) & R(x, y_j) & fillerClassExpression(y_j)) for i != j, if n > 1, where x denotes m_forTerm
			unsupportedClassExpression(ce); 
		}
		return; 
	}

	@Override
	public void visit(OWLObjectExactCardinality ce) {
		// superClassExpression <- (R(x, y_1) & fillerClassExpression(y_1) & R(x, y_2) & fillerClassExpression(y_2) & ... & R(x, y_n) & fillerClassExpression(y_n))
		// plus y_i = y_j <- (R(x, y_i) & fillerClassExpression(y_i) & R(x, y_j) & fillerClassExpression(y_j)) for i != j, if n > 1, where x denotes m_forTerm
		// plus y_i != y_j for i != j, if n > 1, where x denotes m_forTerm
		unsupportedClassExpression(ce); 
		return; 
	}

	@Override
	public void visit(OWLDataSomeValuesFrom ce) {
		// superClassExpression <- R(x, v) & superDataRange(v)
		unsupportedClassExpression(ce); 
		return; 
	}

	@Override
	public void visit(OWLDataAllValuesFrom ce) {
		// superDataRange(v) <- body & R(x, v), for some fresh v
		Variable newVariable = m_variableSupply.nextFreshVariable(); 

		BodyExpression currentBodyExpression = m_forBodyExpression; 
		currentBodyExpression = currentBodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, newVariable)); 
		
		generateRules(ce.getFiller(), newVariable, currentBodyExpression); 
	}

	@Override
	public void visit(OWLDataHasValue ce) {
		// property(x, constant) <- body
		Atom head = OWLHelper.A(ce.getProperty(), m_forTerm, OWLHelper.S(ce.getValue())); 
		m_forBodyExpression.getRules(m_axiomStorage, head); 
	}

	@Override
	public void visit(OWLDataMinCardinality ce) {
		// superClassExpression(x) <- R(x, v_1) & superDataRange(v_1) & R(x, v_2) & superDataRange(v_2) & ... & R(x, v_n) & superDataRange(v_n)
		// plus v_i != v_j for i != j, if n > 1
		unsupportedClassExpression(ce); 
		return; 
	}

	@Override
	public void visit(OWLDataMaxCardinality ce) {
		// This mirrors the object-property version. The filler is a data range and Y stands for a
		// value.
		if (ce.getCardinality() == 0) {
			// FALSE <- (R(x, y) & fillerDataRange(y))
			Variable Y = m_variableSupply.nextFreshVariable(); 
			
			BodyExpression currentBodyExpression = m_forBodyExpression; 
			if (!ce.getFiller().isTopEntity()) {
				SubclassTranslator subclassTranslator = new SubclassTranslator(m_axiom, m_errors, m_variableSupply); 
				currentBodyExpression = subclassTranslator.getBodyExpressionFor(ce.getFiller(), Y, currentBodyExpression); 
				
				if (currentBodyExpression == null) return; 
			}
			currentBodyExpression = currentBodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, Y)); 
			
			currentBodyExpression.getRules(m_axiomStorage, Atom.FALSE); 
		} else
		if (ce.getCardinality() == 1) {
			// v_1 = v_2 <- R(x, v_1) & superDataRange(v_1) & R(x, v_2) & superDataRange(v_2)
			Variable Y1 = m_variableSupply.nextFreshVariable(); 
			Variable Y2 = m_variableSupply.nextFreshVariable(); 
			
			BodyExpression currentBodyExpression = m_forBodyExpression; 
			if (!ce.getFiller().isTopEntity()) {
				SubclassTranslator subclassTranslator = new SubclassTranslator(m_axiom, m_errors, m_variableSupply); 
				
				currentBodyExpression = subclassTranslator.getBodyExpressionFor(ce.getFiller(), Y1, currentBodyExpression); 
				if (currentBodyExpression == null) return; 
				
				currentBodyExpression = subclassTranslator.getBodyExpressionFor(ce.getFiller(), Y2, currentBodyExpression); 
				if (currentBodyExpression == null) return; 
				}
			currentBodyExpression = currentBodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, Y1)); 
			currentBodyExpression = currentBodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, Y2)); 

			currentBodyExpression.getRules(m_axiomStorage, Atom.create(Predicate.SAME_AS, Y1, Y2)); 
		} else {
			// superClassExpression(x) <- R(x, v_1) & superDataRange(v_1) & R(x, v_2) & superDataRange(v_2) & ... & R(x, v_n) & superDataRange(v_n)
			// plus v_i = v_j <- R(x, v_i) & superDataRange(v_i) & R(x, v_j) & superDataRange(v_j) for i != j, if n > 1
			unsupportedClassExpression(ce); 
		}
		return; 
	}

	@Override
	public void visit(OWLDataExactCardinality ce) {
		// superClassExpression(x) <- R(x, v_1) & superDataRange(v_1) & R(x, v_2) & superDataRange(v_2) & ... & R(x, v_n) & superDataRange(v_n)
		// plus v_i = v_j <- R(x, v_i) & superDataRange(v_i) & R(x, v_j) & superDataRange(v_j) for i != j, if n > 1
		// plus v_i != v_j for i != j, if n > 1
		unsupportedClassExpression(ce); 
		return; 
	}

	/**
	 * The top datatype holds for every value, so no constraint rule is emitted for it.
	 */
	@Override
	public void visit(OWLDatatype dr) {
		// FALSE <- body & notInValueSpace(x, datatype), where x denotes m_forTerm
		if (!dr.isTopDatatype()) {
			Atom atom = Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#notInValueSpace", 2), 
					m_forTerm, 
					OWLHelper.E(dr)); 
			m_forBodyExpression.prepend(atom).getRules(m_axiomStorage, Atom.FALSE); 
		}
	}

	@Override
	public void visit(OWLDataIntersectionOf dr) {
		// part of superDataRange <- (owlDataRange_1(x) AND owlDataRange_2(x) AND ... AND owlDataRange_N(x)), where x denotes m_forTerm 
		for (OWLDataRange operand : dr.getOperands())
			generateRules(operand, m_forTerm, m_forBodyExpression); 
	}

	@Override
	public void visit(OWLDataUnionOf dr) {
		// part of superDataRange(x) <- (owlDataRange_1(x) OR owlDataRange_2(x) OR ... OR owlDataRange_N(x)), where x denotes m_forTerm 
		unsupportedDataRange(dr); 
	}

	@Override
	public void visit(OWLDataComplementOf dr) {
		// part of notSuperDataRange(x) <- owlDataRange
		unsupportedDataRange(dr); 
	}

	@Override
	public void visit(OWLDataOneOf dr) {
		// superDataRange(x) <- (x = literal_1 OR x = literal_2 OR ... OR x = literal_N)
		unsupportedDataRange(dr); 
	}

	/**
	 * This emits one FALSE rule for the base datatype, then one FALSE rule per facet. Each facet
	 * is mapped to a builtin that holds when x violates that facet.
	 */
	@Override
	public void visit(OWLDatatypeRestriction dr) {
		// FALSE <- body & notInValueSpace(x, datatype)
		Atom atom = Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#notInValueSpace", 2), 
				m_forTerm, 
				OWLHelper.E(dr.getDatatype())); 
		// The datatype rule is emitted before, and independently of, the facets. It stays in place
		// even when a facet is unsupported.
		m_forBodyExpression.prepend(atom).getRules(m_axiomStorage, Atom.FALSE); 
		
		// one FALSE rule per facet restriction that x violates
		for (OWLFacetRestriction facetRestriction : dr.getFacetRestrictions()) {
			// Each facet rule is built from m_forBodyExpression itself, not from the body of the
			// previous facet. So every rule contains the base body plus exactly one builtin.
			Literal facetValue = OWLHelper.S(facetRestriction.getFacetValue()); 
			
			switch (facetRestriction.getFacet()) {
				case LENGTH:
					// The length builtins take the facet value first and x second, while the other
					// facets take x first. The order is kept as written for each predicate.
					m_forBodyExpression.prepend(Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#stringNotLength", 2), 
							facetValue, 
							m_forTerm)
						).getRules(m_axiomStorage, Atom.FALSE);
					break; 
					
				case MIN_LENGTH:
					// minLength n is violated when the length of x is below n. For example, with
					// minLength 3, a string of length 2 triggers FALSE.
					m_forBodyExpression.prepend(Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#stringMaxLengthExclusive", 2), 
							facetValue, 
							m_forTerm)
						).getRules(m_axiomStorage, Atom.FALSE);
					break; 

				case MAX_LENGTH:
					m_forBodyExpression.prepend(Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#stringMinLengthExclusive", 2), 
							facetValue, 
							m_forTerm)
						).getRules(m_axiomStorage, Atom.FALSE);
					break; 

				case PATTERN:
					m_forBodyExpression.prepend(Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#notMatches", 2), 
							m_forTerm, 
							facetValue)
						).getRules(m_axiomStorage, Atom.FALSE);
					break; 

				// minInclusive 5 is violated when x < 5, so x = 5 is accepted.
				case MIN_INCLUSIVE:
					m_forBodyExpression.prepend(Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#lessThan", 2), 
							m_forTerm, 
							facetValue)
						).getRules(m_axiomStorage, Atom.FALSE);
					break; 

				// minExclusive 5 is violated when x <= 5, so x = 5 triggers FALSE.
				case MIN_EXCLUSIVE:
					m_forBodyExpression.prepend(Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#lessThanOrEqual", 2), 
							m_forTerm, 
							facetValue)
						).getRules(m_axiomStorage, Atom.FALSE);
					break; 

				case MAX_INCLUSIVE:
					m_forBodyExpression.prepend(Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#greaterThan", 2), 
							m_forTerm, 
							facetValue)
						).getRules(m_axiomStorage, Atom.FALSE);
					break; 

				case MAX_EXCLUSIVE:
					m_forBodyExpression.prepend(Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#greaterThanOrEqual", 2), 
							m_forTerm, 
							facetValue)
						).getRules(m_axiomStorage, Atom.FALSE);
					break; 

				// A digits facet records an error, but the datatype rule and the rules for the
				// other facets are still emitted. Each digits facet adds its own error entry.
				case TOTAL_DIGITS:
				case FRACTION_DIGITS:
					unsupportedDataRange(dr); 
					break; 

				case LANG_RANGE:
					m_forBodyExpression.prepend(Atom.create(Predicate.create("http://www.w3.org/2003/11/swrlb#languageTagNotMatches", 2), 
							m_forTerm, 
							facetValue)
						).getRules(m_axiomStorage, Atom.FALSE);
					break; 
			}
		}
	}
}
