package uk.ac.ox.cs.DBRDF.openrdf;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFHandlerBase;
import org.openrdf.rio.turtle.TurtleParser;

import uk.ac.ox.cs.DBRDF.model.BlankNode;
import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.model.Individual;
import uk.ac.ox.cs.DBRDF.repository.Importer;
import uk.ac.ox.cs.DBRDF.repository.Repository;

/**
 * An RDF handler that imports the content of the RDF document to the given importer.
 */
public class RDFImporter extends RDFHandlerBase
{
	/**
	 * The importer used to import data into the repository.
	 */
	protected final Importer m_importer;
	
	/**
	 * Flag of whether the import progress will be reported to the console.
	 */
	protected final boolean m_reportProgress;
	
	/**
	 * If the {@link #m_reportProgress} is enabled, this is the amount of triples that are already processed.
	 */
	protected long m_processedTuples;
	
	/**
	 * The moment when the import has started.
	 */
	protected long m_startTime;
	
	/**
	 * The moment when last progress report was generated.
	 */
	protected long m_lastReportTime;
	
	/**
	 * Constructor.
	 */
	public RDFImporter(final Importer importer, final boolean reportProgress)
	{
		m_importer = importer;
		m_reportProgress = reportProgress;
	}

	/**
	 * Reporting statistics and starting the import.
	 */
	public void startRDF() throws RDFHandlerException
	{
		if (m_reportProgress)
		{
			m_processedTuples = 0;
			m_lastReportTime = System.currentTimeMillis();
			m_startTime = m_lastReportTime;
		}
		try
		{
			m_importer.startImport();
		}
		catch (SQLException e)
		{
			final RDFHandlerException error = new RDFHandlerException("Error while starting the import.");
			error.initCause(e);
			throw error;
		}
	}
	
	/**
	 * Processing a single statement, importing the triple.
	 */
	public void handleStatement(Statement statement) throws RDFHandlerException
	{
		// Convert all the parts into ground terms
		try
		{
			final GroundTerm subject = toGroundTerm(statement.getSubject());
			final GroundTerm predicate = toGroundTerm(statement.getPredicate());
			final GroundTerm object = toGroundTerm(statement.getObject());
			m_importer.importTriple(subject, predicate, object);
		}
		catch (SQLException e)
		{
			final RDFHandlerException error = new RDFHandlerException("Error while importing a statement.");
			error.initCause(e);
			throw error;
		}
		
		// Update statistics
		if (m_reportProgress)
		{
			m_processedTuples++;
			if (m_processedTuples % 100000 == 0)
			{
				final long now = System.currentTimeMillis();
				System.out.println(new StringBuilder("Processed ").append(m_processedTuples)
						.append(" tuples in ").append(now - m_startTime)
						.append("ms, last 100000 in ").append(now - m_lastReportTime)
						.append("ms.").toString());
				m_lastReportTime = now;
			}
		}
	}

	/**
	 * Converts the RDF value into Ground term.
	 * 
	 * @param value The value to convert.
	 * @return The converted ground term.
	 */
	protected static GroundTerm toGroundTerm(final Value value)
	{
		// Convert nodes.
		if (value instanceof org.openrdf.model.URI)
			return Individual.create(value.toString());
		
		// Convert literals, handle data types
		if (value instanceof org.openrdf.model.Literal)
		{
			final org.openrdf.model.Literal literal = (org.openrdf.model.Literal)value;
			org.openrdf.model.URI datatypeReference = literal.getDatatype();
			
			// Explicitly mentioned datatype
			if (datatypeReference != null)
				return uk.ac.ox.cs.DBRDF.model.Literal.create(literal.getLabel(), datatypeReference.toString());
			
			// Explicitly mentioned language tag
			final String languageTag = literal.getLanguage();
			if (languageTag != null)
				return uk.ac.ox.cs.DBRDF.model.Literal.create(literal.getLabel() + '@' + languageTag, "http://www.w3.org/1999/02/22-rdf-syntax-ns#text");
			
			// Using implicit xsd:string data type
			return uk.ac.ox.cs.DBRDF.model.Literal.create(literal.getLabel(), "http://www.w3.org/2001/XMLSchema#string");
		}
		
		// Convert blank nodes.
		if (value instanceof org.openrdf.model.BNode)
		{
			return BlankNode.create(((org.openrdf.model.BNode)value).getID());
		}
		
		// Unrecognised value type.
		throw new IllegalArgumentException("Unsupported value type enountered.");
	}
	
	/**
	 * Finishing the import and reporting statistics.
	 */
	public void endRDF() throws RDFHandlerException
	{
		try
		{
			m_importer.finishImport();
		}
		catch (SQLException e)
		{
			final RDFHandlerException error = new RDFHandlerException("Error while finishing the import.");
			error.initCause(e);
			throw error;
		}
		if (m_reportProgress)
		{
			final long now = System.currentTimeMillis();
			System.out.println(new StringBuilder("Processed ").append(m_processedTuples)
					.append(" tuples in ").append(now - m_startTime).append("ms.").toString());
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Static utility function
	//

	/**
	 * Imports the given input stream to the given repository, using a turtle parser.
	 * 
	 * @param inputStream The input stream to be imported.
	 * @param repository The repository to import data into.
	 * @throws RDFParseException On an error reading or processing the RDF data.
	 */
	public static void importRDF(final InputStream inputStream, final Repository repository, final boolean reportProgress) throws RDFParseException
	{
		try
		{
			final Importer importer = repository.createImporter();
			try
			{
				// Initialise the parser
				final TurtleParser turtleParser = new TurtleParser();
				turtleParser.setRDFHandler(new RDFImporter(importer, reportProgress));
				turtleParser.parse(inputStream, "http://unknown.com/");
			}
			finally
			{
				importer.close();
			}
		}
		catch (IOException e)
		{
			final RDFParseException error = new RDFParseException("Error parsing the RDF file.");
			error.initCause(e);
			throw error;
		}
		catch (RDFHandlerException e)
		{
			final RDFParseException error = new RDFParseException("Error parsing the RDF file.");
			error.initCause(e);
			throw error;
		}
		catch (SQLException e)
		{
			final RDFParseException error = new RDFParseException("Error parsing the RDF file.");
			error.initCause(e);
			throw error;
		}
	}
}
