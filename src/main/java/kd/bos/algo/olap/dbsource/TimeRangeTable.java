/*
 * Generates a one-column table of consecutive days in memory, one row per next(), where each value
 * is a Timestamp of the current calendar position.
 */
package kd.bos.algo.olap.dbsource;

import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.algo.olap.OlapException;

/**
 * 通过java程序产生的时间表,无需从数据库中加载数据
 */
public class TimeRangeTable implements Table {

	private String columnName;

	private Date end;

	public TimeRangeTable(String columnName, Date start, Date end) {
		this.columnName = columnName;
		// Rows run by day, so end is taken from the start of its day.
		GregorianCalendar endDay = new GregorianCalendar();
		endDay.setTime(end);
		this.end = new GregorianCalendar(endDay.get(GregorianCalendar.YEAR), endDay.get(GregorianCalendar.MONTH),
				endDay.get(GregorianCalendar.DATE)).getTime();
		// The cursor starts one day before start, so the first next() lands on start itself.
		this.calendar.setTime(start);
		this.calendar.add(GregorianCalendar.DATE, -1);
	}

	@Override
	public int getColumnCount() throws OlapException {
		return 1;
	}

	@Override
	public int getColumnType(int index) throws OlapException {
		return java.sql.Types.DATE;
	}

	@Override
	public int getColumnIndex(String name) throws OlapException {
		if (columnName.equalsIgnoreCase(name))
			return 0;

		throw new OlapException("wrong column name:" + name);
	}

	@Override
	public String[] getColumnNames() throws OlapException {
		return new String[] { columnName };
	}

	/**
	 * Field initialisers run before the constructor body, so this calendar already exists when the
	 * constructor sets it.
	 */
	GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * Example: start at 09:00 on day 1 and end at 15:00 on day 3 make end midnight of day 3; the
	 * cursor steps from 09:00 on day 0 to 09:00 on days 1, 2 and 3, then stops, giving three rows,
	 * the last keeping start's time of day. An end on a day before start's day gives no rows.
	 */
	@Override
	public boolean next() throws OlapException {
		// Stops once the current date is no longer before the start of end's day.
		if (calendar.getTime().before(end)) {
			calendar.add(GregorianCalendar.DATE, 1);
			return true;
		} else
			return false;
	}

	@Override
	public Object getValue(int index) throws OlapException {
		if (index == 0)
			return new Timestamp(calendar.getTimeInMillis());
		throw new OlapException("wrong index");
	}

	@Override
	public Object[] getValues() throws OlapException {
		return new Object[] { getValue(0) };
	}

	@Override
	public void close() {

	}
}
