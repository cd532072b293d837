package uk.ac.ox.cs.DBRDF.run;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;

import uk.ac.ox.cs.DBRDF.openrdf.RDFImporter;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.repository.EntityManagerType;
import uk.ac.ox.cs.DBRDF.repository.Repository;

/**
 * Imports RDF file into the given repository.
 */
public class RunImportInto {
	/**
	 * @param entityManagerType Entity manager type.
	 * @param host Name of the host
	 * @param databaseType Database type (e.g., PostgreSQL)
	 * @param repositoryNamePrefix Name of the repository
	 * @param repositoryType Repository type (e.g., VP or TT)
	 * @return A textual description of the repository
	 */
	public static String getRepositoryString(EntityManagerType entityManagerType, String host, DatabaseType databaseType, String repositoryNamePrefix, String repositoryType) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');

		sb.append(databaseType.getDatabaseName());
		
		sb.append(", ");
		sb.append(host);
		
		sb.append(", ");
		sb.append(repositoryNamePrefix);
		
		sb.append('-');
		sb.append(repositoryType);
		
		sb.append(", ");
		sb.append(entityManagerType.name());
		
		sb.append(']');
		return sb.toString();
	}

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
		Repository repository = openRepository(entityManagerType, host, username, password, databaseType, repositoryNamePrefix, repositoryType);
		
		if (fileToImport == null || fileToImport.isEmpty())
			return;
		
		InputStream in = new BufferedInputStream(new FileInputStream(fileToImport));
		try {
			System.out.print("Importing data... ");
			System.out.flush();
			
			long startTime = System.currentTimeMillis();

			// Import the data into the repository
			RDFImporter.importRDF(in, repository, reportProgress);

			long duration = System.currentTimeMillis() - startTime;
			System.out.println("DONE in " + duration + " ms");

			System.out.print("Flushing the entity manager... ");
			System.out.flush();
			
			startTime = System.currentTimeMillis();
			repository.flushEntityManager();
			duration = System.currentTimeMillis() - startTime;
			System.out.println("DONE in " + duration + " ms");
			
			System.out.print("Removing duplicates... ");
			System.out.flush();
			
			startTime = System.currentTimeMillis();
			repository.deleteDuplicates();
			duration = System.currentTimeMillis() - startTime;
			System.out.println("DONE in " + duration + " ms");
			
			System.out.print("Creating indexes... ");
			System.out.flush();
			
			startTime = System.currentTimeMillis();
			repository.createIndexes();
			duration = System.currentTimeMillis() - startTime;
			System.out.println("DONE in " + duration + " ms");

			System.out.println("Triples in the repository: " + repository.getNumberOfTriples());
		}
		finally {
			in.close();
		}
	}

	/**
	 * Opens the repository identified by the provided name prefix and type.
	 * @param entityManagerType Entity manager type.
	 * @param host Host where the database server is running
	 * @param databaseType Type of the database that should be used 
	 * @param repositoryNamePrefix Name prefix of the repository within the database
	 * @param repositoryType The repository type
	 * @return An opened repository object
	 * @throws SQLException thrown in case there was a problem working with the database
	 */
	public static Repository openRepository(EntityManagerType entityManagerType,
			String host, String username, String password,
			DatabaseType databaseType, String repositoryNamePrefix,
			String repositoryType) throws SQLException {
		System.out.print("Opening repository " + getRepositoryString(entityManagerType, host, databaseType, repositoryNamePrefix, repositoryType) + "... ");
		System.out.flush();

		Repository result = Repository.open(entityManagerType, host, username, password, databaseType, repositoryType, repositoryNamePrefix + '-' + repositoryType);

		System.out.println("DONE");
		
		return result;
	}
	
	/**
	 * @param args Command line arguments
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 9) {
			System.err.println("Usage: RunImportInto EntityManagerType Host Username Password DatabaseType RepositoryName RepositoryType FileToImport ReportProgress");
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
