/*
 * Properties preset with English values under the keys that Config.setValues reads, with list
 * values given as comma-separated strings.
 */
package kd.bos.algo.olap.config;

import java.util.Properties;

public class Config_EN extends Properties {
	public Config_EN() {
		this.setProperty("yearPrefix", "Year ");
		this.setProperty("quarterNames", "Quarter 1,Quarter 2,Quarter 3,Quarter 4");
		this.setProperty("monthNames",
				"January,February,March,April,May,June,July,August,September,October,November,December");
		this.setProperty("monthShortNames", "Jan,Feb,Mar,Apr,May,Jun,Jul,Aug,Sep,Oct,Nov,Dec");
		this.setProperty("weekNames", "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday");
		this.setProperty("weekShortNames", "Sun,Mon,Tues,Wed,Thurs,Fri,Sat");
		// Empty strings are values, so getProperty returns "" instead of the default, and the
		// postfix fields become "" rather than null.
		this.setProperty("dayPostfix", "");

		this.setProperty("hourPostfix", "");

		this.setProperty("minutePostfix", "");

		this.setProperty("secondPostfix", "");
		this.setProperty("allMemberCaptionPrefix", "All ");
		this.setProperty("measureDimensionCaption", "Measures");

		// Config.setValues does not read this key.
		this.setProperty("virtualAllMemberCaption", "All");
	}
}
