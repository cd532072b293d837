/*
 * Loads an OWL ontology, turns it into a rule set and runs script-based reasoning over a database
 * repository, printing progress and the elapsed time to standard output. main checks the
 * command-line arguments and calls the string-based run, which loads the ontology and opens the
 * repository before passing both to the ontology-based run. That method builds the rule set first
 * and optionally axiomatizes equality in it. It then writes the rules, conversion errors and
 * reasoning script to files where names are given. The component set is built lazily and shared
 * between script output and reasoning.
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
import uk.ac.ox.cs.DBRDF.reasoning.RuleSet;
import uk.ac.ox.cs.DBRDF.reasoning.ScriptReasoner;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.repository.EntityManagerType;
import uk.ac.ox.cs.DBRDF.repository.Repository;

/**
 * A class to perform script-based reasoning over a repository.
 * 
 */
public class RunScriptReasoning {

	/**
	 * Each file output is skipped when its name is null or empty. A numberOfThreads below zero
	 * skips reasoning, zero reasons over all components at once, and a positive value reasons by
	 * components with that many threads.
	 */
	public static void run(OWLOntology ontology, boolean axiomatizeEqualityIfNeeded, Repository repository, String rulesFile, String errorsFile, String scriptFile, int numberOfThreads) throws Exception {
		System.out.print("Generating rule set... ");
	    System.out.flush();
		// A LinkedHashSet keeps the errors in the order the conversion adds them, so the errors
		// file lists them in that order.
		Set<ReasonerException> errors = new LinkedHashSet<>();
		RuleSet ruleSet = new RuleSet(ontology, errors);
		System.out.println("DONE");
		if (errors.isEmpty())
			System.out.println("There were no errors during conversion.");
		else
			System.out.println("There were " + errors.size() + " errors during conversion.");
		if (axiomatizeEqualityIfNeeded) {
			System.out.print("Axiomatizing equality if needed... ");
		    System.out.flush();
	        // This runs before the rules are saved and before the component set is built, so both
	        // see the axiomatized rule set.
	        ruleSet.axiomatizeEqualityIfNeeded();
	        System.out.println("DONE");
		}
		if ((rulesFile != null) && !rulesFile.isEmpty()) {
			System.out.print("Saving rules... ");
		    System.out.flush();
			PrintWriter pw = new PrintWriter(rulesFile);
	        try {
	        	ruleSet.printAsDatalog(pw);
	        }
	        finally {
	        	pw.close();
	        }
	        System.out.println("DONE");
		}
		if ((errorsFile != null) && !errorsFile.isEmpty()) {
			// With no conversion errors, an errors file already at that path is deleted rather
			// than left in place; the result of delete is not checked.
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
				PrintWriter pw = new PrintWriter(errorsFile);
		        try {
		        	for (ReasonerException ex : errors)
		        		pw.println(ex.getMessage());
		        }
		        finally {
		        	pw.close();
		        }
		        System.out.println("DONE");
			}
		}
		
		// Built on first need, so script output and reasoning share one component set instead of
		// building it twice.
		ComponentSet componentSet = null;
		if ((scriptFile != null) && !scriptFile.isEmpty()) {
	        System.out.print("Saving the reasoning script(s)... ");
		    System.out.flush();
			PrintWriter pw = new PrintWriter(scriptFile);
	        try {
	        	if (componentSet == null)
	        		componentSet = new ComponentSet(ruleSet);
	    		ScriptReasoner r = new ScriptReasoner(repository, componentSet);
	            r.getScriptForAllComponents(pw);
	        }
	        finally {
	        	pw.close();
	        }
	        System.out.println("DONE");
		}
		
