/*
 * Keeps a column name and date range and builds a new TimeRangeTable from them on every
 * createTable call, so each table steps through its days from start again.
 */
package kd.bos.algo.olap.dbsource;

import java.util.Date;

import kd.bos.algo.olap.OlapException;

public class TimeRangeTableResolver implements TableResolver {

	private String columnName;

	private Date start;

	private Date end;

	public TimeRangeTableResolver(String columnName, Date start, Date end) {
		this.columnName = columnName;
		this.start = start;
		this.end = end;
	}

	@Override
	public Table createTable() throws OlapException {
		return new TimeRangeTable(columnName, start, end);

	}
}
