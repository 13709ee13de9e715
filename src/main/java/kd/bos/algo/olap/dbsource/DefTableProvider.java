package kd.bos.algo.olap.dbsource;

import java.sql.SQLException;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.def.CubeDef;
import kd.bos.algo.olap.def.SchemaDef;
import kd.bos.algo.olap.def.TableDef;

/**
 * Supplies a table defined by SQL, run on the manager's connection.
 */
public class DefTableProvider extends TableProvider {
	TableDef def;

	public DefTableProvider(TableManager manager, TableDef def) {
		super(manager);
		this.def = def;
	}

	/**
	 * get() hands this result to the first user unwrapped, so when more users share the table it
	 * is copied into memory here, before anyone reads it.
	 */
	public Table createTable() throws SQLException, OlapException {
		// ResultSetTable closes the statement that executeQuery leaves open.
		Table table = new ResultSetTable(manager.executeQuery(getSql()));
		if (ref > 1) {
			// MemoryTable reads every row and then closes the source.
			table = new MemoryTable(table);
		}
		return table;
	}

	/**
	 * A table with no SQL, or whose SQL is only its own name (a table created on demand for a
	 * cube), is read whole.
	 */
	private String getSql() {
		if (def.sql == null || def.sql.equals(def.name)) {
			// Example: a def named T, with sql "T" or with no sql, runs SELECT * FROM T.
			return "SELECT * FROM " + def.name;
		}
		return def.sql;
	}

	/**
	 * Marks the table as a cube's fact table; its SQL is left as it is.
	 */
	public void joinSql(SchemaDef schema, CubeDef cube) {
		// The schema and cube arguments are not read.
		def.isFact = true;
	}
}
