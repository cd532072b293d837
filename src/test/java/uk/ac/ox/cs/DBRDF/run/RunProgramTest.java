/*
 * Runs RunProgram on family.owl without any database and checks the files it writes: the rules,
 * the errors, and a directory of stratified components with a graph file beside it. The first test
 * reads these back and checks the prefixes, the expected rules and their count, the two
 * unsupported-axiom messages, and that every graph edge points forward. The second turns the
 * equality rules off and passes "null" for the other two outputs.
 */
package uk.ac.ox.cs.DBRDF.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.cs.DBRDF.DatabaseTest;

/**
 * Job J1 (it needs no database): an OWL file to the rules file, the errors file and the stratified program.
 */
public class RunProgramTest extends DatabaseTest {
	
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	
	protected static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void programFilesHoldTheRulesOfTheAxioms() throws Exception {
		File rules = new File(m_folder.getRoot(), "rules.txt");
		File errors = new File(m_folder.getRoot(), "errors.txt");
		File stratified = new File(m_folder.getRoot(), "stratified");
		// Arguments are the ontology, the equality flag, the rules path, the stratified directory
		// and the errors path.
		String output = runMain(RunProgram::main, DATA + "family.owl", "true", rules.getPath(), stratified.getPath(), errors.getPath());
		assertTrue(output, output.contains("There were 2 errors during conversion."));
		
		List<String> ruleLines = lines(rules);
		assertEquals("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>", ruleLines.get(0));
		assertEquals("PREFIX a1: <http://example.org/family#>", ruleLines.get(6));
		assertEquals("", ruleLines.get(7));
		List<String> expected = new ArrayList<String>();
		expected.add("a1:Person(X) :- a1:Man(X) .");
		expected.add("a1:Agent(X) :- a1:Person(X) .");
		expected.add("a1:Parent(X) :- a1:hasChild(X, X1) .");
		expected.add("a1:Person(X1) :- a1:hasChild(X, X1) .");
		expected.add("a1:hasParent(Y, X) :- a1:hasChild(X, Y) .");
		expected.add("a1:hasChild(Y, X) :- a1:hasParent(X, Y) .");
		expected.add("a1:hasAncestor(X, Y) :- a1:hasParent(X, Y) .");
		expected.add("a1:hasAncestor(X, Z) :- a1:hasAncestor(X, Y), a1:hasAncestor(Y, Z) .");
		expected.add("a1:hasUncle(X0, X2) :- a1:hasParent(X0, X1), a1:hasBrother(X1, X2) .");
		expected.add("owl:sameAs(Y, Z) :- a1:hasMother(X, Y), a1:hasMother(X, Z) .");
		expected.add("owl:Nothing(<internal:false>) :- a1:Man(X), a1:Woman(X) .");
		// equality is axiomatised because owl:sameAs occurs
		expected.add("owl:sameAs(X, Y) :- owl:sameAs(Y, X) .");
		expected.add("owl:sameAs(X, Z) :- owl:sameAs(X, Y), owl:sameAs(Y, Z) .");
		expected.add("a1:hasChild(Y, X1) :- a1:hasChild(X0, X1), owl:sameAs(X0, Y) .");
		expected.add("a1:hasChild(X0, Y) :- a1:hasChild(X0, X1), owl:sameAs(X1, Y) .");
		// containsAll checks that the rules are present but not the order they are written in.
		assertTrue(ruleLines.toString(), ruleLines.containsAll(expected));
		// two equality rules per binary predicate and one per unary one, of which there are 6 and 6
		assertEquals(11 + 2 + 6 * 2 + 6, ruleLines.size() - 8);
		
		List<String> errorLines = lines(errors);
		// Sorting fixes the order, because the checks below do not depend on the order the
		// messages were written. "The axiom" sorts before "The expression".
		errorLines.sort(null);
		assertEquals(2, errorLines.size());
		assertEquals("The axiom ReflexiveObjectProperty(<http://example.org/family#knows>) is not supported.", errorLines.get(0));
		assertTrue(errorLines.get(1), errorLines.get(1).startsWith("The expression ObjectSomeValuesFrom(<http://example.org/family#hasChild> <http://example.org/family#Person>) is not supported in the axiom SubClassOf("));
		
		// every rule stands in one component file, and each edge of the graph goes from a lower to a higher index
		File[] componentFiles = stratified.listFiles();
		List<String> componentRules = new ArrayList<String>();
		for (File componentFile : componentFiles) {
			// Each component file name is a ten-digit number followed by .txt.
			assertTrue(componentFile.getName(), componentFile.getName().matches("\\d{10}\\.txt"));
			for (String line : lines(componentFile))
				if (line.contains(":-"))
					componentRules.add(line);
		}
		// Each rule appears in exactly one component, so the total number of rule lines must match
		// the rules file.
		assertEquals(ruleLines.size() - 8, componentRules.size());
		assertTrue(componentRules.containsAll(expected));
		// The graph is a DOT digraph written next to the directory, at the same path with .txt
		// added.
		String graph = new String(Files.readAllBytes(new File(stratified.getPath() + ".txt").toPath()), "UTF-8");
		assertTrue(graph, graph.startsWith("digraph G {") && graph.endsWith("}"));
		Matcher edge = Pattern.compile("(\\d+)->(\\d+);").matcher(graph);
		int edges = 0;
		while (edge.find()) {
			assertTrue(graph, Integer.parseInt(edge.group(1)) < Integer.parseInt(edge.group(2)));
			// Component indices start at 0, so an edge's target must be below the number of
			// component files.
			assertTrue(graph, Integer.parseInt(edge.group(2)) < componentFiles.length);
			++edges;
		}
		// family.owl has rules that depend on one another, so the graph cannot be empty.
		assertTrue(graph, edges > 0);
	}

	@Test
	public void withoutEqualityAxiomsAndWithoutErrorsFile() throws Exception {
		File rules = new File(m_folder.getRoot(), "rules.txt");
		// The errors file is created first, so the check below shows that passing "null" leaves it
		// in place.
		File errors = m_folder.newFile("errors.txt");
		String output = runMain(RunProgram::main, DATA + "family.owl", "false", rules.getPath(), "null", "null");
		assertFalse(output, output.contains("Saving the stratified program"));
		// Without the equality rules, only the 11 rules from axioms remain after the header.
		assertEquals(11, lines(rules).size() - 8);
		assertTrue(errors.exists());
		// The usage text of RunProgram begins with the name RunImport.
		assertTrue(runMain(RunProgram::main).startsWith("Usage: RunImport OntologyFile AxiomaiseEqualityIfNeeded"));
	}

}
