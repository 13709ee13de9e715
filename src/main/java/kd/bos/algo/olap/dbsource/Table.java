package kd.bos.algo.olap.dbsource;

import kd.bos.algo.olap.OlapException;

/**
 * A forward-only row cursor with named, typed columns. Column indexes are 0-based.
 */
public interface Table {
	int getColumnCount() throws OlapException;

	/**
	 * @return a java.sql.Types code.
	 */
	int getColumnType(int index) throws OlapException;

	/**
	 * Matches the name ignoring case; works before the first next(). An unknown name throws.
	 */
	int getColumnIndex(String name) throws OlapException;

	String[] getColumnNames() throws OlapException;

	/**
	 * Returns false once the rows run out. Values may be read only after a next() that returned
	 * true.
	 */
	boolean next() throws OlapException;

	/**
	 * Value of the current row; null for SQL NULL.
	 */
	Object getValue(int index) throws OlapException;

	/**
	 * A new array holding the current row, indexed as getValue.
	 */
	Object[] getValues() throws OlapException;

	/**
	 * May be called more than once.
	 */
	void close();
}
