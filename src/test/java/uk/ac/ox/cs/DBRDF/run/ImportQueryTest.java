/*
 * Runs the import, count and query programs end to end on real databases and checks what they
 * print. Each test picks an entity manager type, a database type, a repository name and a layout
 * (VP or TT), imports family.ttl and sometimes more.ttl, then compares triple counts and query
 * answers. A repository name is reused across the calls inside a test, so order matters: a
 * drop-import or prepare has to come before any import-into or query on that name.
 */
package uk.ac.ox.cs.DBRDF.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import uk.ac.ox.cs.DBRDF.DatabaseTest;

/**
 * Jobs J2 to J6: import, count and query, through the programs' mains.
 */
public class ImportQueryTest extends DatabaseTest {
	
	/**
	 * IRI of dan's second child, which appears only after more.ttl is imported; query output gives
	 * IRIs in this angle-bracket form.
	 */
	protected static final String FAY = "<http://example.org/family#fay>";
	/**
	 * ?z is joined but not selected, so there is one row per grandchild. On family.ttl this gives
	 * ann-bob, bob-cid and cid-dan; once dan has two children, cid-dan comes twice.
	 */
	protected static final String PARENTS_OF_PARENTS = "SELECT ?x ?y WHERE { ?x :hasChild ?y . ?y :hasChild ?z }";

	@Test
	public void dropImportCountsEachTripleOnce() throws Exception {
		String output = run(RunDropImport::main, "DIRECT", "PostgreSQL", "test_drop", "VP", DATA + "family.ttl", "false");
		// The import's own report and a separate RunCount must agree at 11, and a second
		// drop-import must also give 11 rather than 22.
		assertEquals(11, triples(output));
		assertEquals(11, triples(run(RunCount::main, "DIRECT", "PostgreSQL", "test_drop", "VP")));
		// dropping and importing again starts afresh
		assertEquals(11, triples(run(RunDropImport::main, "DIRECT", "PostgreSQL", "test_drop", "VP", DATA + "family.ttl", "false")));
	}

	@Test
	public void prepareThenImportIntoMatchesDropImport() throws Exception {
		// Prepare builds the repository without loading anything: the count just below must be 0,
		// even though a data file is passed.
		String output = run(RunPrepareImport::main, "IN_MEMORY", "PostgreSQL", "test_prepare", "VP", DATA + "family.ttl", "false");
		assertTrue(output, output.contains("Preparing data import... DONE"));
		assertEquals(0, triples(run(RunCount::main, "IN_MEMORY", "PostgreSQL", "test_prepare", "VP")));
		assertEquals(11, triples(run(RunImportInto::main, "IN_MEMORY", "PostgreSQL", "test_prepare", "VP", DATA + "family.ttl", "false")));
		// A second repository built by drop-import is the reference, and both must give the same
		// answers to the same query.
		run(RunDropImport::main, "IN_MEMORY", "PostgreSQL", "test_prepare_reference", "VP", DATA + "family.ttl", "false");
		assertEquals(query("IN_MEMORY", "PostgreSQL", "test_prepare_reference", "VP", PARENTS_OF_PARENTS, true), 
			query("IN_MEMORY", "PostgreSQL", "test_prepare", "VP", PARENTS_OF_PARENTS, true));
		// The total goes from 11 to 12, so more.ttl adds exactly one triple that is not already
		// there.
		assertEquals(12, triples(run(RunImportInto::main, "IN_MEMORY", "PostgreSQL", "test_prepare", "VP", DATA + "more.ttl", "false")));
	}

