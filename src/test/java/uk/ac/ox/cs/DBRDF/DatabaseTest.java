package uk.ac.ox.cs.DBRDF;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.ox.cs.DBRDF.repository.DatabaseType;
import uk.ac.ox.cs.DBRDF.util.SQLUtilities;

/**
 * Runs the programs' mains against the PostgreSQL server that .ci/run starts, and reads what they print.
 * The server is set with -Ddbrdf.host, -Ddbrdf.username and -Ddbrdf.password.
 */
public abstract class DatabaseTest {
	
	/**
	 * Each setting falls back to its default when the property is unset.
	 */
	protected static final String HOST = System.getProperty("dbrdf.host", "localhost");
	protected static final String USERNAME = System.getProperty("dbrdf.username", "dbrdf");
	protected static final String PASSWORD = System.getProperty("dbrdf.password", "dbrdf");
	protected static final String DATA = "src/test/resources/";
	protected static final String FAMILY = "PREFIX : <http://example.org/family#> ";
	protected static final String ANN = "<http://example.org/family#ann>";
	protected static final String BOB = "<http://example.org/family#bob>";
	protected static final String CID = "<http://example.org/family#cid>";
	protected static final String DAN = "<http://example.org/family#dan>";
	
	protected interface Main {
		void main(String[] args) throws Exception;
	}
	
	/**
	 * Runs a main with the connection arguments that every database program takes first, then the given ones.
	 * 
	 * @return what it printed on standard output, then what it printed on standard error.
	 */
	protected static String run(Main main, String entityManagerType, String databaseType, String repositoryName, String repositoryType, String... rest) throws Exception {
		// These are the seven leading arguments, in the order the mains read them. The
		// program-specific arguments follow.
		List<String> args = new ArrayList<String>(Arrays.asList(entityManagerType, HOST, USERNAME, PASSWORD, databaseType, repositoryName, repositoryType));
		args.addAll(Arrays.asList(rest));
		return runMain(main, args.toArray(new String[args.size()]));
	}
	
	protected static String runMain(Main main, String... args) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
		// Auto-flush pushes everything into the buffers. UTF-8 is used both here and when the
		// buffers are read back, so non-ASCII text round-trips.
		System.setOut(new PrintStream(outBuffer, true, "UTF-8"));
		System.setErr(new PrintStream(errBuffer, true, "UTF-8"));
		try {
			main.main(args);
		}
		finally {
			// Restored in finally so that a main that throws does not leave later tests printing
			// into these buffers. Its exception still propagates, and the captured text is then
			// lost.
			System.setOut(out);
			System.setErr(err);
		}
		// Standard output comes wholly before standard error, not interleaved in the order things
		// were printed.
		return outBuffer.toString("UTF-8") + errBuffer.toString("UTF-8");
	}
	
	/** @return the number in the last line 'prefix N' of the output. */
	protected static long number(String output, String prefix) {
		// Quoting makes the prefix match literally. Exactly one space and then digits must follow
		// it.
		Matcher matcher = Pattern.compile(Pattern.quote(prefix) + " (\\d+)").matcher(output);
		// -1 means no line matched, which keeps it apart from a real count of 0.
		long result = -1;
		// Only the last match counts. For example, prefix 11 followed later by prefix 12 gives 12.
		while (matcher.find())
			result = Long.parseLong(matcher.group(1));
		return result;
	}
	
	protected static long triples(String output) {
		return number(output, "Triples in the repository:");
	}
	
	/** @return the answer lines that RunQuery printed between its two rulers, sorted. */
	protected static List<String> answers(String output) {
		// A ruler is a run of at least 20 dashes ending a line, and parts[1] is the text between
		// the first and second ruler. Output without a ruler leaves one part, and indexing it
		// throws.
		String[] parts = output.split("-{20,}\\R");
		List<String> result = new ArrayList<String>(Arrays.asList(parts[1].split("\\R")));
		// Only the first empty line is removed.
		result.remove("");
		result.sort(null);
		return result;
	}
	
	protected static List<String> query(String entityManagerType, String databaseType, String repositoryName, String repositoryType, String query, boolean selectIRIs) throws Exception {
		// FAMILY is prepended so that queries can write ':' names.
		return answers(run(uk.ac.ox.cs.DBRDF.run.RunQuery::main, entityManagerType, databaseType, repositoryName, repositoryType, FAMILY + query, String.valueOf(selectIRIs)));
	}
	
	/** Creates anew the database of a MonetDB repository: the stand-in opens it on the PostgreSQL server. */
	protected static void createMonetDBDatabase(String databaseName) throws Exception {
		DatabaseType postgreSQL = DatabaseType.get("PostgreSQL");
		Connection connection = DriverManager.getConnection(postgreSQL.getConnectionString(HOST, null), USERNAME, PASSWORD);
		try {
			// Quoting lets names with a hyphen, such as test_monet-TT, be used. Dropping first
			// makes every run start from an empty database.
			SQLUtilities.executeStatement(connection, "DROP DATABASE IF EXISTS \"" + databaseName + "\"");
			SQLUtilities.executeStatement(connection, "CREATE DATABASE \"" + databaseName + "\"");
		}
		finally {
			connection.close();
		}
	}
	
}
