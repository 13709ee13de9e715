/*
 * Selects leaf members, non-leaf members or both, and is parsed from text without regard to case.
 */
package kd.bos.algo.olap;

/**
 * 叶成员特征
 * 
 *
 */
public enum LeafFeature {
	/**
	 * 叶子
	 */
	LEAF,
	/**
	 * 非叶子
	 */
	NOTLEAF,
	/**
	 * 叶子与非叶子
	 */
	ALL;
	
	/**
	 * ALL accepts every member; for example, LEAF.contains(false) is false and
	 * NOTLEAF.contains(false) is true.
	 */
	public boolean contains(boolean isLeaf) {
		if (isLeaf) {
			return this == ALL || this == LEAF;
		} else {
			return this == ALL || this == NOTLEAF;
		}
	}

	/**
	 * Unknown text, or null, throws OlapException instead of falling back to a default.
	 */
	public static LeafFeature of(String s) {
		if ("LEAF".equalsIgnoreCase(s)) {
			return LEAF;
		} else if ("NOTLEAF".equalsIgnoreCase(s)) {
			return NOTLEAF;
		} else if ("ALL".equalsIgnoreCase(s)) {
			return ALL;
		} else {
			throw new OlapException("Illegal leaf feature: " + s);
		}
	}
}
