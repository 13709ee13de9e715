package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.dbsource.Table;
import kd.bos.algo.olap.util.Util;

/**
 * One column of a dimension table. The column index is resolved on the first read; type is the
 * level type, which turns a date into the year, month and so on for time levels.
 */
class Field {
	private final String column;
	int type;
	private int index = -1;

	Field(String column) {
		this.column = column;
	}

	/**
	 * Value of the column in the current row; null when there is no column.
	 */
	Object getValue(Table table) throws OlapException {
		if (column == null) {
			return null;
		}
		// The index is looked up on the first read and then reused, so every later table passed in
		// must hold this column at the same position.
		if (index < 0) {
			index = table.getColumnIndex(column);
		}
		return Util.getLevelValue(type, table.getValue(index));
	}
}
