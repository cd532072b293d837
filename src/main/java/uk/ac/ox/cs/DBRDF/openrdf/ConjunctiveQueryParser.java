package uk.ac.ox.cs.DBRDF.openrdf;

import java.util.ArrayList;
import java.util.List;

import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.algebra.Distinct;
import org.openrdf.query.algebra.Join;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.ConjunctiveQuery;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Term;
import uk.ac.ox.cs.DBRDF.model.Variable;

/**
 * Parses SPARQL queries into conjunctive queries.
 */
public class ConjunctiveQueryParser
{
	/**
	 * Parses the given query into the corresponding conjunctive query object.
	 * 
	 * @param queryText The query to parse.
	 * @throws MalformedQueryException On an error.
	 */
	public static ConjunctiveQuery parse(final String queryText) throws MalformedQueryException
	{
		// Get the query tuple expression and determine whether it's a DISTINCT
		final SPARQLParser parser = new SPARQLParser();
		final ParsedQuery parsedQuery = parser.parseQuery(queryText, "http://something.com/");
		if (!(parsedQuery instanceof ParsedTupleQuery))
			throw new MalformedQueryException("Only tuple queries are supported so far.");
		TupleExpr queryTupleExpression = parsedQuery.getTupleExpr();
		final boolean distinct;
		if (queryTupleExpression instanceof Distinct)
		{
			queryTupleExpression = ((Distinct)queryTupleExpression).getArg();
			distinct = true;
		}
		else
			distinct = false;
		if (!(queryTupleExpression instanceof Projection))
			throw new MalformedQueryException("Unsupported type of SPARQL query.");
		final Projection projectionTupleExpression = (Projection)queryTupleExpression;
		
		// Get the list of answer variables
		final List<Term> answerTerms = new ArrayList<Term>();
		for (final ProjectionElem projectionElement : projectionTupleExpression.getProjectionElemList().getElements())
		{
			final Variable answerVariable = Variable.create(projectionElement.getSourceName());
			answerTerms.add(answerVariable);
		}
		
		// Parse out all the statement patterns
		final List<Atom> atoms = new ArrayList<Atom>();
		processTupleExpression(atoms, projectionTupleExpression.getArg());
		
		// Return the conjunctive query
		return ConjunctiveQuery.create(distinct, answerTerms.toArray(new Term[answerTerms.size()]), atoms.toArray(new Atom[atoms.size()]));
	}
	
	/**
	 * Recursively processes the tuple expressions and extracts statement patterns into the list of predicates.
	 * 
	 * @param atoms The list where new atoms will get added.
	 * @param tupleExpression The expression to process.
	 * @throws MalformedQueryException On an error.
	 */
	protected static void processTupleExpression(final List<Atom> atoms, final TupleExpr tupleExpression) throws MalformedQueryException
	{
		// If it is a statement pattern, simply add it the result set
		if (tupleExpression instanceof StatementPattern)
		{
			final Atom atom = statementPattern2Atom((StatementPattern)tupleExpression);
			atoms.add(atom);
		}
		
		// If it is a join expression, recursively process both arguments
		else if (tupleExpression instanceof Join)
		{
			final Join joinExpression = (Join)tupleExpression;
			processTupleExpression(atoms, joinExpression.getLeftArg());
			processTupleExpression(atoms, joinExpression.getRightArg());
		}
		
		// Unknown expression type, throw an exception
		else
			throw new MalformedQueryException("Unsupported type of SPARQL query.");
	}
	
	/**
	 * Converts the given statement pattern into an RDF atom.
	 * 
	 * @param statementPattern The statement pattern to convert.
	 * @return The ready constructed atom.
	 */
	protected static Atom statementPattern2Atom(final StatementPattern statementPattern)
	{
		// Process the subject, predicate and object
		final Term subject = var2Term(statementPattern.getSubjectVar());
		final Term predicate = var2Term(statementPattern.getPredicateVar());
		final Term object = var2Term(statementPattern.getObjectVar());
		
		// Create the resulting atom
		final Atom atom = Atom.create(Predicate.INTERNAL_RDF, subject, predicate, object);
		return atom;
	}
	
	/**
	 * Converts the given var into a DBRDF term.
	 * 
	 * @param var The var to process.
	 * @return The result term. Anonymous variables get converted to ground terms; other variables get converted to {@link Variable} terms.
	 */
	protected static Term var2Term(final Var var)
	{
		// Simple case for anonymous variables
		if (var.isAnonymous())
			return RDFImporter.toGroundTerm(var.getValue());
		
		// Other variables get converted to DBRDF variable representation
		else
			return Variable.create(var.getName());
	}
}
