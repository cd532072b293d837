/*
 * Runs the reasoning programs on repositories filled from family.ttl and checks that the
 * consequences of family.owl end up stored. Each test first drop-imports the data, then runs
 * direct or script reasoning through a main or through RunScriptReasoning.run. Afterwards
 * assertConsequences queries the repository for the full expected set of facts. The last test
 * revokes insert permission so that a component fails, and expects the SQL error to reach the
 * caller.
 */
package uk.ac.ox.cs.DBRDF.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.cs.DBRDF.DatabaseTest;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.util.SQLUtilities;

/**
 * Jobs J7 and J8: reasoning over imported repositories, through the programs' mains and run methods.
 */
public class ReasoningTest extends DatabaseTest {
	
	protected static final String FAMILY_OWL = DATA + "family.owl";
	protected static final String MEG = "<http://example.org/family#meg>";
	protected static final String MIA = "<http://example.org/family#mia>";
	
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	
	/**
	 * Checks that exactly the facts that follow from family.owl and family.ttl are in the repository.
	 */
	protected static void assertConsequences(String entityManagerType, String databaseType, String repositoryName, String repositoryType) throws Exception {
		// The 11 imported triples plus the 34 inferred ones make 45.
		assertEquals(45, triples(run(RunCount::main, entityManagerType, databaseType, repositoryName, repositoryType)));
		// transitive closure over the inverse property: three rounds of recursion, and the blank node below dan
		List<String> ancestors = query(entityManagerType, databaseType, repositoryName, repositoryType, "SELECT ?x ?y WHERE { ?x :hasAncestor ?y }", true);
		// The six pairs among ann, bob, cid and dan, plus four from dan's blank-node child to each
		// of them, make 10. Only the six named pairs are checked one by one.
		assertEquals(10, ancestors.size());
		assertTrue(ancestors.toString(), ancestors.containsAll(Arrays.asList(BOB + "  " + ANN, CID + "  " + ANN, CID + "  " + BOB, DAN + "  " + ANN, DAN + "  " + BOB, DAN + "  " + CID)));
		// cid's parent is bob, so the hasUncle rule (parent, then that parent's brother) yields ed
		// only through bob.
		assertEquals(Arrays.asList(CID + "  <http://example.org/family#ed>"), query(entityManagerType, databaseType, repositoryName, repositoryType, "SELECT ?x ?y WHERE { ?x :hasUncle ?y }", true));
		// Every entity that has a child is a Parent, and the blank node has none, so there are
		// four.
		assertEquals(Arrays.asList(ANN, BOB, CID, DAN), query(entityManagerType, databaseType, repositoryName, repositoryType, "SELECT ?x WHERE { ?x a :Parent }", true));
		// bob, cid, dan and the blank node are Persons because each is somebody's child, ann is
		// one because she is a Man, and every Person is an Agent: 5.
		assertEquals(5, query(entityManagerType, databaseType, repositoryName, repositoryType, "SELECT ?x WHERE { ?x a :Agent }", true).size());
		// meg and mia are mothers of the same entity, so the sameAs rule equates them. The
		// symmetry and transitivity rules then add both reflexive pairs, giving four rows.
		assertEquals(Arrays.asList(MEG + "  " + MEG, MEG + "  " + MIA, MIA + "  " + MEG, MIA + "  " + MIA), 
			query(entityManagerType, databaseType, repositoryName, repositoryType, "SELECT ?x ?y WHERE { ?x <http://www.w3.org/2002/07/owl#sameAs> ?y }", true));
		// ann is both a man and a woman, which are disjoint
		assertEquals(Arrays.asList("<internal:false>"), query(entityManagerType, databaseType, repositoryName, repositoryType, "SELECT ?x WHERE { ?x a <http://www.w3.org/2002/07/owl#Nothing> }", true));
	}

	@Test
	public void directReasoningMaterialisesTheConsequences() throws Exception {
		run(RunDropImport::main, "DIRECT", "PostgreSQL", "test_direct", "VP", DATA + "family.ttl", "false");
		// Arguments are the entity manager, the ontology path, the equality flag, host, user,
		// password, database type, repository and layout. The two errors are the two unsupported
		// axioms that RunProgramTest lists.
		String output = runMain(RunDirectReasoning::main, "DIRECT", FAMILY_OWL, "true", HOST, USERNAME, PASSWORD, "PostgreSQL", "test_direct", "VP");
		assertTrue(output, output.contains("There were 2 errors during conversion."));
		// 34 inferred triples on top of the 11 imported ones give the 45 that assertConsequences
		// counts.
		assertEquals(34, number(output, "The number of inferred triples:"));
		assertConsequences("DIRECT", "PostgreSQL", "test_direct", "VP");
	}

