package kd.bos.algo.olap.mdx.type;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;

/**
 * Type of a scalar value (number, string, boolean, symbol); it is bound to no hierarchy or level.
 */
public class ScalarType implements Type {
	/**
	 * A scalar never depends on a dimension, and every instance behaves alike.
	 */
	public boolean usesDimension(Dimension dimension) {
		return false;
	}

	public Hierarchy getHierarchy() {
		return null;
	}

	public Level getLevel() {
		return null;
	}
}
