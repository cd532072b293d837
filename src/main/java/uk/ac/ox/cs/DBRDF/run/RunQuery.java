package uk.ac.ox.cs.DBRDF.run;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import uk.ac.ox.cs.DBRDF.model.ConjunctiveQuery;
import uk.ac.ox.cs.DBRDF.openrdf.ConjunctiveQueryParser;
import uk.ac.ox.cs.DBRDF.querying.ConjunctiveQueryBuilder;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.repository.EntityManagerType;
import uk.ac.ox.cs.DBRDF.repository.Repository;

/**
 * Evaluates a conjunctive query over the given repository and prints its answers.
 */
public class RunQuery {
	/**
	 * Performs the functionality of this class.
	 * @param entityManagerType Entity manager type.
	 * @param host Host where the database server resides
	 * @param username Username with which we connect to the database
	 * @param password Password used to connect to the database
	 * @param databaseType Database type (e.g., PostgreSQL)
	 * @param repositoryNamePrefix Name of the repository
	 * @param repositoryType Repository type (e.g., VP or TT)
	 * @param queryText Query text
	 * @param selectIRIs Whether IRIs should be selected or only numeric identifiers
	 * @throws Exception
	 */
	public static void run(EntityManagerType entityManagerType, String host, String username, String password, DatabaseType databaseType, String repositoryNamePrefix, String repositoryType, String queryText, boolean selectIRIs) throws Exception {
		System.out.print("Opening repository " + RunDropImport.getRepositoryString(entityManagerType, host, databaseType, repositoryNamePrefix, repositoryType) + "... ");
		System.out.flush();

		Repository repository = Repository.open(entityManagerType, host, username, password, databaseType, repositoryType, repositoryNamePrefix + '-' + repositoryType);

		System.out.println("DONE");

		// Open a connection to the database
		Connection connection = repository.getConnection();
		try {
			System.out.print("Preprocessing the query... ");
			System.out.flush();
			
			// Parse the query
			ConjunctiveQuery conjunctiveQuery = ConjunctiveQueryParser.parse(queryText);
			
			// Translate the query to SQL
			ConjunctiveQueryBuilder compiledConjunction = new ConjunctiveQueryBuilder(repository, repository.getEntityManager(), conjunctiveQuery);
			
			StringBuilder builder = new StringBuilder();
			compiledConjunction.toSQL(connection, builder, selectIRIs, null);
			// Get the resulting query text
			String querySQL = builder.toString();

			System.out.println("DONE");
			
			// Print the original and the compiled query
			System.out.println();
			System.out.println(queryText);
			System.out.println();
			System.out.println(querySQL);
			System.out.println();
			System.out.println("---------------------------------------------------------------------------------------------------------");
			
			// Create a statement and execute the query
			int numberOfSelectedColumns = compiledConjunction.getNumberOfAnswerTerms();
			int numberOfResults = 0;
			Statement statement = connection.createStatement();
			try {
				ResultSet resultSet = statement.executeQuery(querySQL);
				try {
					while (resultSet.next()) {
						for (int columnIndex = 0; columnIndex < numberOfSelectedColumns; columnIndex++) {
							if (columnIndex != 0) {
								System.out.print("  ");
							}
							
							if (selectIRIs) {
								String lexicalForm = resultSet.getString(2 * columnIndex + 1);
								String datatypeIRI = resultSet.getString(2 * (columnIndex + 1));
								
								if ("internal:individual".equals(datatypeIRI)) {
									System.out.print('<');
									System.out.print(lexicalForm);
									System.out.print('>');
								}
								else if ("internal:bnode".equals(datatypeIRI)) {
									System.out.print("_:");
									System.out.print(lexicalForm);
								}
								else {
									System.out.print('"');
									System.out.print(lexicalForm);
									System.out.print('"');
									
									if (!"http://www.w3.org/2001/XMLSchema#string".equals(datatypeIRI)) {
										System.out.print("^^<");
										System.out.print(datatypeIRI);
										System.out.print('>');
									}
								}
							}
							else
								System.out.print(resultSet.getInt(columnIndex + 1));
						}
						System.out.println();
						++numberOfResults;
					}
				}
				finally {
					resultSet.close();
				}
			}
			finally {
				statement.close();
			}

			System.out.println("---------------------------------------------------------------------------------------------------------");
			
			// Indicate the number of results
			System.out.println("  Number of results: " + numberOfResults);
		}
		finally {
			connection.close();
		}
	}
	
	/**
	 * @param args Command line arguments
	 * @throws Exception in case there was an exception
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 9) {
			System.err.println("Usage: RunImport EntityManagerType Host Username Password DatabaseType RepositoryName RepositoryType Query SelectIRIs");
			return;
		}
		
		EntityManagerType entityManagerType;
		try {
			entityManagerType = EntityManagerType.valueOf(args[0].toUpperCase());
		}
		catch (IllegalArgumentException ex) {
			System.err.println("EntityManagerType should be either \"DIRECT\" or \"IN_MEMORY\".");
			return;
		}
		
		String host = args[1];
		String username = args[2];
		String password = args[3];

		DatabaseType databaseType;
		if (args[4].equalsIgnoreCase("postgresql"))
			databaseType = DatabaseType.get("PostgreSQL");
		else if (args[4].equalsIgnoreCase("monetdb"))
			databaseType = DatabaseType.get("MonetDB");
		else {
			System.err.println("DatabaseType should be either \"PostgreSQL\" or \"MonetDB\".");
			return;
		}

		String repositoryNamePrefix = args[5];

		String repositoryType = args[6];
		if (!repositoryType.equalsIgnoreCase("VP") && !repositoryType.equalsIgnoreCase("TT")) {
			System.err.println("RepositoryType should be either \"VP\" or \"TT\".");
			return;
		}
		
		String queryText = args[7];
		boolean selectIRIs = (args[8].toLowerCase().equals("true"));
		
		run(entityManagerType, host, username, password, databaseType, repositoryNamePrefix, repositoryType, queryText, selectIRIs);
	}
}
