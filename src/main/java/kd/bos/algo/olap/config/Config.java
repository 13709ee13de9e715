/*
 * Holds the locale text used for names of date parts, the virtual ALL member and the measure
 * dimension, with English defaults in the field initializers. setValues overwrites fields from a
 * Properties object, and setLocaleValues fetches that object from Engine.getResources for a
 * Locale. getConfig builds one instance per Locale on first request and then returns that cached
 * instance each time.
 */
package kd.bos.algo.olap.config;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import kd.bos.algo.olap.Engine;
import kd.bos.algo.olap.util.Util;

/**
 * 年月日时分秒星期几的前后缀信息和名称的国际化配置，按 Locale 缓存。
 */
public class Config {
	/**
	 * 年前缀
	 */
	public String yearPrefix = null; // 示例：Year
	/**
	 * 年后缀
	 */
	public String yearPostfix = null;
	/**
	 * 季度信息
	 */
	public String[] quarterNames = {"Quarter 1", "Quarter 2", "Quarter 3", "Quarter 4"}; // 示例：Quarter 1,Quarter 2

	/**
	 * 12 个月全名
	 */
	public String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August",
			"September", "October", "November", "December"};

	/**
	 * 12 个月短名
	 */
	public String[] monthShortNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
			"Dec"};// 示例：Jan,Feb,Mar

	/**
	 * 一周 7 天全名
	 */
	public String[] weekNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

	/**
	 * 一周 7 天短名
	 */
	public String[] weekShortNames = {"Sun", "Mon", "Tues", "Wed", "Thurs", "Fri", "Sat"};

	/**
	 * date 前缀
	 */
	public String dayPrefix = null;

	/**
	 * date 后缀
	 */
	public String dayPostfix = null;

	/**
	 * hour 前缀
	 */
	public String hourPrefix = null;

	/**
	 * hour 后缀
	 */
	public String hourPostfix = null;

	/**
	 * minute 前缀
	 */
	public String minutePrefix = null;

	/**
	 * minute 后缀
	 */
	public String minutePostfix = null;

	/**
	 * second 前缀
	 */
	public String secondPrefix = null;

	/**
	 * second 后缀
	 */
	public String secondPostfix = null;

	/**
	 * 虚拟 ALL 成员的 Name 前缀
	 */
	public String allMemberPrefix = "All ";

	/**
	 * 虚拟 ALL 成员的 caption 前缀
	 */
	public String allMemberCaptionPrefix = "All ";

	/**
	 * 默认的度量维名称
	 */
	public String measureDimensionName = "Measures";

	/**
	 * 度量维的显示 caption
	 */
	public String measureDimensionCaption = "Measures";

	/**
	 * 获取星期名称。
	 * 
	 * @param index
	 *            从 1 开始的星期序号，1 为周日
	 * @param cal
	 *            当前的日历信息，目前未使用
	 */
	public String getWeekName(int index, Calendar cal) {
		// The index runs from 1 to 7, so with the defaults 1 gives "Sunday" and 7 gives
		// "Saturday"; 0 or 8 throws ArrayIndexOutOfBoundsException.
		return weekNames[index - 1];
	}

	public void setValues(Properties props) {
		// With null properties, every field keeps its current value.
		if (props == null) {
			return;
		}
		// getProperty with the current value as its default changes the field only when the key is
		// present.
		yearPrefix = props.getProperty("yearPrefix", yearPrefix);
		yearPostfix = props.getProperty("yearPostfix", yearPostfix);

		// Name arrays are replaced as a whole, split by Util.seperateNames, and only when their
		// key exists.
		String names = props.getProperty("quarterNames");
		if (names != null) {
			quarterNames = Util.seperateNames(names);
		}

		names = props.getProperty("monthNames");
		if (names != null) {
			monthNames = Util.seperateNames(names);
		}
		names = props.getProperty("monthShortNames");
		if (names != null) {
			monthShortNames = Util.seperateNames(names);
		}

		names = props.getProperty("weekNames");
		if (names != null) {
			weekNames = Util.seperateNames(names);
		}
		names = props.getProperty("weekShortNames");
		if (names != null) {
			weekShortNames = Util.seperateNames(names);
		}

		dayPrefix = props.getProperty("dayPrefix", dayPrefix);
		dayPostfix = props.getProperty("dayPostfix", dayPostfix);

		hourPrefix = props.getProperty("hourPrefix", hourPrefix);
		hourPostfix = props.getProperty("hourPostfix", hourPostfix);

		minutePrefix = props.getProperty("minutePrefix", minutePrefix);
		minutePostfix = props.getProperty("minutePostfix", minutePostfix);

		secondPrefix = props.getProperty("secondPrefix", secondPrefix);
		secondPostfix = props.getProperty("secondPostfix", secondPostfix);

		allMemberPrefix = props.getProperty("allMemberPrefix", allMemberPrefix);
		allMemberCaptionPrefix = props.getProperty("allMemberCaptionPrefix", allMemberCaptionPrefix);
		measureDimensionName = props.getProperty("measureDimensionName", measureDimensionName);
		measureDimensionCaption = props.getProperty("measureDimensionCaption", measureDimensionCaption);
	}

	public void setLocaleValues(Locale locale) {
		// Whatever the lookup returns goes straight to setValues, which keeps the defaults when it
		// is null.
		Properties props = Engine.getResources(locale);
		setValues(props);
	}

	/**
	 * Cache keyed by Locale; instances are created in getConfig and never removed.
	 */
	private static Hashtable configs = new Hashtable(4);

	public static Config getConfig() {
		// Uses the JVM default locale at the moment of the call.
		return getConfig(Locale.getDefault());

	}

	public static Config getConfig(Locale locale) {
		// The cached instance is shared, and its fields are public, so changing them affects every
		// caller of that locale.
		Config config = (Config) configs.get(locale);
		if (config == null) {
			config = new Config();
			config.setLocaleValues(locale);
			configs.put(locale, config);
		}
		return config;
	}
}
