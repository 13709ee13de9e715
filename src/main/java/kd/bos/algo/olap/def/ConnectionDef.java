/*
 * Plain JDBC connection settings; TableManager turns one into a connection through
 * ConnectionHelper.makeConnection.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class ConnectionDef implements Serializable {
	public String name;

	public String driver;

	public String connectionString;

	public String user;

	public String password;

	public String toString() {
		return "[Connection '" + name + "'']";
	}
}
