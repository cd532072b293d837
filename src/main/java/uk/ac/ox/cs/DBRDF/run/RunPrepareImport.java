package uk.ac.ox.cs.DBRDF.run;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;

import uk.ac.ox.cs.DBRDF.openrdf.RDFImportPreparer;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.repository.EntityManagerType;
import uk.ac.ox.cs.DBRDF.repository.Repository;

/**
 * Recreates the given repository and prepares the import of an RDF file into it.
 */
public class RunPrepareImport {
	/**
	 * Performs the functionality of this class.
	 * @param entityManagerType Entity manager type.
	 * @param host Host name of the server
	 * @param databaseType Database type (e.g., PostgreSQL)
	 * @param repositoryNamePrefix Name of the repository
	 * @param repositoryType Repository type (e.g., VP or TT)
	 * @param fileToImport Path to the file to import data from
	 * @param reportProgress An indicator whether progress should be reported
	 * @throws Exception
	 */
	public static void run(EntityManagerType entityManagerType, String host, String username, String password, DatabaseType databaseType, String repositoryNamePrefix, String repositoryType, String fileToImport, boolean reportProgress) throws Exception {
		Repository repository = createRepository(entityManagerType, host, username, password, databaseType, repositoryNamePrefix, repositoryType);
		
		if (fileToImport == null || fileToImport.isEmpty())
			return;
		
		InputStream in = new BufferedInputStream(new FileInputStream(fileToImport));
		try {
			System.out.print("Preparing data import... ");
			System.out.flush();
			
			long startTime = System.currentTimeMillis();

			// Prepare the import of the data into the repository
			RDFImportPreparer.prepareImportRDF(in, repository, reportProgress);

			long duration = System.currentTimeMillis() - startTime;
			System.out.println("DONE in " + duration + " ms");
		}
		finally {
			in.close();
		}
	}

	/**
	 * Creates the repository identified by the parameters given.
	 * @param entityManagerType Entity manager type.
	 * @param host Name of the host running the database
	 * @param databaseType The type of the database (e.g., PostgreSQL, MonetDB, ...)
	 * @param repositoryNamePrefix Repository name prefix
	 * @param repositoryType Repository type (e.g., VP or TT)
	 * @return The created repository
	 * @throws SQLException thrown in case there was a SQL problem 
	 */
	public static Repository createRepository(EntityManagerType entityManagerType, String host, String username, String password, DatabaseType databaseType, String repositoryNamePrefix, String repositoryType) throws SQLException {
		System.out.print("Deleting old repository " + RunDropImport.getRepositoryString(entityManagerType, host, databaseType, repositoryNamePrefix, repositoryType) + " if one exists... ");
		System.out.flush();
		
		// First delete the old repository to be on the safe side
		Repository.delete(host, username, password, databaseType, repositoryType, repositoryNamePrefix + '-' + repositoryType);

		System.out.println("DONE");
		
		System.out.print("Creating repository " + RunDropImport.getRepositoryString(entityManagerType, host, databaseType, repositoryNamePrefix, repositoryType) + "... ");
		System.out.flush();

		// Create a new repository
		Repository result = Repository.create(entityManagerType, host, username, password, databaseType, repositoryType, repositoryNamePrefix + '-' + repositoryType);

		System.out.println("DONE");

		return result;
	}
	
	/**
	 * @param args Command line arguments
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 9) {
			System.err.println("Usage: RunPrepareImport EntityManagerType Host Username Password DatabaseType RepositoryName RepositoryType FileToImport ReportProgress");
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
		
		String fileToImport = args[7];
		boolean reportProgress = Boolean.valueOf(args[8]);
		
		run(entityManagerType,
			host, username, password,
			databaseType, repositoryNamePrefix, repositoryType, fileToImport, reportProgress);
	}
}
