/*
 * Names the reserved keys for built-in virtual members and maps each key to its display caption,
 * matching keys without regard to case.
 */
package kd.bos.algo.olap;

/**
 * 虚拟成员的制造工厂。
 * 至于什么是虚拟成员，请参照Member加以理解。
 */
public abstract class InnerMemberFactory{

	public static final String V$ALL = "V$ALL";
	public static final String V$ALL_WITH_OTHER = "V$ALL_WITH_OTHER";
	public static final String V$NULL = "V$NULL";
	public static final String V$OTHER = "V$OTHER";
	public static final String V$COUNTMEASURE = "V$COUNTMEASURE";
	
	/**
	 * exists scans only this list, so a new key must be added here as well as in getCaption.
	 */
	private static final String[] NAMES = {V$ALL,V$ALL_WITH_OTHER,V$NULL,V$OTHER,V$COUNTMEASURE};
	
	public static boolean exists(String key) {
		for (int i = 0; i < NAMES.length; i ++) {
			if (NAMES[i].equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Both all variants show "(All)"; for example, "v$null" gives "(Blank)", while any other key,
	 * null included, gives null.
	 */
	public static String getCaption(String key) {
		if (V$ALL.equalsIgnoreCase(key)) {
			return "(All)";
		} else if (V$ALL_WITH_OTHER.equalsIgnoreCase(key)) {
			return "(All)";
		} else if (V$NULL.equalsIgnoreCase(key)) {
			return "(Blank)";
		} else if (V$OTHER.equalsIgnoreCase(key)) {
			return "(Other)";
		} else if (V$COUNTMEASURE.equalsIgnoreCase(key)) {
			return "Count";
		} else {
			return null;
		}
	}
}// ~
