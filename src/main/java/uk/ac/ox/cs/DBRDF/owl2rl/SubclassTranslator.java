package uk.ac.ox.cs.DBRDF.owl2rl;

import java.util.Collection;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataComplementOf;
import org.semanticweb.owlapi.model.OWLDataHasValue;
import org.semanticweb.owlapi.model.OWLDataIntersectionOf;
import org.semanticweb.owlapi.model.OWLDataOneOf;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLDataRangeVisitorEx;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLDataUnionOf;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLDatatypeRestriction;
import org.semanticweb.owlapi.model.OWLObject;
import org.semanticweb.owlapi.model.OWLObjectHasValue;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectUnionOf;
import org.semanticweb.owlapi.util.OWLClassExpressionVisitorExAdapter;

import uk.ac.ox.cs.DBRDF.ReasonerException;
import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Term;
import uk.ac.ox.cs.DBRDF.model.Variable;

/**
 * Translates the subclass side of an axiom: extends rule bodies with what says that a term is in an expression.
 */
public class SubclassTranslator extends OWLClassExpressionVisitorExAdapter<BodyExpression> implements OWLDataRangeVisitorEx<BodyExpression> {
	
	protected final OWLAxiom m_axiom; 
	protected final Collection<ReasonerException> m_errors; 
	protected final VariableSupply m_variableSupply; 
	protected Term m_forTerm; 
	protected BodyExpression m_forBodyExpression; 

	public SubclassTranslator(OWLAxiom axiom, Collection<ReasonerException> errors, VariableSupply variableSupply) {
		m_axiom = axiom; 
		m_errors = errors; 
		m_variableSupply = variableSupply; 
	}
	
	/**
	 * @return the body extended with what says that the term is in the class expression, or null after reporting an expression that is not supported.
	 */
	public BodyExpression getBodyExpressionFor(OWLClassExpression subClassExpression, Term forTerm, BodyExpression forBodyExpression) {
		Term currentForTerm = m_forTerm; 
		BodyExpression currentForBodyExpression = m_forBodyExpression; 
		m_forTerm = forTerm; 
		m_forBodyExpression = forBodyExpression; 
		try {
			return subClassExpression.accept(this); 
		} finally {
			m_forTerm = currentForTerm; 
			m_forBodyExpression = currentForBodyExpression; 
		}
	}

	/**
	 * @return the body extended with what says that the term is in the data range, or null after reporting a data range that is not supported.
	 */
	public BodyExpression getBodyExpressionFor(OWLDataRange subDataRange, Term forTerm, BodyExpression forBodyExpression) {
		Term currentForTerm = m_forTerm; 
		BodyExpression currentForBodyExpression = m_forBodyExpression; 
		m_forTerm = forTerm; 
		m_forBodyExpression = forBodyExpression; 
		try {
			return subDataRange.accept(this); 
		} finally {
			m_forTerm = currentForTerm; 
			m_forBodyExpression = currentForBodyExpression; 
		}
	}

	protected BodyExpression unsupported(OWLObject expression) {
		if (m_errors != null)
			m_errors.add(new ReasonerException("UNSUPPORTED_EXPRESSION_IN_AXIOM", expression, m_axiom)); 
		return null; 
	}

	@Override
	protected BodyExpression handleDefault(OWLClassExpression ce) {
		return unsupported(ce); 
	}

	@Override
	public BodyExpression visit(OWLClass ce) {
		// body & ce(x), where x denotes m_forTerm; owl:Thing holds everywhere
		if (ce.isOWLThing())
			return m_forBodyExpression; 
		return m_forBodyExpression.prepend(Atom.create(OWLHelper.S(ce), m_forTerm)); 
	}

	@Override
	public BodyExpression visit(OWLObjectIntersectionOf ce) {
		// body & sub1(x) & sub2(x) & ... & subN(x)
		BodyExpression bodyExpression = m_forBodyExpression; 
		for (OWLClassExpression operand : ce.getOperands()) {
			bodyExpression = getBodyExpressionFor(operand, m_forTerm, bodyExpression); 
			if (bodyExpression == null) return null; 
		}
		return bodyExpression; 
	}

	@Override
	public BodyExpression visit(OWLObjectUnionOf ce) {
		// (body & sub1(x)) OR (body & sub2(x)) OR ... OR (body & subN(x))
		BodyExpression result = null; 
		for (OWLClassExpression operand : ce.getOperands()) {
			BodyExpression alternative = getBodyExpressionFor(operand, m_forTerm, m_forBodyExpression); 
			if (alternative == null) return null; 
			result = (result == null ? alternative : result.or(alternative)); 
		}
		return result; 
	}

	@Override
	public BodyExpression visit(OWLObjectSomeValuesFrom ce) {
		// body & R(x, y) & filler(y), for some fresh y
		Variable newVariable = m_variableSupply.nextFreshVariable(); 
		BodyExpression bodyExpression = getBodyExpressionFor(ce.getFiller(), newVariable, m_forBodyExpression); 
		if (bodyExpression == null) return null; 
		return bodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, newVariable)); 
	}

	@Override
	public BodyExpression visit(OWLObjectHasValue ce) {
		// body & R(x, individual)
		return m_forBodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, OWLHelper.S(ce.getValue()))); 
	}

	@Override
	public BodyExpression visit(OWLDataSomeValuesFrom ce) {
		// body & R(x, v) & filler(v), for some fresh v
		Variable newVariable = m_variableSupply.nextFreshVariable(); 
		BodyExpression bodyExpression = getBodyExpressionFor(ce.getFiller(), newVariable, m_forBodyExpression); 
		if (bodyExpression == null) return null; 
		return bodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, newVariable)); 
	}

	@Override
	public BodyExpression visit(OWLDataHasValue ce) {
		// body & R(x, constant)
		return m_forBodyExpression.prepend(OWLHelper.A(ce.getProperty(), m_forTerm, OWLHelper.S(ce.getValue()))); 
	}

	@Override
	public BodyExpression visit(OWLDatatype dr) {
		// rdfs:Literal holds for every value
		if (dr.isTopDatatype())
			return m_forBodyExpression; 
		return unsupported(dr); 
	}

	@Override
	public BodyExpression visit(OWLDataOneOf dr) {
		return unsupported(dr); 
	}

	@Override
	public BodyExpression visit(OWLDataComplementOf dr) {
		return unsupported(dr); 
	}

	@Override
	public BodyExpression visit(OWLDataIntersectionOf dr) {
		return unsupported(dr); 
	}

	@Override
	public BodyExpression visit(OWLDataUnionOf dr) {
		return unsupported(dr); 
	}

	@Override
	public BodyExpression visit(OWLDatatypeRestriction dr) {
		return unsupported(dr); 
	}
}
