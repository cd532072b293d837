package nl.cwi.monetdb.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * STAND-IN for the MonetDB JDBC driver and the MonetDB server together (no MonetDB server can be had here).
 * It takes <code>jdbc:monetdb://host/db</code> and opens that connection on the PostgreSQL server of the
 * same host and database, so that DatabaseTypeMonetDB's own settings run for real. As with MonetDB, the
 * database must exist first (createdb).
 */
public class MonetDriver implements Driver {
	
	protected static final String URL_PREFIX = "jdbc:monetdb://";
	
	static {
		try {
			DriverManager.registerDriver(new MonetDriver());
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		return DriverManager.getConnection("jdbc:postgresql://" + url.substring(URL_PREFIX.length()), info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
