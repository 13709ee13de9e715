package kd.bos.algo.olap.mdx.type;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;

/**
 * Type of a tuple, one element type per position. A tuple spans several hierarchies, so it has no
 * single hierarchy or level; readers take them from elementTypes.
 */
public class TupleType implements Type {
	public final Type[] elementTypes;

	/**
	 * Every element type must be non-null, because usesDimension calls each one.
	 */
	public TupleType(Type[] elementTypes) {
		this.elementTypes = elementTypes;
	}

	public boolean usesDimension(Dimension dimension) {
		// True as soon as any position uses the dimension. An empty tuple uses none.
		for (int i = 0; i < elementTypes.length; i++) {
			if (elementTypes[i].usesDimension(dimension)) {
				return true;
			}
		}
		return false;
	}

	public Hierarchy getHierarchy() {
		return null;
	}

	public Level getLevel() {
		return null;
	}
}