		if (numberOfThreads >= 0) {
	        System.out.print("Performing reasoning... ");
		    System.out.flush();
		    long startTime = System.currentTimeMillis();
    		// Reuses the component set created for the script when a script file was written.
    		if (componentSet == null)
        		componentSet = new ComponentSet(ruleSet);
    		ScriptReasoner r = new ScriptReasoner(repository, componentSet);
    		long inferredTriples = 0;
    		if (numberOfThreads == 0)
    			inferredTriples = r.doReasoningAll();
    		else
    			inferredTriples = r.doReasoningByComponents(numberOfThreads);
    		// Called before the end time is taken, so the reported time includes the flush.
    		repository.flushEntityManager();
    		long endTime = System.currentTimeMillis();
    		long timeTaken = endTime - startTime;
    		System.out.print(timeTaken);
    		System.out.println(" ms");
    		System.out.println("The number of inferred triples: " + inferredTriples);
		}
	}

	public static void run(EntityManagerType entityManagerType, String ontologyIRIString, String ontologyDirectory, boolean axiomatizeEqualityIfNeeded, String host, String username, String password, DatabaseType databaseType, String namePrefix, String repositoryType, String rulesFile, String errorsFile, String scriptFile, int numberOfThreads) throws Exception {
        System.out.print("Loading ontology... ");
	    System.out.flush();
	    OWLOntologyManager ontologyManager = OWLManager.createOWLOntologyManager();
		if ((ontologyDirectory != null) && !ontologyDirectory.isEmpty())
			ontologyManager.addIRIMapper(new AutoIRIMapper(new File(ontologyDirectory), true));
		// With a directory given, the AutoIRIMapper scans it recursively, which lets imported
		// ontologies resolve to local files.
		OWLOntology ontology = ontologyManager.loadOntologyFromOntologyDocument(IRI.create(ontologyIRIString));
	    System.out.println("DONE");

	    System.out.print("Opening repository " + RunDropImport.getRepositoryString(entityManagerType, host, databaseType, namePrefix, repositoryType) + "... ");
	    System.out.flush();
	    // The repository name joins the prefix and type with a hyphen, e.g. prefix "lubm" and type
	    // "VP" give "lubm-VP".
	    Repository rep = Repository.open(entityManagerType, host, username, password, databaseType, repositoryType, namePrefix + "-" + repositoryType);
	    System.out.println("DONE");
	    
		run(ontology, axiomatizeEqualityIfNeeded, rep, rulesFile, errorsFile, scriptFile, numberOfThreads);
	}
	
	public static void main(String[] args) throws Exception {
        // Nine arguments are required; a tenth, optional one names the script file.
        if ((args.length != 9) && (args.length != 10)) {
        	System.err.println("Usage: RunDirectReasoning EntityManagerType OntologyFile AxiomaiseEqualityIfNeeded Host Username Password DatabaseType RepositoryName RepositoryType [ScriptFile]");
        	return;
        }
		EntityManagerType entityManagerType;
		try {
			// Upper-casing lets "direct" or "in_memory" match the enum constants.
			entityManagerType = EntityManagerType.valueOf(args[0].toUpperCase());
		}
		catch (IllegalArgumentException ex) {
        	System.err.println("EntityManagerType should be either \"DIRECT\" or \"IN_MEMORY\".");
        	return;
		        
		}
		// The path becomes a file IRI, e.g. "data/onto.owl" gives "file:data/onto.owl".
		String ontologyIRIString = "file:" + args[1];
		// Boolean.valueOf yields true only for "true" in any letter case; any other text gives
		// false.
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
		String namePrefix = args[7];
		String repositoryType = args[8];
		// The type is accepted in any case but passed on as typed, so "vp" makes the repository
		// name end in "-vp".
		if (!repositoryType.equalsIgnoreCase("VP") && !repositoryType.equalsIgnoreCase("TT")) {
        	System.err.println("RepositoryType should be either \"VP\" or \"TT\".");
        	return;
	    }
		String scriptFile = (args.length == 10) ? args[9] : null;
		
		// Passes no ontology directory and no rules or errors file, and a thread count of zero, so
		// reasoning always runs over all components at once.
		run(entityManagerType, ontologyIRIString, null, axiomatizeEqualityIfNeeded, host, username, password, databaseType, namePrefix, repositoryType, null, null, scriptFile, 0);
	}
	
}
