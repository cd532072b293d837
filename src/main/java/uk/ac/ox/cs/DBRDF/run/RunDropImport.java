/*
 * Drops and recreates a repository and optionally bulk-loads an RDF file into it, printing
 * progress and timings. createRepository deletes any repository stored under name-type and then
 * creates a fresh one with the same name. run follows this with import, entity manager flush,
 * duplicate removal and index creation, in that order, timing each phase, and then prints the
 * triple count. getRepositoryString builds the bracketed label that the other run tools also print
 * when opening repositories.
 */
package uk.ac.ox.cs.DBRDF.run;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;

import uk.ac.ox.cs.DBRDF.openrdf.RDFImporter;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.repository.EntityManagerType;
import uk.ac.ox.cs.DBRDF.repository.Repository;

public class RunDropImport {
	public static String getRepositoryString(
		EntityManagerType entityManagerType, 
		String host, 
		DatabaseType databaseType, 
		String repositoryName, 
		String repositoryType
	) {
		// For host "localhost", name "lubm", type "TT" and manager DIRECT this gives "[" +
		// database name + ", localhost, lubm-TT, DIRECT]".
		return 
			"[" + 
			databaseType.getDatabaseName() + 
			", " + 
			host + 
			", " + 
			repositoryName + 
			"-" + 
			repositoryType + 
			", " + 
			entityManagerType.name() + 
			"]";
	}
	
	public static void run(
		EntityManagerType entityManagerType, 
		String host, 
		String username, 
		String password, 
		DatabaseType databaseType, 
		String repositoryName,
		String repositoryType,
		String fileToImport,
		boolean reportProgress
	) throws Exception {
		// The repository is always dropped and recreated, even when no file is given, which leaves
		// an empty repository.
		Repository repository = createRepository(entityManagerType, host, username, password, databaseType, repositoryName, repositoryType);
		
		if (fileToImport != null && !fileToImport.isEmpty()) {
			InputStream inputStream = new BufferedInputStream(new FileInputStream(fileToImport));
			try {
				System.out.print("Importing data... ");
				System.out.flush();
				long startTime = System.currentTimeMillis();
				RDFImporter.importRDF(inputStream, repository, reportProgress);
				long duration = System.currentTimeMillis() - startTime;
				System.out.println("DONE in " + duration + " ms");

				System.out.print("Flushing the entity manager... ");
				System.out.flush();
				startTime = System.currentTimeMillis();
				// The entity manager is flushed after parsing ends, so the flush time is reported
				// apart from the import time.
				repository.flushEntityManager();
				duration = System.currentTimeMillis() - startTime;
				System.out.println("DONE in " + duration + " ms");
				
				System.out.print("Removing duplicates... ");
				System.out.flush();
				startTime = System.currentTimeMillis();
				// Duplicates are removed before indexes are built, and the final count printed
				// below is taken after removal.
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
				// The stream is closed even if a phase throws, and the exception still propagates
				// to the caller.
				inputStream.close();
			}
		}
	}
	
	public static Repository createRepository(
		EntityManagerType entityManagerType, 
		String host, 
		String username, 
		String password, 
		DatabaseType databaseType, 
		String repositoryName,
		String repositoryType
	) throws SQLException {
		System.out.print("Deleting old repository " + getRepositoryString(entityManagerType, host, databaseType, repositoryName, repositoryType) + " if one exists... ");
		System.out.flush();
		// Deletion uses the same combined name that create uses next, so the new repository
		// replaces the old one.
		Repository.delete(host, username, password, databaseType, repositoryType, repositoryName + "-" + repositoryType);
		System.out.println("DONE");

		System.out.print("Creating repository " + getRepositoryString(entityManagerType, host, databaseType, repositoryName, repositoryType) + "... ");
		System.out.flush();
		Repository repository = Repository.create(entityManagerType, host, username, password, databaseType, repositoryType, repositoryName + "-" + repositoryType);
		System.out.println("DONE");

		return repository;
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length != 9) {
			System.err.println("Usage: RunDropImport EntityManagerType Host Username Password DatabaseType RepositoryName RepositoryType FileToImport ReportProgress");
			return;
		}
		EntityManagerType entityManagerType;
		try {
			entityManagerType = EntityManagerType.valueOf(args[0].toUpperCase());
		}
		catch (IllegalArgumentException e) {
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
		
		String repositoryName = args[5];
		String repositoryType = args[6];

		if (!repositoryType.equalsIgnoreCase("VP") && !repositoryType.equalsIgnoreCase("TT")) {
			System.err.println("RepositoryType should be either \"VP\" or \"TT\".");
			return;
		}
		
		String fileToImport = args[7];
		// Only "true" in any case turns progress reporting on.
		boolean reportProgress = Boolean.valueOf(args[8]);
		
		run(
			entityManagerType,
			host, 
			username, 
			password, 
			databaseType, 
			repositoryName,
			repositoryType,
			fileToImport, 
			reportProgress
		);
	}
}
