package kd.bos.algo.olap.dbsource;

import java.sql.SQLException;

import kd.bos.algo.olap.OlapException;

/**
 * Supplies a table from SQL with bound parameters.
 */
public class SqlWithParamTableSource extends TableProvider {
	SqlWithParamTableDef def;

	public SqlWithParamTableSource(TableManager manager, SqlWithParamTableDef def) {
		super(manager);
		this.def = def;
	}

	/**
	 * Copied into memory when several users share the table, as in DefTableProvider.
	 */
	public Table createTable() throws SQLException, OlapException {
		// The parameters are bound by executeQuery. The statement stays open until this table is
		// closed.
		Table table = new ResultSetTable(manager.executeQuery(def.getSql(), def.getSp()));
		if (ref > 1) {
			table = new MemoryTable(table);
		}
		return table;
	}
}