	@Test
	public void directReasoningRunsOnMonetDBAndInMemory() throws Exception {
		createMonetDBDatabase("test_direct_monet-TT");
		run(RunDropImport::main, "IN_MEMORY", "MonetDB", "test_direct_monet", "TT", DATA + "family.ttl", "false");
		String output = runMain(RunDirectReasoning::main, "IN_MEMORY", FAMILY_OWL, "true", HOST, USERNAME, PASSWORD, "MonetDB", "test_direct_monet", "TT");
		assertEquals(34, number(output, "The number of inferred triples:"));
		assertConsequences("IN_MEMORY", "MonetDB", "test_direct_monet", "TT");
		// a second run derives nothing new
		output = runMain(RunDirectReasoning::main, "IN_MEMORY", FAMILY_OWL, "true", HOST, USERNAME, PASSWORD, "MonetDB", "test_direct_monet", "TT");
		// Every consequence is already stored, so a second run adds nothing and reports 0.
		assertEquals(0, number(output, "The number of inferred triples:"));
	}

	@Test
	public void scriptReasoningWritesAndRunsOneFunction() throws Exception {
		run(RunDropImport::main, "IN_MEMORY", "PostgreSQL", "test_script", "TT", DATA + "family.ttl", "false");
		// The script path must point to a file the program can write, and it is read back
		// afterwards.
		File scriptFile = m_folder.newFile("script.sql");
		String output = runMain(RunScriptReasoning::main, "IN_MEMORY", FAMILY_OWL, "true", HOST, USERNAME, PASSWORD, "PostgreSQL", "test_script", "TT", scriptFile.getPath());
		assertEquals(34, number(output, "The number of inferred triples:"));
		String script = new String(Files.readAllBytes(scriptFile.toPath()), "UTF-8");
		// The script defines a single function that loops until a round adds no new rows.
		assertTrue(script, script.contains("CREATE OR REPLACE FUNCTION do_reasoning_all() RETURNS integer AS $$"));
		assertTrue(script, script.contains("WHILE delta_old_size <> 0 LOOP"));
		// the IDs that reasoning gave to class and property IRIs are stored for later runs
		assertConsequences("IN_MEMORY", "PostgreSQL", "test_script", "TT");
	}

	@Test
	public void scriptReasoningByComponentsEndsWithTheSameRepository() throws Exception {
		// on VP the heads have no tables before reasoning, so each component's script must make them first
		run(RunDropImport::main, "DIRECT", "PostgreSQL", "test_components", "VP", DATA + "family.ttl", "false");
		// The ontology goes in as a file: URL here, while the mains take a plain path.
		String output = runMain(args -> RunScriptReasoning.run(uk.ac.ox.cs.DBRDF.repository.EntityManagerType.DIRECT, "file:" + FAMILY_OWL, null, true, HOST, USERNAME, PASSWORD, 
			uk.ac.ox.cs.DBRDF.repository.DatabaseType.get("PostgreSQL"), "test_components", "VP", null, null, null, 2));
		assertEquals(34, number(output, "The number of inferred triples:"));
		assertConsequences("DIRECT", "PostgreSQL", "test_components", "VP");
	}

	/**
	 * The timeout fails the test if the run hangs instead of failing.
	 */
	@Test(timeout = 30000)
	public void scriptReasoningByComponentsReportsAFailedComponent() throws Exception {
		run(RunDropImport::main, "IN_MEMORY", "PostgreSQL", "test_components_fail", "TT", DATA + "family.ttl", "false");
		// The repository's PostgreSQL database is named after the repository plus -TT.
		Connection connection = DriverManager.getConnection(DatabaseType.get("PostgreSQL").getConnectionString(HOST, "test_components_fail-TT"), USERNAME, PASSWORD);
		try {
			// Without insert rights on the triple table, the first component that derives anything
			// fails.
			SQLUtilities.executeStatement(connection, "REVOKE INSERT ON __triples FROM " + USERNAME);
		}
		finally {
			connection.close();
		}
		try {
			runMain(args -> RunScriptReasoning.run(uk.ac.ox.cs.DBRDF.repository.EntityManagerType.IN_MEMORY, "file:" + FAMILY_OWL, null, true, HOST, USERNAME, PASSWORD, 
				DatabaseType.get("PostgreSQL"), "test_components_fail", "TT", null, null, null, 2));
			// Reaching this line means no exception came out, so the insert failure was lost.
			fail("reasoning went on without inserting");
		}
		catch (SQLException e) {
			// The PostgreSQL permission error itself must come out of the run.
			assertTrue(e.getMessage(), e.getMessage().contains("permission denied"));
		}
	}

}
