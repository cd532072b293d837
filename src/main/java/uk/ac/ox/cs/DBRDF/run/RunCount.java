/*
 * Command-line tool that checks seven arguments, opens an existing repository and prints how many
 * triples it holds. main parses the entity manager type, database type and repository type,
 * printing a usage or error message and returning early on any bad value. run then opens the
 * repository under the combined name repositoryName-repositoryType and prints its triple count.
 */
package uk.ac.ox.cs.DBRDF.run;

import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.repository.EntityManagerType;
import uk.ac.ox.cs.DBRDF.repository.Repository;

public class RunCount {
	public static void run(
			EntityManagerType entityManagerType, 
			String host, 
			String username, 
			String password, 
			DatabaseType databaseType, 
			String repositoryName,
			String repositoryType) throws Exception {
		System.out.print("Opening repository " + RunDropImport.getRepositoryString(entityManagerType, host, databaseType, repositoryName, repositoryType) + "... ");
		System.out.flush();
		// The stored name joins the two arguments with a dash, so name "lubm" and type "TT" open
		// "lubm-TT"; the type is also passed on its own.
		Repository repository = Repository.open(entityManagerType, host, username, password, databaseType, repositoryType, repositoryName + "-" + repositoryType);
		System.out.println("DONE");

		System.out.println("Triples in the repository: " + repository.getNumberOfTriples());
	}
	public static void main(String[] args) throws Exception {
		if (args.length != 7) {
			System.err.println("Usage: RunCount EntityManagerType Host Username Password DatabaseType RepositoryName RepositoryType");
			return;
		}
		EntityManagerType entityManagerType;
		try {
			// Upper-casing lets "direct" match the constant DIRECT; an unknown name makes valueOf
			// throw IllegalArgumentException, caught below.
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

		// The check ignores case, but the value keeps its case when passed on, so "tt" opens
		// "lubm-tt" rather than "lubm-TT".
		if (!repositoryType.equalsIgnoreCase("VP") && !repositoryType.equalsIgnoreCase("TT")) {
			System.err.println("RepositoryType should be either \"VP\" or \"TT\".");
			return;
		}
		
		run(entityManagerType, host, username, password, databaseType, repositoryName, repositoryType);
	}
}
