package kd.bos.algo.olap.dbsource;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.InOutSqlUtil;

import org.apache.log4j.Logger;

/**
 * A Table over a JDBC ResultSet. Names and types are read from the metadata at construction, so
 * columns can be looked up before the first row.
 */
public class ResultSetTable implements Table {
	private static Logger log = Logger.getLogger(ResultSetTable.class);

	private ResultSet rs;

	private String[] names;

	private int[] types;

	public ResultSetTable(ResultSet rs) throws SQLException {
		this.rs = rs;
		ResultSetMetaData meta = rs.getMetaData();
		int count = meta.getColumnCount();
		names = new String[count];
		types = new int[count];
		for (int i = 0; i < count; i++) {
			// The label reflects SQL aliases. JDBC columns are 1-based, hence i + 1.
			names[i] = meta.getColumnLabel(i + 1);
			types[i] = meta.getColumnType(i + 1);
		}
	}

	@Override
	public int getColumnCount() throws OlapException {
		return names.length;
	}

	@Override
	public int getColumnType(int index) throws OlapException {
		return types[index];
	}

	/**
	 * Matches the column label first, then the column name.
	 */
	@Override
	public int getColumnIndex(String name) throws OlapException {
		for (int i = 0; i < names.length; i++) {
			// Ignoring case, a label of 'amt' matches 'AMT'.
			if (names[i] != null && names[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		try {
			// The index from InOutSqlUtil is 1-based, so it is turned 0-based here.
			return InOutSqlUtil.getColumnIndex(rs, name) - 1;
		} catch (SQLException e) {
			throw new OlapException(e.getMessage(), e);
		}
	}

	@Override
	public String[] getColumnNames() throws OlapException {
		return names;
	}

	@Override
	public boolean next() throws OlapException {
		try {
			return rs.next();
		} catch (SQLException e) {
			throw new OlapException(e.getMessage(), e);
		}
	}

	@Override
	public Object getValue(int index) throws OlapException {
		try {
			// Index 0 reads JDBC column 1.
			return rs.getObject(index + 1);
		} catch (SQLException e) {
			throw new OlapException(e.getMessage(), e);
		}
	}

	@Override
	public Object[] getValues() throws OlapException {
		// Each call builds a new array, so a row read earlier isn't overwritten.
		Object[] row = new Object[names.length];
		for (int i = 0; i < row.length; i++) {
			row[i] = getValue(i);
		}
		return row;
	}

	/**
	 * Closes the result set and its statement, which TableManager.executeQuery leaves open.
	 */
	@Override
	public void close() {
		try {
			// The statement is fetched before rs.close(), since getStatement on a closed result
			// set may throw.
			Statement stm = rs.getStatement();
			rs.close();
			if (stm != null) {
				stm.close();
			}
		} catch (SQLException e) {
			// Failures are only logged at debug level, so close() never throws and may be
			// repeated.
			log.debug("close table", e);
		}
	}
}
