package uk.ac.ox.cs.DBRDF.repository.entitymanager;

import java.sql.Connection;
import java.util.Map;

import uk.ac.ox.cs.DBRDF.model.GroundTerm;
import uk.ac.ox.cs.DBRDF.repository.DatabaseType;

/** Internal interface of an <code>EntityManager</code>.
 *
 */
public interface EntityManagerImplementation {

	//////////////////////
	////    LOGIC     ////
	//

	/** Maps each ground term in <code>entries</code> to a unique ID; if some term exists in multiple <code>Map.Entry</code> instances,
	 * all the <code>Map.Entry</code> instances containing that term will have the same ID.
	 * @param connection a connection to the database.
	 * @param entries the entries that need to be mapped. This method needs to correctly set a non-null value for each <code>entries</code> instance.
	 * @throws java.sql.SQLException if a database-related error occurs.
	 */
	public void resolve(Connection connection,Map<GroundTerm,Integer> entries) throws java.sql.SQLException;

	public void unresolve(Connection connection,Map<Integer,GroundTerm> entries) throws java.sql.SQLException;

	public void flush(Connection connection,DatabaseType databaseType) throws java.sql.SQLException;

}
