/*
 * Named table definition with optional SQL and two flags, generate and isFact. SchemaParser2 sets
 * only name and sql through the no-argument constructor, so both flags stay false.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class TableDef implements Serializable {
	public String name;
	public String sql;

	/**
	 * 是否需要自动生成表.
	 */
	public boolean generate = false;
	
	/**
	 * 是否为事实表
	 */
	public boolean isFact;

	public TableDef() {
	}

	public TableDef(String name) {
		this.name = name;
	}

	public TableDef(String name, String sql) {
		this.name = name;
		this.sql = sql;
	}

	public String toString() {
		return "[Table '" + this.name + "']";
	}
}
