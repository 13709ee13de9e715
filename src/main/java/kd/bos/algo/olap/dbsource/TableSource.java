/*
 * Provider around a Table supplied up front; createTable returns that same object, so get() never
 * has to build one.
 */
package kd.bos.algo.olap.dbsource;

import java.sql.SQLException;

import kd.bos.algo.olap.OlapException;

class TableSource extends TableProvider {
	TableSource(TableManager manager, Table table) {
		super(manager);
		this.table = table;
	}

	public Table createTable() throws SQLException, OlapException {
		return table;
	}
}
