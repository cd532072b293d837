/*
 * Maps OWL API objects into this reasoner's model. Classes become unary predicates and properties
 * binary ones, each named by its IRI. Individuals and datatypes become ground terms, and literals
 * keep their lexical form with a datatype IRI. SubclassTranslator calls these static methods while
 * it builds rule bodies.
 */
package uk.ac.ox.cs.DBRDF.owl2rl;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataPropertyExpression;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLObjectInverseOf;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;

import uk.ac.ox.cs.DBRDF.Prefixes;
import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.BlankNode;
import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.model.Individual;
import uk.ac.ox.cs.DBRDF.model.Literal;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Term;

/**
 * Turns OWL API objects into predicates, terms and atoms.
 */
public class OWLHelper {
	
	public static Predicate S(OWLClass owlClass) {
		return Predicate.create(owlClass.getIRI().toString(), 1); 
	}
	
	/**
	 * Anonymous individuals become blank nodes with any leading "_:" dropped, so an ID "_:b1"
	 * names the blank node "b1".
	 */
	public static GroundTerm S(OWLIndividual individual) {
		if (individual.isNamed())
			return Individual.create(individual.asOWLNamedIndividual().getIRI().toString()); 
		String id = individual.asOWLAnonymousIndividual().getID().getID(); 
		return BlankNode.create(id.startsWith("_:") ? id.substring(2) : id); 
	}
	
	/**
	 * @return the literal as RDFImporter makes it from data.
	 */
	public static Literal S(OWLLiteral literal) {
		// The tag test comes first and joins lexical form and tag, so "chat" tagged fr becomes
		// "chat@fr" with the rdf text type.
		if (literal.hasLang())
			return Literal.create(literal.getLiteral() + '@' + literal.getLang(), Prefixes.RDF_NAMESPACE + "text"); 
		if (literal.isRDFPlainLiteral())
			return Literal.create(literal.getLiteral(), Prefixes.XSD_NAMESPACE + "string"); 
		return Literal.create(literal.getLiteral(), literal.getDatatype().getIRI().toString()); 
	}
	
	/**
	 * An inverse swaps the arguments, so the inverse of R on (a, b) yields R(b, a); simplifying
	 * first collapses double inverses.
	 */
	public static Atom A(OWLObjectPropertyExpression property, Term subject, Term object) {
		property = property.getSimplified(); 
		if (property instanceof OWLObjectInverseOf)
			return A(((OWLObjectInverseOf)property).getInverse(), object, subject); 
		return Atom.create(Predicate.create(property.asOWLObjectProperty().getIRI().toString(), 2), subject, object); 
	}
	
	public static Atom A(OWLDataPropertyExpression property, Term subject, Term object) {
		return Atom.create(Predicate.create(property.asOWLDataProperty().getIRI().toString(), 2), subject, object); 
	}
	
	/**
	 * The datatype's IRI is used as an individual term, not as a predicate.
	 */
	public static Individual E(OWLDatatype datatype) {
		return Individual.create(datatype.getIRI().toString()); 
	}
	
}
