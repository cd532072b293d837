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

public class RunProgram {
	/**
	 * Performs the main functionality of this class.
	 * @param ontology An ontology to process and import
	 * @param axiomatizeEqualityIfNeeded axiomatize equality if needed
	 * @param rulesFile Path to the file to which the program should be printed
	 * @param stratifiedRulesDirectory Path to the directory to which the program should be printed in the form of a stratification.
	 * @param errorsFile file with errors
	 * @throws Exception in case there was any issue
	 */
	public static void run(OWLOntology ontology, boolean axiomatizeEqualityIfNeeded, String rulesFile, String stratifiedRulesDirectory, String errorsFile) throws Exception {
		System.out.print("Generating rule set... ");
		System.out.flush();

		Set<ReasonerException> errors = new LinkedHashSet<>();
		// Create the ruleset from the given ontology
		RuleSet ruleSet = new RuleSet(ontology, errors);
		
		System.out.println("DONE");

		if (errors.isEmpty())
			System.out.println("There were no errors during conversion.");
		else
			System.out.println("There were " + errors.size() + " errors during conversion.");
		
		if (axiomatizeEqualityIfNeeded) {
			System.out.print("Axiomatizing equality if needed... ");
			System.out.flush();
			
			ruleSet.axiomatizeEqualityIfNeeded();
			
			System.out.println("DONE");
		}

		// Print the converted rules
		if (rulesFile != null && !rulesFile.isEmpty()) {
			System.out.print("Saving rules... ");
			System.out.flush();

			PrintWriter pw = new PrintWriter(rulesFile);
			try {
				// Output the rules in Datalog format
				ruleSet.printAsDatalog(pw);
			}
			finally {
				pw.close();
			}
			
			System.out.println("DONE");
		}
		
		if (errorsFile != null && !errorsFile.isEmpty()) {
			if (errors.isEmpty()) {
				File errorsFileObj = new File(errorsFile);
				if (errorsFileObj.exists()) {
					System.out.print("Deleting existing errors file... ");
					System.out.flush();
					
					errorsFileObj.delete();
					
					System.out.println("DONE");
				}
			}
			else {
				System.out.print("Saving errors... ");
				System.out.flush();

				PrintWriter pw = new PrintWriter(errorsFile);
				try {
					// Output the error messages
					for (ReasonerException error : errors)
						pw.println(error.getMessage());
				}
				finally {
					pw.close();
				}
				
				System.out.println("DONE");
			}
		}
		
		// Print the stratified rules
		ComponentSet componentSet = null;
		if (stratifiedRulesDirectory != null && !stratifiedRulesDirectory.isEmpty()) {
			System.out.print("Saving the stratified program... ");
			System.out.flush();
			
			// Compute the graph of components
			if (componentSet == null)
				componentSet = new ComponentSet(ruleSet);

			// Create the directory or clear its contents
			deleteAndCreateDirectory(stratifiedRulesDirectory);
			
			// Write the graph of components
			PrintWriter graphPW = new PrintWriter(stratifiedRulesDirectory + ".txt");
			graphPW.write("digraph G {");
			graphPW.println();
			
			try {
				// Output the components
				for (int componentIndex = 0; componentIndex < componentSet.getNumberOfComponents(); componentIndex++) {
					ComponentSet.Component component = componentSet.getComponent(componentIndex);
					
					for (ComponentSet.Component precedingComponent : component.getPrecedingComponents()) {
						graphPW.print(precedingComponent.getComponentIndex());
						graphPW.print("->");
						graphPW.print(component.getComponentIndex());
						graphPW.print(";");
					}
					
					PrintWriter pw = new PrintWriter(stratifiedRulesDirectory + "/" + String.format("%010d", component.getComponentIndex()) + ".txt");
					try {
						// Output the rules in Datalog format
						RuleSet componentRuleSet = new RuleSet(component.getRules());
						componentRuleSet.printAsDatalog(pw);
					}
					finally {
						pw.close();
					}
				}
				
				graphPW.println();
				graphPW.print("}");
			}
			finally {
				graphPW.close();
			}
			
			System.out.println("DONE");
		}
	}

	/**
	 * Deletes the given file
	 * @param file a file to delete
	 */
	protected static void delete(File file) {
		if (!file.exists())
			return;
		
        if(file.isDirectory()){
            for(String subfile : file.list()){
                delete(new File(file.getAbsolutePath()+"/"+subfile));
            }
        }
        file.delete();
    }
	
	/**
	 * Deletes the directory from the given path if it exists and creates a fresh one.
	 * @param stratifiedRulesDirectory Path to the directory that should be deleted and created.
	 */
	protected static void deleteAndCreateDirectory(String stratifiedRulesDirectory) {
		File directory = new File(stratifiedRulesDirectory);

		// Delete the given directory
		delete(directory);
		
		// Create a new directory
		directory.mkdir();
	}

	/**
	 * Performs the main functionality of this class.
	 * @param ontologyIRI IRI to the ontology to process and import
	 * @param ontologyDirectory Directory where all the ontologies can be found
	 * @param axiomatizeEqualityIfNeeded axiomatize equality if needed
	 * @param rulesFile Path to the file to which the program should be printed
	 * @param stratifiedRulesDirectory Path to the directory to which the program should be printed in the form of a stratification.
	 * @param errorsFile file with errors
	 * @throws Exception in case there was any issue
	 */
	public static void run(String ontologyIRI, String ontologyDirectory, boolean axiomatizeEqualityIfNeeded, String rulesFile, String stratifiedRulesDirectory, String errorsFile) throws Exception {
		System.out.print("Loading ontology... ");
		System.out.flush();

		// Load the ontology
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        if (ontologyDirectory != null && !ontologyDirectory.isEmpty())
        	manager.addIRIMapper(new AutoIRIMapper(new File(ontologyDirectory),true));
        OWLOntology ontology = manager.loadOntologyFromOntologyDocument(IRI.create(ontologyIRI));
		
		System.out.println("DONE");

		run(ontology, axiomatizeEqualityIfNeeded, rulesFile, stratifiedRulesDirectory, errorsFile);
	}
	
	/**
	 * @param args Command line parameters
	 * @throws Exception in case there was any issue
	 */
	public static void main(String[] args) throws Exception {
		// Check the number of arguments to make sure we can proceed
		if (args.length != 5) {
			System.err.println("Usage: RunImport OntologyFile AxiomaiseEqualityIfNeeded RulesFile StratifiedRulesDirectory ErrorsFile");
			return;
		}
		
		String ontologyFile = "file:" + args[0];
		boolean axiomatizeEqualityIfNeeded = Boolean.valueOf(args[1]);
		String rulesFile = args[2].toLowerCase().equals("null") ? null : args[2];
		String stratifiedRulesDirectory = args[3].toLowerCase().equals("null") ? null : args[3];
		String errorsFile = args[4].toLowerCase().equals("null") ? null : args[4];
		
		// Perform the main functionality of this class
		run(ontologyFile, null, axiomatizeEqualityIfNeeded, rulesFile, stratifiedRulesDirectory, errorsFile);
	}
}