	@Test
	public void queryAnswersWithIRIsAndWithIDs() throws Exception {
		run(RunDropImport::main, "DIRECT", "PostgreSQL", "test_query", "TT", DATA + "family.ttl", "false");
		// With the last flag true, rows hold IRIs in angle brackets, and the values in a row are
		// separated by two spaces.
		assertEquals(Arrays.asList(ANN + "  " + BOB, BOB + "  " + CID, CID + "  " + DAN), query("DIRECT", "PostgreSQL", "test_query", "TT", PARENTS_OF_PARENTS, true));
		// A typed literal is printed together with its datatype IRI, so the age comes out as an
		// XML Schema integer.
		assertEquals(Arrays.asList("\"Ann\"  \"61\"^^<http://www.w3.org/2001/XMLSchema#integer>"), 
			query("DIRECT", "PostgreSQL", "test_query", "TT", "SELECT ?n ?a WHERE { :ann :name ?n ; :age ?a ; a :Woman }", true));
		// Without DISTINCT ann appears once for each class she has (Man and Woman, as the ?x ?c
		// query below shows), which gives two rows.
		assertEquals(Arrays.asList(ANN, ANN), query("DIRECT", "PostgreSQL", "test_query", "TT", "SELECT ?x WHERE { ?x a ?c . ?x :hasChild :bob }", true));
		assertEquals(Arrays.asList(ANN), query("DIRECT", "PostgreSQL", "test_query", "TT", "SELECT DISTINCT ?x WHERE { ?x a ?c . ?x :hasChild :bob }", true));
		// dan's only child in family.ttl is a blank node, and it must print with the _: prefix.
		List<String> blankNodes = query("DIRECT", "PostgreSQL", "test_query", "TT", "SELECT ?b WHERE { :dan :hasChild ?b }", true);
		assertEquals(1, blankNodes.size());
		assertTrue(blankNodes.get(0), blankNodes.get(0).startsWith("_:"));
		// With the flag false, each value is a numeric ID instead of an IRI, still separated by
		// two spaces.
		List<String> ids = query("DIRECT", "PostgreSQL", "test_query", "TT", PARENTS_OF_PARENTS, false);
		assertEquals(3, ids.size());
		for (String row : ids)
			assertTrue(row, row.matches("\\d+  \\d+"));
	}

	@Test
	public void layoutsMapTriplesAlike() throws Exception {
		String[] queries = {
			PARENTS_OF_PARENTS,
			"SELECT ?x WHERE { ?x a :Man . ?x a :Woman . ?x :name \"Ann\" }",
			"SELECT ?x ?m WHERE { ?x :hasMother ?m . ?y :hasChild ?x }",
		};
		run(RunDropImport::main, "DIRECT", "PostgreSQL", "test_layout", "VP", DATA + "family.ttl", "false");
		run(RunDropImport::main, "DIRECT", "PostgreSQL", "test_layout", "TT", DATA + "family.ttl", "false");
		// Checks that the VP answer is not empty before the layouts are compared, because two
		// empty answers would also count as equal.
		assertEquals(Arrays.asList(ANN), query("DIRECT", "PostgreSQL", "test_layout", "VP", queries[1], true));
		for (String query : queries)
			assertEquals(query, query("DIRECT", "PostgreSQL", "test_layout", "TT", query, true), query("DIRECT", "PostgreSQL", "test_layout", "VP", query, true));
		// variables for classes and properties need the triple table
		assertEquals(Arrays.asList(ANN + "  <http://example.org/family#Man>", ANN + "  <http://example.org/family#Woman>"), query("DIRECT", "PostgreSQL", "test_layout", "TT", "SELECT ?x ?c WHERE { ?x a ?c }", true));
		// Every triple whose subject is bob's parent, whatever its predicate, must come out as 5
		// rows.
		assertEquals(5, query("DIRECT", "PostgreSQL", "test_layout", "TT", "SELECT ?x ?p ?y WHERE { ?x ?p ?y . ?x :hasChild :bob }", true).size());
	}

