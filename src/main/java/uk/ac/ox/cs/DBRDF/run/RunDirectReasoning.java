/*
 * Loads an OWL ontology, turns it into a rule set and applies those rules directly to the triples
 * of an existing repository. The first run overload does the reasoning: it builds the RuleSet
 * while collecting conversion errors, optionally axiomatizes equality, optionally saves the rules
 * and errors, then applies the rules through a ComponentSet and DirectReasoner and reports time
 * and inferred count. The second overload loads the ontology and opens the repository before
 * calling the first. main parses nine arguments and supplies nulls for the local IRI directory and
 * output files, so those steps are skipped.
 */
package uk.ac.ox.cs.DBRDF.run;

import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.util.AutoIRIMapper;

import uk.ac.ox.cs.DBRDF.ReasonerException;
import uk.ac.ox.cs.DBRDF.reasoning.ComponentSet;
import uk.ac.ox.cs.DBRDF.reasoning.DirectReasoner;
import uk.ac.ox.cs.DBRDF.reasoning.RuleSet;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.repository.EntityManagerType;
import uk.ac.ox.cs.DBRDF.repository.Repository;

public class RunDirectReasoning {
	public static void run(
		OWLOntology ontology,
		boolean axiomatizeEqualityIfNeeded, 
		Repository repository, 
		String rulesFile, 
		String errorsFile) throws Exception {
		System.out.print("Generating rule set... ");
		System.out.flush();
		// RuleSet adds conversion problems to this set instead of failing, and its size is
		// reported below; the linked set keeps them in insertion order for the errors file.
		Set<ReasonerException> errors = new LinkedHashSet<ReasonerException>();
		RuleSet ruleSet = new RuleSet(ontology, errors);
		System.out.println("DONE");
		
		if (errors.isEmpty())
			System.out.println("There were no errors during conversion.");
		else
			System.out.println("There were " + errors.size() + " errors during conversion.");

		// This runs before the rules are saved and before reasoning, so both the saved file and
		// the reasoner see any equality rules it adds.
		if (axiomatizeEqualityIfNeeded) {
			System.out.print("Axiomatizing equality if needed... ");
			System.out.flush();
			ruleSet.axiomatizeEqualityIfNeeded();
			System.out.println("DONE");
		}
		
		if (rulesFile != null && !rulesFile.isEmpty()) {
			System.out.print("Saving rules... ");
			System.out.flush();
			PrintWriter writer = new PrintWriter(rulesFile);
			try {
				ruleSet.printAsDatalog(writer);
			}
			finally {
				writer.close();
			}
			System.out.println("DONE");
		}

		if (errorsFile != null && !errorsFile.isEmpty()) {
			// With no errors, an existing errors file is deleted so an earlier run's errors are
			// not mistaken for this run's.
			if (errors.isEmpty()) {
				File file = new File(errorsFile);
				if (file.exists()) {
					System.out.print("Deleting existing errors file... ");
					System.out.flush();
					file.delete();
					System.out.println("DONE");
				}
			}
			else {
				System.out.print("Saving errors... ");
				System.out.flush();
				PrintWriter writer = new PrintWriter(errorsFile);
				try {
					for (ReasonerException exception : errors)
						writer.println(exception.getMessage());
				}
				finally {
					writer.close();
				}
				System.out.println("DONE");
			}
		}
		
		System.out.print("Performing reasoning... ");
		System.out.flush();
		// The timed span covers building the components, applying the rules and flushing the
		// entity manager.
		long startTime = System.currentTimeMillis();
		ComponentSet componentSet = new ComponentSet(ruleSet);
		DirectReasoner directReasoner = new DirectReasoner(repository, componentSet);
		long numberOfInferredTriples = directReasoner.applyRules();
		// The entity manager is flushed before the clock stops, so the reported duration includes
		// this step.
		repository.flushEntityManager();
		long duration = System.currentTimeMillis() - startTime;
		System.out.print(duration);
		System.out.println(" ms");

		System.out.println("The number of inferred triples: " + numberOfInferredTriples);
	}
	
	public static void run(
		EntityManagerType entityManagerType,
		String ontologyIRI,
		String localIRIMapDirectory,
		boolean axiomatizeEqualityIfNeeded, 
		String host, 
		String username, 
		String password, 
		DatabaseType databaseType, 
		String repositoryName,
		String repositoryType,
		String rulesFile, 
		String errorsFile) throws Exception {
		
		System.out.print("Loading ontology... ");
		System.out.flush();
		OWLOntologyManager ontologyManager = OWLManager.createOWLOntologyManager();
		if (localIRIMapDirectory != null && !localIRIMapDirectory.isEmpty()) {
			// The mapper scans the directory, including subdirectories, and maps ontology IRIs to
			// local files so imports can be loaded from there.
			AutoIRIMapper mapper = new AutoIRIMapper(new File(localIRIMapDirectory), true);
			ontologyManager.addIRIMapper(mapper);
		}
		OWLOntology ontology = ontologyManager.loadOntologyFromOntologyDocument(IRI.create(ontologyIRI));
		System.out.println("DONE");
		
		System.out.print("Opening repository " + RunDropImport.getRepositoryString(entityManagerType, host, databaseType, repositoryName, repositoryType) + "... ");
		System.out.flush();
		Repository repository = Repository.open(
			entityManagerType, 
			host, username, password, 
			databaseType, 
			repositoryType,
			repositoryName + "-" + repositoryType
		);
		System.out.println("DONE");

		run(ontology, axiomatizeEqualityIfNeeded, repository, rulesFile, errorsFile);
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length != 9) {
			System.err.println("Usage: RunDirectReasoning EntityManagerType OntologyFile AxiomaiseEqualityIfNeeded Host Username Password DatabaseType RepositoryName RepositoryType");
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
		// The path is turned into a file IRI, so "onto.owl" becomes "file:onto.owl".
		String ontologyIRI = "file:" + args[1];
		// Boolean.valueOf yields true only for "true" in any case; every other value gives false.
		boolean axiomatizeEqualityIfNeeded = Boolean.valueOf(args[2]);
		String host = args[3];
		String username = args[4];
		String password = args[5];
		
		DatabaseType databaseType;
		if (args[6].equalsIgnoreCase("postgresql"))
			databaseType = DatabaseType.get("PostgreSQL");
		else if (args[6].equalsIgnoreCase("monetdb"))
			databaseType = DatabaseType.get("MonetDB");
		else {
			System.err.println("DatabaseType should be either \"PostgreSQL\" or \"MonetDB\".");
			return;
		}
		
		String repositoryName = args[7];
		String repositoryType = args[8];

		if (!repositoryType.equalsIgnoreCase("VP") && !repositoryType.equalsIgnoreCase("TT")) {
			System.err.println("RepositoryType should be either \"VP\" or \"TT\".");
			return;
		}
		
		run(
			entityManagerType,
			ontologyIRI, 
			null,  // local IRI map directory
			axiomatizeEqualityIfNeeded, 
			host, 
			username, 
			password,
			databaseType,
			repositoryName,
			repositoryType,
			null, 
			null
		);
	}
}
