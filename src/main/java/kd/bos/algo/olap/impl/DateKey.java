/*
 * Wraps a date as a hash key that compares only year, month and day, ignoring the time; the hash
 * packs them as year*10000+month*100+day.
 */
package kd.bos.algo.olap.impl;

import java.util.Date;

public class DateKey
{
	Date date;

	public DateKey(Date date)
	{
		this.date=date;
	}

	@Override
	public boolean equals(Object x)
	{
		if(!(x instanceof DateKey))
		{
			return false;
		}
		Date d2=((DateKey)x).date;
		return date.getYear()==d2.getYear()
		&&date.getMonth()==d2.getMonth()
		&&date.getDate()==d2.getDate();
	}

	@Override
	public int hashCode()
	{
		return date.getYear()*10000+date.getMonth()*100+date.getDate();
	}
}