	@Test
	public void entityNumbersSurviveLaterRuns() throws Exception {
		// Two separate IN_MEMORY runs write to one repository, so the second run must give :fay,
		// :bob and :dan the same IDs as the data already stored.
		run(RunDropImport::main, "IN_MEMORY", "PostgreSQL", "test_numbers", "TT", DATA + "family.ttl", "false");
		assertEquals(12, triples(run(RunImportInto::main, "IN_MEMORY", "PostgreSQL", "test_numbers", "TT", DATA + "more.ttl", "false")));
		List<String> children = query("IN_MEMORY", "PostgreSQL", "test_numbers", "TT", "SELECT ?y WHERE { :dan :hasChild ?y }", true);
		assertEquals(2, children.size());
		// fay sorts before dan's blank-node child, so it is the first of the two rows.
		assertEquals(FAY, children.get(0));
		assertEquals(Arrays.asList(DAN), query("IN_MEMORY", "PostgreSQL", "test_numbers", "TT", "SELECT ?x WHERE { ?x :hasChild :fay }", true));
		assertEquals(Arrays.asList(ANN), query("IN_MEMORY", "PostgreSQL", "test_numbers", "TT", "SELECT ?x WHERE { ?x :hasChild :bob }", true));
	}

	@Test
	public void monetDBSettingsRunThroughTheStandIn() throws Exception {
		// The database is named after the repository with a dash and the layout, and for MonetDB
		// it must exist before the first import.
		createMonetDBDatabase("test_monet-TT");
		assertEquals(11, triples(run(RunDropImport::main, "IN_MEMORY", "MonetDB", "test_monet", "TT", DATA + "family.ttl", "false")));
		assertEquals(12, triples(run(RunImportInto::main, "IN_MEMORY", "MonetDB", "test_monet", "TT", DATA + "more.ttl", "false")));
		// the table is kept, so its indexes must go before they are made again
		assertEquals(12, triples(run(RunImportInto::main, "IN_MEMORY", "MonetDB", "test_monet", "TT", DATA + "more.ttl", "false")));
		// cid-dan comes twice because dan now has two children, and the repeated import of
		// more.ttl added no extra rows.
		assertEquals(Arrays.asList(ANN + "  " + BOB, BOB + "  " + CID, CID + "  " + DAN, CID + "  " + DAN), query("IN_MEMORY", "MonetDB", "test_monet", "TT", PARENTS_OF_PARENTS, true));
		createMonetDBDatabase("test_monet-VP");
		// The VP layout is built in DIRECT mode by prepare followed by import-into, and this must
		// reach the same counts as the TT run.
		run(RunPrepareImport::main, "DIRECT", "MonetDB", "test_monet", "VP", DATA + "family.ttl", "false");
		assertEquals(11, triples(run(RunImportInto::main, "DIRECT", "MonetDB", "test_monet", "VP", DATA + "family.ttl", "false")));
		assertEquals(12, triples(run(RunImportInto::main, "DIRECT", "MonetDB", "test_monet", "VP", DATA + "more.ttl", "false")));
	}

	@Test
	public void wrongArgumentsPrintTheirMessage() throws Exception {
		// With no arguments the program prints its usage text.
		assertTrue(runMain(RunCount::main).startsWith("Usage: RunCount EntityManagerType"));
		// Unlike run, these calls pass host, user name and password themselves. Each list has a
		// single bad value (SOMEWHERE, Oracle or XY), and the message names the argument that was
		// rejected.
		assertTrue(runMain(RunDropImport::main, "SOMEWHERE", HOST, USERNAME, PASSWORD, "PostgreSQL", "x", "VP", "x.ttl", "false").startsWith("EntityManagerType should be"));
		assertTrue(runMain(RunImportInto::main, "DIRECT", HOST, USERNAME, PASSWORD, "Oracle", "x", "VP", "x.ttl", "false").startsWith("DatabaseType should be"));
		assertTrue(runMain(RunPrepareImport::main, "DIRECT", HOST, USERNAME, PASSWORD, "PostgreSQL", "x", "XY", "x.ttl", "false").startsWith("RepositoryType should be"));
	}

}
