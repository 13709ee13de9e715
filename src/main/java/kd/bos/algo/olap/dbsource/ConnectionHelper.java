package kd.bos.algo.olap.dbsource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.def.ConnectionDef;

/**
 * Opens a JDBC connection from a schema's Connection element.
 */
public class ConnectionHelper {
	private ConnectionHelper() {
	}

	/**
	 * Loads the driver class when one is named, then connects with user and password when a user
	 * is given.
	 */
	public static Connection makeConnection(ConnectionDef def) throws OlapException {
		try {
			// Loading the class lets a driver that registers itself on load register with
			// DriverManager.
			if (def.driver != null) {
				Class.forName(def.driver);
			}
			// Without a user, any credentials must be in the connection string, and the password
			// is not passed.
			if (def.user == null) {
				return DriverManager.getConnection(def.connectionString);
			}
			return DriverManager.getConnection(def.connectionString, def.user, def.password);
		} catch (ClassNotFoundException | SQLException e) {
			throw new OlapException("Can't connect " + def + ": " + e.getMessage(), e);
		}
	}
}
