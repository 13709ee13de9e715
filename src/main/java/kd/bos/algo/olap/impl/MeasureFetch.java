/*
 * Reads one measure's value from the current row of a source table, looking up the column index
 * and type on the first fetch and reusing them afterwards.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.dbsource.Table;
import kd.bos.algo.olap.def.MeasureDef;

class MeasureFetch {
	MeasureFetch(MemberImpl measure,MeasureDef def){
		this.column = def.column;
		this.measure = measure;
	}
	String column;
	int columnIndex = -1;
	/**
	 * Sentinel meaning the column type has not been read yet.
	 */
	int columnType = -7777777;

	MemberImpl measure;
	Object fetch(Table table) throws OlapException{
		// Inner count measures yield 1 per row without touching the table.
		if(measure.isInnerCountMeasure()){
			return 1;
		}
		// Later calls reuse this index, so every table passed in needs the same column layout.
		if(this.columnIndex < 0){
			this.columnIndex = table.getColumnIndex(this.column);
		}
		if(this.columnType == -7777777){
			this.columnType = table.getColumnType(this.columnIndex);
			measure.dataType = this.columnType;
		}
		return table.getValue(this.columnIndex);
	}
}
